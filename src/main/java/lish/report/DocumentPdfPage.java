package lish.report;

import java.util.Objects;

import lish.model.document.Document;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Shows a file of a document (usually a PDF) in the browser. The file is delivered by the
 * LisheaneDocumentHttpHandler over a signed link.
 */
public class DocumentPdfPage implements Page {

	private final Document<?, ?> document;
	private final String fileName;

	public DocumentPdfPage(Document<?, ?> document, String fileName) {
		// Null is refused here rather than later, when the title or the link is built.
		this.document = Objects.requireNonNull(document);
		this.fileName = Objects.requireNonNull(fileName);
	}

	@Override
	public String getTitle() {
		// For example, the document's resource name, then its number, then " - " and the file
		// name.
		return Resources.getString(document.getClass()) + " " + document.number + " - " + fileName;
	}

	@Override
	public Frontend.IContent getContent() {
		String src = DocumentPdfGenerator.getSrc(document.getClass(), document.number, fileName);
		// The web frontend puts this html into an iframe of its own: without a full-height html and
		// body the inner iframe stays at the browser default height of 150px.
		String html = "<html style=\"height:100%\"><body style=\"height:100%; margin:0\"><iframe src=\"" + StringUtils.escapeHTML(src) + "\" style=\"width:100%; height:100%; border:none;\"></iframe></body></html>";
		return Frontend.getInstance().createHtmlContent(html);
	}

}
