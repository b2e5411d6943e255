/*
 * Edits the note of one document and, when the document has a person, that person's note. It runs
 * as a table object action and also directly from the note column link. selectionChanged stores
 * the selection and enables the action only for a DocumentView or a Document. createObject
 * resolves the document into `document`, which createForm and save then use, so createObject has
 * to run first. save writes the document and the person to the backend only when their notes
 * changed.
 */
package lish.frontend.document;

import java.time.LocalDate;

import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.StringUtils;

public class NoteEditor extends Editor<NoteEditor.NoteEditModel, Document<?, ?>> implements TablePage.ObjectAction<Object> {

	private Object selectedObject;
	private Document<?, ?> document;

	public NoteEditor() {
		// The action stays disabled until selectionChanged receives a usable object.
		setEnabled(false);
	}

	public NoteEditor(DocumentView document) {
		selectionChanged(document);
	}

	@Override
	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		setEnabled(selectedObject instanceof DocumentView || selectedObject instanceof Document);
	}

	public Document<?, ?> getSelectedDocument() {
		if (selectedObject instanceof DocumentView) {
			DocumentView documentView = (DocumentView) selectedObject;
			// A view carries only its type and id, so the full document is read from the backend.
			return (Document<?, ?>) Backend.read(documentView.documentType.getClazz(), documentView.id);
		} else if (selectedObject instanceof Document) {
			return (Document<?, ?>) selectedObject;
		} else {
			// Any other selection, including null, ends here; a null selection fails with a
			// NullPointerException from toString.
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	@Override
	protected NoteEditModel createObject() {
		document = getSelectedDocument();

		NoteEditModel editModel = new NoteEditModel();
		editModel.noteDocument = document.note;
		editModel.date = document.date;
		editModel.documentNumber = document.number;
		editModel.setPerson(document.getPerson());
		return editModel;
	}

	@Override
	protected Form<NoteEditModel> createForm() {
		Form<NoteEditModel> form = new Form<>(2);
		form.line(Form.readonly(NoteEditModel.$.date), Form.readonly(NoteEditModel.$.documentNumber));
		form.line(NoteEditModel.$.noteDocument);

		// The person fields are added only when the document has a person.
		if (document.getPerson() != null) {
			form.group("person");
			form.line(Form.readonly(NoteEditModel.$.personName), Form.readonly(NoteEditModel.$.personNumber));
			form.line(NoteEditModel.$.notePerson);
		}
		return form;
	}

	@Override
	protected Document<?, ?> save(NoteEditModel editModel) {
		// The document is written to the backend only when its note text changed.
		if (!StringUtils.equals(editModel.noteDocument, document.note)) {
			document.note = editModel.noteDocument;
			Backend.update(document);
		}
		// The person's note is compared with the stored one and written back only when it differs.
		if (editModel.hasPerson() && !StringUtils.equals(editModel.notePerson, editModel.getPerson().note)) {
			editModel.person.note = editModel.notePerson;
			Backend.update(editModel.person);
		}
		return document;
	}

	public static class NoteEditModel {
		public static final NoteEditModel $ = Keys.of(NoteEditModel.class);

		public LocalDate date;

		@Size(2000)
		public String documentNumber;

		@Size(2000)
		public String personNumber;

		@Size(2000)
		public String personName;

		@Size(1023)
		public String noteDocument;

		/**
		 * Private, so the form never binds it; hasPerson reads it to decide whether notePerson is
		 * visible.
		 */
		private Person person;

		public boolean hasPerson() {
			return person != null;
		}

		@Visible("hasPerson")
		@Size(1023)
		public String notePerson;

		public void setPerson(PersonView personView) {
			// The view is resolved to its full Person through ViewUtils.viewed before the fields
			// are copied.
			setPerson(ViewUtils.viewed(personView));
		}

		public void setPerson(Person person) {
			this.person = person;
			if (person != null) {
				notePerson = person.note;
				personName = person.getName();
				personNumber = person.number;
			} else {
				// Without a person the fields are cleared, so values from an earlier person do not
				// remain.
				notePerson = null;
				personName = null;
				personNumber = null;
			}
		}

		public Person getPerson() {
			return person;
		}

	}
}
