/*
 * Base for editors that act on a single document. The document is either fixed up front with
 * from() or taken from the current table selection. Until a document is fixed, each selection
 * change records the selected object. The editor is then enabled only when a status can be read
 * and the subclass's accept() approves the document class and status. Once a document is fixed,
 * selection changes are ignored.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;

public abstract class AbstractDocumentEditor<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>> extends Editor<DOCUMENT, DOCUMENT> implements TablePage.ObjectAction<Object> {

	private Object selectedObject;
	private Document<?, ?> document;

	/**
	 * Starts disabled until from() is called or a qualifying selection arrives.
	 */
	public AbstractDocumentEditor() {
		setEnabled(false);
	}
	
	/**
	 * Can be called only once: a second call throws IllegalStateException and a null document
	 * throws NullPointerException. It enables the editor without consulting accept().
	 */
	public AbstractDocumentEditor<DOCUMENT, POSITION> from(Document<?, ?> document) {
		if (this.document != null) {
			throw new IllegalStateException();
		}
		this.document = Objects.requireNonNull(document);
		setEnabled(true);
		return this;
	}
	
	@Override
	public final void selectionChanged(Object selectedObject) {
		// With a fixed document, selection events leave selectedObject and the enabled state
		// untouched.
		if (this.document == null) {
			this.selectedObject = selectedObject;
			
			Class<? extends Document<?, ?>> clazz = null;
			DocumentStatus status = null;
			// Any other object, including null, leaves clazz and status null, which disables the
			// editor.
			if (selectedObject instanceof DocumentView documentView) {
				status = documentView.status;
				clazz = documentView.documentType.getClazz();
			} else if (selectedObject instanceof Document<?, ?> document) {
				status = document.getDocumentStatus();
				clazz = (Class<? extends Document<?, ?>>) document.getClass();
			}
			
			updateEnabled(selectedObject, clazz, status);
		}
	}
	
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// A null status disables the editor without calling accept(), so accept() never receives a
		// null status.
		setEnabled(status == null ? false : accept(clazz, status));
	}
	
	protected abstract boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status);

	public Object getSelectedObject() {
		return selectedObject;
	}
	
	/**
	 * Resolution order is the fixed document, then a view, then a document itself. A DocumentView
	 * is read from the backend by type and id on every call.
	 */
	public Document<?, ?> getSelectedDocument() {
		if (this.document != null) {
			return this.document;
		} else if (selectedObject instanceof DocumentView documentView) {
	        return Backend.read(documentView.documentType.getClazz(), documentView.id);
		} else if (selectedObject instanceof Document<?, ?> selectedDocument) {
	        return selectedDocument;
		} else {
			return null;
		}
	}

	/**
	 * Called when rows of the positions were added, removed or split. The form is refreshed from
	 * the edited document. Editors with their own positions table override this to rebuild the
	 * rows.
	 */
	protected void updatePositions(List<POSITION> positions) {
		getObject().positions = positions;
		objectChanged();
	}

	@Override
	protected void finished(DOCUMENT document) {
		super.finished(document);
		
		// selectedObject is null when the editor was opened through from() or before any
		// selection. In that case the document's own page, if it creates one, is shown.
		if (selectedObject == null) {
			Page page = document.createPage(null);
			if (page != null) {
				Frontend.show(page);
				return;
			}
		}
	}

}
