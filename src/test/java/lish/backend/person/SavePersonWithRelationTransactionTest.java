/*
 * Exercises SavePersonWithRelationTransaction. Saving a company with contact names creates a
 * separate, numbered contact person linked to it, and saving an edited relations list updates,
 * inserts and deletes PersonRelation rows until the stored rows match the list. The queries below
 * show what the from flag means: from true makes the saved person personView1 of the stored row,
 * from false makes it personView2. The person and relation helpers only build objects, and each
 * test decides what gets inserted.
 */
package lish.backend.person;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class SavePersonWithRelationTransactionTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * Builds an unsaved person. Each call consumes one number from the person numbering, so every
	 * helper person has its own number.
	 */
	private static Person person(boolean isCompany, String name) {
		Person person = new Person();
		person.isCompany = isCompany;
		person.name = name;
		person.address.names = name;
		person.address.country = "CH";
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		return person;
	}

	/**
	 * With from true the person being saved becomes personView1 and other becomes personView2;
	 * with from false it is the other way round.
	 */
	private static PersonRelationView relation(Person other, boolean from, String description) {
		PersonRelationView view = new PersonRelationView();
		view.from = from;
		view.personView = ViewUtils.view(other, new PersonView());
		view.description = description;
		return view;
	}

	@Test
	public void newCompanyWithContactNameGetsNumberedContactPerson() {
		String name = "Firma " + UUID.randomUUID();
		Person company = person(true, name);
		// Contact name and first name on the company are what produce the extra contact person.
		// relations starts empty, so the generated relation is the only one afterwards.
		company.contactName = "Muster";
		company.contactFirstName = "Max";
		company.relations = new ArrayList<>();

		Person saved = Backend.execute(new SavePersonWithRelationTransaction(company));
		assertNotNull(saved.id);
		// The generated relation is stored but not added to the returned person's list, so it has
		// to be reloaded to be seen.
		assertTrue(saved.relations.isEmpty(), "die Liste der Person bleibt unverändert");

		List<PersonRelationView> relations = Backend.execute(new PersonAdditionalDataLoader(saved)).relations;
		assertEquals(1, relations.size());
		PersonRelationView contact = relations.get(0);
		// from is true, so the company is personView1 and the new contact person is the other
		// side, labelled with the localized contactPerson text.
		assertTrue(contact.from);
		assertEquals(Resources.getString("PersonRelationType.contactPerson"), contact.description);
		Person contactPerson = Backend.read(Person.class, contact.personView.id);
		assertEquals("Muster", contactPerson.name);
		assertEquals("Max", contactPerson.firstName);
		assertFalse(contactPerson.isCompany);
		assertNotNull(contactPerson.number);
		// The contact person draws its own number from the sequence, so it differs from the
		// company's number.
		assertNotEquals(saved.number, contactPerson.number);

		// von der Kontaktperson aus gesehen ist die Firma die andere Seite
		contactPerson.loadRelatedPersons();
		assertEquals(1, contactPerson.relations.size());
		assertFalse(contactPerson.relations.get(0).from);
		assertEquals(saved.id, contactPerson.relations.get(0).personView.id);
	}

	@Test
	public void editedRelationsAreUpdatedAddedAndDeleted() {
		// Each party is inserted and re-read, so it has an id the relation views can refer to.
		Person company = Backend.read(Person.class, Backend.insert(person(true, "Firma " + UUID.randomUUID())));
		Person employee = Backend.read(Person.class, Backend.insert(person(false, "Angestellte")));
		Person owner = Backend.read(Person.class, Backend.insert(person(false, "Besitzer")));
		Person supplier = Backend.read(Person.class, Backend.insert(person(true, "Lieferant")));

		company.relations = new ArrayList<>(List.of(relation(employee, true, "Mitarbeiterin"), relation(owner, true, "Inhaber")));
		Backend.execute(new SavePersonWithRelationTransaction(company));
		// Both relations have the company as first side, so exactly two rows name it as
		// personView1.
		assertEquals(2, Backend.count(PersonRelation.class, By.field(PersonRelation.$.personView1, company)));

		// wie der PersonEditor: frisch laden, eine ändern, eine entfernen, eine in Gegenrichtung dazu
		Person edited = Backend.read(Person.class, company.id);
		edited.loadRelatedPersons();
		// Removing the owner relation must delete its row. After the removal, get(0) is the only
		// remaining relation, the employee one, and its changed description must update the
		// existing row.
		edited.relations.removeIf(r -> r.personView.id.equals(owner.id));
		edited.relations.get(0).description = "Geschäftsführerin";
		// from false adds a relation in the opposite direction: the supplier becomes personView1
		// and the company personView2.
		edited.relations.add(relation(supplier, false, "Lieferant"));
		edited.name = "Umbenannt " + company.name;
		// The rename checks that the person itself is saved together with its relations.
		Backend.execute(new SavePersonWithRelationTransaction(edited));

		assertEquals(edited.name, Backend.read(Person.class, company.id).name);
		// Expected after the save: one row from the company, the employee row with the new
		// description; one row to the company, from the supplier; and no row left that points to
		// the owner.
		List<PersonRelation> from = Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView1, company));
		assertEquals(1, from.size());
		assertEquals(employee.id, from.get(0).personView2.id);
		assertEquals("Geschäftsführerin", from.get(0).description);
		List<PersonRelation> to = Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView2, company));
		assertEquals(1, to.size());
		assertEquals(supplier.id, to.get(0).personView1.id);
		assertEquals(0, Backend.count(PersonRelation.class, By.field(PersonRelation.$.personView2, owner)));

		// eine Änderung an der bezogenen Person in der Liste wird mitgespeichert
		Person reloaded = Backend.read(Person.class, company.id);
		reloaded.loadRelatedPersons();
		// A change made on the related person's view inside the list is written to that person's
		// own record, while the name read back is still the original.
		reloaded.relations.stream().filter(r -> r.personView.id.equals(employee.id)).findFirst().get().personView.phone = "+41 44 123 45 67";
		Backend.execute(new SavePersonWithRelationTransaction(reloaded));
		assertEquals("+41 44 123 45 67", Backend.read(Person.class, employee.id).phone);
		assertEquals("Angestellte", Backend.read(Person.class, employee.id).name);
	}

	@Test
	public void newPersonLoadsNoAdditionalData() {
		// A new Person has no id; both loaders then return an empty relation list, a zero order
		// sum and an empty document list instead of failing.
		PersonAdditionalDataLoader.PersonAdditionalData data = Backend.execute(new PersonAdditionalDataLoader(new Person()));
		assertTrue(data.relations.isEmpty());
		assertEquals(0, data.sumOrders.signum());
		assertTrue(Backend.execute(new PersonDocumentLoader(new Person())).isEmpty());
	}
}
