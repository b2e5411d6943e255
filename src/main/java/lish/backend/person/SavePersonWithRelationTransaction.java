/*
 * Saves a person together with the persons named in its relation list, then makes the stored
 * PersonRelation rows match that list. The constructor fixes the list once; for a new person with
 * a contact name, it appends a "from" relation to a new non-company PersonView built from the
 * contact fields. execute stores the person first, numbers and stores every related view, and then
 * reconciles relations in both directions, so the ids used by the relation rows already exist.
 */
package lish.backend.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;

import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SavePersonWithRelationTransaction implements Transaction<Person> {
	private static final long serialVersionUID = 1L;

	private final Person person;
	/**
	 * Entries with from true place this person as personView1; the others place it as personView2.
	 */
	private final List<PersonRelationView> relations;

	public SavePersonWithRelationTransaction(Person person) {
		this.person = Objects.requireNonNull(person);
		if (person.id == null && !StringUtils.isBlank(person.contactName)) {
			// The list is copied into a new ArrayList so that the added contact entry does not go
			// into person.relations.
			relations = new ArrayList<>(person.relations != null ? person.relations : List.of());
			PersonView contactPerson = new PersonView();
			contactPerson.isCompany = false;
			contactPerson.name = person.contactName;
			contactPerson.firstName = person.contactFirstName;
			
			PersonRelationView contact = new PersonRelationView();
			contact.from = true;
			contact.personView = contactPerson;
			contact.description = Resources.getString("PersonRelationType.contactPerson");
			relations.add(contact);
		} else {
			relations = person.relations != null ? person.relations : List.of();
		}
	}

	@Override
	public Person execute() {
		if (person.id != null) {
			update(person);
		} else {
			// The generated id is kept on the person because updateRelations queries by this
			// person and builds views from it.
			person.id = (Integer) insert(person);
		}
		// Numbering runs before save so that new Person rows are stored with their number; views
		// that already have a number keep it.
		relations.stream().map(r -> r.personView).filter(p -> p.number == null).forEach(p ->
			p.number = new NextNumberTransaction(Numbering.NumberType.person).execute()
		);
		// For views without an id, save writes the new id back into the view, and updateRelations
		// then stores that view in a relation.
		relations.forEach(r -> save(r.personView));

		// The two passes cover rows where this person is personView1 (from) and rows where it is
		// personView2.
		updateRelations(relations, true);
		updateRelations(relations, false);

		return person;
	}

	/**
	 * Existing rows whose id matches a list entry in the same direction are updated, existing rows
	 * with no match are deleted, and entries without an id are inserted. For example, stored rows
	 * 5 and 7 and entries with ids 5 and null give: 5 updated, 7 deleted, one new row.
	 */
	private void updateRelations(List<PersonRelationView> relationsToSave, boolean from) {
		List<PersonRelation> existingRelations = find(PersonRelation.class, By.field(from ? PersonRelation.$.personView1 : PersonRelation.$.personView2, person));
		relationsToSave = relationsToSave.stream().filter(r -> r.from == from).toList();

		for (PersonRelation existingRelation : existingRelations)
		{
			Optional<PersonRelationView> relationToSave = relationsToSave.stream().filter(r -> existingRelation.id.equals(r.id)).findFirst();
			relationToSave.ifPresentOrElse(relation -> {
				updatePersonRelation(existingRelation, relation, from);
				repository().update(existingRelation);
			}, () -> repository().delete(existingRelation));

		}

		relationsToSave.stream().filter(r -> r.id == null).forEach(r -> {
			PersonRelation relation = new PersonRelation();
			updatePersonRelation(relation, r, from);
			repository().insert(relation);
		});
	}

	/**
	 * This person always takes the side given by from, and the related view takes the other side.
	 */
	protected void updatePersonRelation(PersonRelation relation, PersonRelationView r, boolean from) {
		if (from) {
			relation.personView1 = ViewUtils.view(person, new PersonView());
			relation.personView2 = r.personView;
		} else {
			relation.personView1 = r.personView;
			relation.personView2 = ViewUtils.view(person, new PersonView());
		}
		relation.description = r.description;
	}

	/**
	 * Copies the view's fields onto a clone of the stored person, or onto a new Person, and writes
	 * only when something changed or the person is new.
	 */
	private void save(PersonView personView) {
		Person originalPerson = personView.id != null ? repository().read(Person.class, personView.id) : null;
		// The clone leaves originalPerson untouched, so the equality check below can detect
		// changes.
		Person person = originalPerson != null ? CloneHelper.clone(originalPerson) : new Person();

		person.isCompany = personView.isCompany;
		person.number =	   personView.number;
		person.salutation = personView.salutation;
		person.firstName = personView.firstName;
		person.name = personView.name;

		CloneHelper.deepCopy(personView.address, person.address);		
		person.phone =	   personView.phone;
		person.email =	   personView.email;

		if (originalPerson != null) {
			if (!EqualsHelper.equals(originalPerson, person)) {
				repository().update(person);
			}
		} else {
			personView.id = (Integer) repository().insert(person);
		}
	}
}
