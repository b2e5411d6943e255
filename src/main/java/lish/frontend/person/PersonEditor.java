package lish.frontend.person;

import java.util.ArrayList;
import java.util.Objects;

import lish.backend.person.SavePersonWithRelationTransaction;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.util.CloneHelper;

/**
 * Bearbeiten oder Erfassen einer Person mitsamt ihren Beziehungen. Das Resultat ist die
 * gespeicherte Person.
 */
public class PersonEditor extends Editor.SimpleEditor<Person> {

	private final Person person;
	private final PersonForm.PersonFormType personFormType;

	public PersonEditor(Person person, PersonForm.PersonFormType personFormType) {
		// Both arguments are required; the person also acts as the template for a new one.
		this.person = Objects.requireNonNull(person);
		this.personFormType = Objects.requireNonNull(personFormType);
	}

	private boolean isNewPerson() {
		// A person without an id has not been stored yet.
		return person.id == null;
	}

	@Override
	protected Person createObject() {
		// Bearbeitet wird eine Kopie, damit ein Abbruch die übergebene Person nicht verändert
		Person editedPerson = CloneHelper.clone(person);
		if (isNewPerson()) {
			// A new person needs an empty relation list so that the form and the save step can add
			// relations to it.
			if (editedPerson.relations == null) {
				editedPerson.relations = new ArrayList<>();
			}
		} else {
			// die Beziehungen werden frisch geladen, damit das Speichern keine fehlenden als
			// gelöscht betrachtet
			editedPerson.loadRelatedPersons();
		}
		return editedPerson;
	}

	@Override
	protected Form<Person> createForm() {
		return new PersonForm(Form.EDITABLE, isNewPerson(), personFormType);
	}

	@Override
	protected Person save(Person editedPerson) {
		// The saved person returned by the transaction is the result of the editor, not the edited
		// copy.
		return Backend.execute(new SavePersonWithRelationTransaction(editedPerson));
	}
}
