package lish.frontend.document;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * Builds one row per related document with a link that opens the document page.
 */
public class RelatedDocumentTableFormFactory implements TableFormElement.TableRowFormFactory<DocumentView> {

	private final Page page;
	private final Supplier<List<DocumentView>> relatedDocuments;

	public RelatedDocumentTableFormFactory(Page page, Supplier<List<DocumentView>> relatedDocuments) {
		this.page = page;
		// Required because it is read for every row and again when a document is opened.
		this.relatedDocuments = Objects.requireNonNull(relatedDocuments);
	}

	@Override
	public Form<DocumentView> create(DocumentView documentView, int row, boolean editable) {
		Form<DocumentView> form = new Form<>(false, 12, 100);

		// Wie bei den Dateien: bei mehr als drei Dokumenten nur in der ersten Zeile Beschriftungen
		form.setIgnoreCaption(relatedDocuments.get().size() > 3 && row > 0);

		// The title appears only above the first row.
		if (row == 0) {
			form.addTitle("Dokumente");
		}

		Object link = createLinkFormElement(documentView);

		// The link spans two columns; the empty strings fill the rest of the 12-column row.
		form.line(link, link,
				DocumentView.$.date, DocumentView.$.status, DocumentView.$.value,
				"", "", "", "", "", "", ""
				);

		return form;
	}

	protected final Object createLinkFormElement(DocumentView documentView) {
		Class<? extends Document<?, ?>> clazz = documentView.documentType != null ? documentView.documentType.getClazz() : null;
		// The link gets the caption of the number, so it has the same header as the plain number.
		String caption = Resources.getPropertyName(Keys.getProperty(DocumentView.$.number));
		if (clazz == null) {
			// Buchungen und Lagerbewegungen haben keine eigene Dokumentseite
			return new TextFormElement(DocumentView.$.number);
		}
		String name = Resources.getString(clazz) + " " + documentView.number;
		Action action = new Action(name) {
			@Override
			public void run() {
				// The document is read only when the link is clicked, not when the row is built.
				Document<?, ?> document = Backend.read(clazz, documentView.id);
				// The page is given the current related documents.
				Page documentPage = document.createPage(relatedDocuments.get());
				// Without a page the click does nothing.
				if (documentPage == null) {
					return;
				}
				// With a parent page the document opens as its detail; otherwise as a page of its
				// own.
				if (page != null) {
					Frontend.showDetail(page, documentPage, true);
				} else {
					Frontend.show(documentPage);
				}
			}
		};
		return new ActionFormElement(action, caption, true);
	}
}
