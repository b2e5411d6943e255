/*
 * Shows one document as a read-only page and lets the user step through a list of documents with
 * the wheel. The page also offers the document's actions plus a file-attach editor. setDocument is
 * the only place the shown document changes. It renews the keys object, runs the subclass hook,
 * and updates the form and action group if they already exist. When an action finishes, the page
 * reloads or replaces the document, or opens a page for a different result.
 */
package lish.frontend.document;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import lish.LisheaneRouting;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadsFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class DocumentPage<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>> implements Page.WheelPage, Routing.Routable {

	public static final int COLUMN_WIDTH = 33;

	private final List<DocumentView> allDocuments;
	protected DOCUMENT document;
	protected DOCUMENT $;
	protected Form<DOCUMENT> form;
	private ObjectActionGroup<DOCUMENT> actions;
	protected PersonFormElement customerFormElement;

	public DocumentPage(DOCUMENT document, List<DocumentView> allDocuments) {
		setDocument(document);
		// Entries without a document type or class are dropped, and a null list becomes empty, so
		// the wheel methods can call getClazz and size without checks.
		this.allDocuments = allDocuments != null ? allDocuments.stream().filter(o -> o.documentType != null && o.documentType.getClazz() != null).toList() : List.of();
	}

	public String getDocumentId() {
		return document.id.toString();
	}

	@Override
	public String getRoute() {
		// For example, an Invoice with id 42 gives "/invoice/42".
		return "/" + $.getClass().getSimpleName().toLowerCase() + "/" + getDocumentId();
	}
	
	public String getNavigationRoute() {
		return "/" + LisheaneRouting.plural($.getClass().getSimpleName().toLowerCase());
	}
	
	public Class<?> getClazz() {
		return $.getClass();
	}

	/**
	 * Form and actions stay null until getContent or getActions first create them; before that
	 * only the fields and the hook are updated.
	 */
	protected void setDocument(DOCUMENT document) {
		this.document = document;
		this.$ = document.getKeys();
		initializeObject(document);
		if (form != null) {
			form.setObject(document);
		}
		if (actions != null) {
			actions.setObject(document);
		}
	}

	@Override
	public String getTitle() {
		return Resources.getString($.getClass()) + " " + document.number;
	}

	@Override
	public Frontend.IContent getContent() {
		// The form is created once; later document changes reach it through setDocument.
		if (form == null) {
			form = createForm();
			form.setObject(document);
		}
		return form.getContent();
	}

	protected Form<DOCUMENT> createForm() {
		return new DocumentForm<>($, false);
	}

	/**
	 * Linear search on class and id. With no match the loop ends at the list size: with three
	 * entries and none matching it returns 3, equal to getMaxIndex.
	 */
	@Override
	public Integer getCurrentWheelIndex() {
		int index = 0;
		while (index < allDocuments.size()) {
			DocumentView documentView = allDocuments.get(index);
			if (documentView.documentType.getClazz() == document.getClass() && documentView.id.equals(document.id)) {
				break;
			}
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return allDocuments.size();
	}

	@Override
	public void wheel(int amount) {
		// Steps that leave the list are ignored; at index 0 an amount of -1 gives -1 and nothing
		// happens. A document of the same class reuses this page, and any other class gets its own
		// page from createPage.
		int index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < allDocuments.size()) {
			Document<?, ?> newDocument = (Document<?, ?>) Backend.read(allDocuments.get(index).documentType.getClazz(), allDocuments.get(index).id);
			if (newDocument.getClass() == document.getClass()) {
				setDocument((DOCUMENT) newDocument);
				Frontend.show(this);
			} else {
				Frontend.show(newDocument.createPage(allDocuments));
			}
		}
	}

	@Override
	public int getMaxWidth() {
		return 1100;
	}

	protected void initializeObject(DOCUMENT document) {
		// hook for subclasses
	}

	@Override
	public final List<Action> getActions() {
		// A new group is built on each call and stored, so setDocument updates the latest one. A
		// document without an id gets every action disabled.
		actions = new ObjectActionGroup<>(document);
		document.getActions(actions);
		document.getDetailActions(actions);
		actions.add(new AttachFileAction());
		actions.setFinishedListener(this::finished);
		if (document.id == null) {
			actions.getItems().forEach(a -> a.setEnabled(false));
		}
		return actions.getItems();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void finished(Object result) {
		if (result != null && result.getClass() == $.getClass()) {
			setDocument((DOCUMENT) result);
		} else {
			setDocument((DOCUMENT) Backend.read(document.getClass(), this.document.id));
			if (result instanceof BusinessDocument) {
				BusinessDocument document = (BusinessDocument) result;
				Frontend.show(new BusinessDocumentPage(document, null));
			} else if (result instanceof Document) {
				Frontend.show(new DocumentPage((Document) result, null));
			}
		}
	}

	/**
	 * Base for actions that follow a selection: they start disabled and become enabled when accept
	 * approves the selected item's status.
	 */
	public static abstract class DocumentAction<DOCUMENT extends Document<?, ?>> extends Action implements TablePage.ObjectAction<Object>, Result<DOCUMENT> {

		private Object selectedObject;
		private Consumer<DOCUMENT> finishedListener;
		
		public DocumentAction() {
			setEnabled(false);
		}

		@Override
		public final void selectionChanged(Object selectedObject) {
			// Compares by reference, so re-selecting the same object skips the enable check.
			if (this.selectedObject != selectedObject) {
				this.selectedObject = selectedObject;
				updateEnabled(selectedObject);
			}
		}
		
		/**
		 * A null selection disables the action; any object that is neither a view nor a document
		 * throws.
		 */
		protected void updateEnabled(Object object) {
			if (object instanceof DocumentView) {
				DocumentView documentView = (DocumentView) object;
				setEnabled(accept(documentView.status));
			} else if (object instanceof Document) {
				Document<?, ?> document = (Document<?, ?>) object;
				setEnabled(accept(document.getDocumentStatus()));
			} else if (object == null) {
				setEnabled(false);
			} else {
				throw new IllegalArgumentException(object.toString());
			}
		}
		
		public abstract boolean accept(DocumentStatus documentStatus);
		
		/**
		 * A view is read fresh from the backend, a document is returned as is, and anything else
		 * gives null.
		 */
		public DOCUMENT getSelectedObject() {
			if (selectedObject instanceof DocumentView) {
				DocumentView documentView = (DocumentView) selectedObject;
				return Backend.read((Class<DOCUMENT>) documentView.documentType.getClazz(), documentView.id);
			} else if (selectedObject instanceof Document) {
				@SuppressWarnings("unchecked")
				DOCUMENT cast = (DOCUMENT) selectedObject;
				return cast;
			} else {
				return null;
			}
		}

		public void setFinishedListener(Consumer<DOCUMENT> finishedListener) {
			this.finishedListener = finishedListener;
		}
		
		public Consumer<DOCUMENT> getFinishedListener() {
			return finishedListener;
		}
	}

	public static class AttachFileModel {
		public static final AttachFileModel $ = Keys.of(AttachFileModel.class);

		public Frontend.NamedFile[] files;
	}

	/**
	 * Requires at least one uploaded file. Each file is written into the document's directory,
	 * which is requested with true. The related files are then reloaded and the same document is
	 * returned as the result.
	 */
	public class AttachFileAction extends Editor<AttachFileModel, DOCUMENT> {

		@Override
		protected AttachFileModel createObject() {
			return new AttachFileModel();
		}

		@Override
		protected Form<AttachFileModel> createForm() {
			Form<AttachFileModel> form = new Form<>(true, 1, 200);
			form.line(new UploadsFormElement(AttachFileModel.$.files, true));
			return form;
		}

		@Override
		protected void validate(AttachFileModel upload, List<ValidationMessage> validationMessages) {
			if (upload.files == null || upload.files.length == 0) {
				validationMessages.add(Validation.createEmptyValidationMessage(AttachFileModel.$.files));
			}
		}

		@Override
		protected DOCUMENT save(AttachFileModel upload) {
			File dir = document.getDirectory(true).get();
			for (Frontend.NamedFile file : upload.files) {
				file.writeTo(dir);
			}
			document.relatedFiles = document.loadRelatedFiles();
			return document;
		}
	}
}
