/*
 * Creates one table row form per related file of a document, showing a clickable file name, its
 * date and its size. Under the Swing frontend, clicking opens the file from the document
 * directory. Otherwise it shows a PDF page of the document, as a detail of the given page when one
 * was supplied. The supplier is asked on every row to decide whether captions are shown.
 */
package lish.frontend.document;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.model.document.Document;
import lish.report.DocumentPdfPage;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class RelatedFilesTableFormFactory implements TableFormElement.TableRowFormFactory<Document.RelatedFile> {

	private final Page page;
	/**
	 * Must not be null, as enforced in the constructor; it is read once per created row.
	 */
	private final Supplier<List<Document.RelatedFile>> relatedDocuments;

	public RelatedFilesTableFormFactory(Page page, Supplier<List<Document.RelatedFile>> relatedDocuments) {
		this.page = page;
		this.relatedDocuments = Objects.requireNonNull(relatedDocuments);
	}

	@Override
	public Form<Document.RelatedFile> create(Document.RelatedFile t, int row, boolean editable) {
		Form<Document.RelatedFile> form = new Form<>(false, 12, 100);

		// With more than three files, only the first row keeps captions. With 4 files, rows 1 to 3
		// hide them; with 3 files, every row shows them.
		form.setIgnoreCaption(relatedDocuments.get().size() > 3 && row > 0);

		if (row == 0) {
			form.addTitle("Dateien");
		}

		Object link = createLinkFormElement(t);

		// The same link element fills the first two cells, then date and size, and empty strings
		// pad the rest of the row.
		form.line(link, link,
				Document.RelatedFile.$.date, Document.RelatedFile.$.size,
				"", "", "", "", "", "", ""
				);

		return form;
	}

	protected final Object createLinkFormElement(Document.RelatedFile relatedFile) {
		Action action = new Action(relatedFile.name) {
			@Override
			public void run() {
				Frontend frontend = Frontend.getInstance();
				if (frontend instanceof SwingFrontend) {
					SwingFrontend swingFrontend = (SwingFrontend) frontend;
					// The document directory is requested with false; when it is absent, the click
					// does nothing.
					Optional<File> directory = relatedFile.getDocument().getDirectory(false);
					if (directory.isPresent()) {
						swingFrontend.show(new File(directory.get(), relatedFile.name));
					}
				} else {
					if (page != null) {
						Frontend.showDetail(page, new DocumentPdfPage(relatedFile.getDocument(), relatedFile.name), true);
					} else {
						Frontend.show(new DocumentPdfPage(relatedFile.getDocument(), relatedFile.name));
					}
				}
			}
		};
		return new ActionFormElement(action, Resources.getPropertyName(Keys.getProperty(Document.RelatedFile.$.name)), true);
	}
}
