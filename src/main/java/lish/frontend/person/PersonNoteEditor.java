/*
 * Edits only a person's note. createObject loads the full person behind the view and copies
 * number, name and note into a small edit model, where number and name are read-only. save writes
 * the note back to that loaded person and calls Backend.update only when the text changed, so
 * createObject must run before save.
 */
package lish.frontend.person;

import java.util.Objects;

import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Bearbeitet nur die Bemerkung einer Person. Die übrigen Angaben der Person werden nicht
 * geprüft und nicht verändert.
 */
public class PersonNoteEditor extends Editor<PersonNoteEditor.PersonNoteEditModel, Person> {

	private final PersonView personView;
	/**
	 * Set in createObject and reused in save, so the update goes to the loaded entity and not to
	 * the view.
	 */
	private Person person;

	public PersonNoteEditor(PersonView personView) {
		this.personView = Objects.requireNonNull(personView);
	}

	@Override
	protected PersonNoteEditModel createObject() {
		person = ViewUtils.viewed(personView);
		PersonNoteEditModel editModel = new PersonNoteEditModel();
		editModel.number = person.number;
		editModel.name = person.getName();
		editModel.note = person.note;
		return editModel;
	}

	@Override
	protected Form<PersonNoteEditModel> createForm() {
		Form<PersonNoteEditModel> form = new Form<>(2);
		form.line(Form.readonly(PersonNoteEditModel.$.number), Form.readonly(PersonNoteEditModel.$.name));
		form.line(PersonNoteEditModel.$.note);
		return form;
	}

	@Override
	protected Person save(PersonNoteEditModel editModel) {
		// nur speichern, wenn sich die Bemerkung geändert hat
		if (!StringUtils.equals(editModel.note, person.note)) {
			person.note = editModel.note;
			Backend.update(person);
		}
		// The person is returned even when nothing was saved, so the editor always has a result.
		return person;
	}

	public static class PersonNoteEditModel {
		public static final PersonNoteEditModel $ = Keys.of(PersonNoteEditModel.class);

		@Size(255)
		public String number;

		@Size(255)
		public String name;

		@Size(1023)
		public String note;
	}
}
