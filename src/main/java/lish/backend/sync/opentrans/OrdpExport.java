/*
 * Exports the business document behind the selected table row as an openTRANS order XML file in
 * the configured upload directory. The full document is loaded from the backend and written
 * through OpenTransWriter into an in-memory buffer. That buffer is then run through an identity
 * Transformer, which adds indentation while writing to a file whose name carries the current
 * millisecond time. I/O, stream-writing and transform exceptions are rethrown unchecked, and so is
 * any exception the order writer throws.
 */
package lish.backend.sync.opentrans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lish.model.document.BusinessDocument;
import lish.model.document.DocumentView;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

public class OrdpExport extends TablePage.AbstractObjectAction<DocumentView> {

	@Override
	public void run() {
		try {
			// The selected row is only a view holding a type and an id, so the full document is
			// read through the class of its document type; the cast expects that class to produce
			// a BusinessDocument.
			BusinessDocument document = (BusinessDocument) Backend.read(getSelectedObject().documentType.getClazz(), getSelectedObject().id);
			
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				XMLOutputFactory output = XMLOutputFactory.newInstance();
				XMLStreamWriter writer = output.createXMLStreamWriter(baos);
				// The try block closes the OpenTransWriter before the buffer is decoded below, and
				// any exception from writing or closing it is wrapped unchecked.
				try (OpenTransWriter otw = new OpenTransWriter(writer)) {
					otw.order(document);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				// The StAX writer created from a plain OutputStream uses UTF-8 by default, which
				// is why the bytes are decoded as UTF-8 here.
				String xml = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				
				File dir = new File(Configuration.get("uploadPath"));
				
				// re-format the written xml with indentation
				try (OutputStream os = new FileOutputStream(new File(dir, "ordp_" + System.currentTimeMillis() + ".xml"))) {
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					// Makes the transformer emit standalone="yes" in the XML declaration of the
					// written file.
					transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
					StreamSource source = new StreamSource(new StringReader(xml));
					transformer.transform(source, new StreamResult(os));
				}
			}

		} catch (IOException | TransformerException | XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}
}
