/*
 * Tests PersonTablePage for customers, suppliers and all persons, with one start and login shared
 * by all tests. New objects get flags for their page type and a fresh number. Saved persons appear
 * only in their own page's load. The deactivate and activate actions hide and show a person. The
 * note editor writes only the note. The contact creator records contacts that ContactTablePage
 * lists. Names carry a random UUID so rows left by other tests don't match.
 */
package lish.frontend.person;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.frontend.common.CodeTablePage;
import lish.model.admin.Settings;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class PersonTablePageTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * Sets the few fields the tests need before saving; name and address names get the same value.
	 */
	private static Person fill(Person person, String name) {
		person.name = name;
		person.address.names = name;
		person.email = "info@example.ch";
		return person;
	}

	/**
	 * Matches by id, because load returns PersonView rows and not the saved Person instances.
	 */
	private static boolean contains(List<PersonView> persons, Person person) {
		return persons.stream().anyMatch(p -> p.id.equals(person.id));
	}

	@Test
	public void newCustomerAndSupplierAppearOnTheirPages() {
		PersonTablePage customers = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		PersonTablePage suppliers = new PersonTablePage(PersonTablePage.PagePersonType.suppliers);

		// createObject presets the flags from the page type: a new customer is a private person,
		// while a new supplier is a company.
		Person customer = customers.createObject();
		assertTrue(customer.isCustomer);
		assertFalse(customer.isSupplier);
		assertFalse(customer.isCompany);
		// The address country defaults to the country from Settings.
		assertEquals(Settings.get().country, customer.address.country);
		Person supplier = suppliers.createObject();
		assertTrue(supplier.isSupplier);
		assertTrue(supplier.isCompany);
		assertNotNull(customer.number);
		// Numbers are drawn already in createObject, so two unsaved objects have different
		// numbers.
		assertNotEquals(customer.number, supplier.number, "jede neue Person zieht eine eigene Nummer");

		customer = customers.save(fill(customer, "Kundin " + UUID.randomUUID()));
		supplier = suppliers.save(fill(supplier, "Lieferant " + UUID.randomUUID()));

		// The customer list is loaded once and reused below to find the row for viewed.
		List<PersonView> customerList = customers.load();
		assertTrue(contains(customerList, customer));
		assertFalse(contains(customerList, supplier));
		assertTrue(contains(suppliers.load(), supplier));
		assertFalse(contains(suppliers.load(), customer));

		// beim Bearbeiten aus der Tabelle sind die Beziehungen geladen
		Person customerId = customer;
		// customer is reassigned above and so can't be captured by the lambda, hence the copy;
		// viewed turns the table row back into a full Person, whose relations must be loaded.
		Person viewed = customers.viewed(customerList.stream().filter(p -> p.id.equals(customerId.id)).findFirst().get());
		assertNotNull(viewed.relations);
	}

	@Test
	public void deactivatedPersonIsHiddenUntilActivatedAgain() {
		PersonTablePage persons = new PersonTablePage(PersonTablePage.PagePersonType.persons);
		Person person = persons.save(fill(persons.createObject(), "Inaktiv " + UUID.randomUUID()));
		// ViewUtils.view copies the person's fields into a PersonView, the row type the table
		// actions work on.
		PersonView view = ViewUtils.view(person, new PersonView());

		CodeTablePage.DeactivateTableAction<PersonView> deactivate = new CodeTablePage.DeactivateTableAction<>();
		// The selection must be set before isEnabled and run, since the action works on the
		// current selection.
		deactivate.selectionChanged(List.of(view));
		assertTrue(deactivate.isEnabled());
		deactivate.run();
		// The person is reread from the backend so that the stored flag is checked, not a local
		// object.
		assertFalse(Backend.read(Person.class, person.id).active);
		assertFalse(contains(persons.load(), person));

		CodeTablePage.ActivateTableAction<PersonView> activate = new CodeTablePage.ActivateTableAction<>();
		// The row is fetched again by number, so the selection shows the stored, deactivated
		// state.
		activate.selectionChanged(List.of(Backend.find(PersonView.class, By.field(PersonView.$.number, person.number)).get(0)));
		assertTrue(activate.isEnabled());
		activate.run();
		assertTrue(Backend.read(Person.class, person.id).active);
		assertTrue(contains(persons.load(), person));
		// nichts zu ändern: die Aktion wird nicht angeboten
		activate.selectionChanged(List.of(Backend.find(PersonView.class, By.field(PersonView.$.number, person.number)).get(0)));
		assertFalse(activate.isEnabled());
	}

	@Test
	public void noteEditorChangesOnlyTheNote() {
		PersonTablePage persons = new PersonTablePage(PersonTablePage.PagePersonType.persons);
		Person person = persons.save(fill(persons.createObject(), "Notiz " + UUID.randomUUID()));

		// The editor is built from a PersonView row; createObject yields a separate edit model
		// that carries the number and the note.
		PersonNoteEditor editor = new PersonNoteEditor(ViewUtils.view(person, new PersonView()));
		PersonNoteEditor.PersonNoteEditModel model = editor.createObject();
		assertEquals(person.number, model.number);
		model.note = "ruft nur vormittags an";
		editor.save(model);

		// Comparing name and email with the saved person shows that saving the note left the other
		// fields as they were.
		Person stored = Backend.read(Person.class, person.id);
		assertEquals("ruft nur vormittags an", stored.note);
		assertEquals(person.name, stored.name);
		assertEquals(person.email, stored.email);
	}

	@Test
	public void contactIsRecordedForSelectedPersonAndListed() {
		PersonTablePage customers = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person customer = customers.save(fill(customers.createObject(), "Kontakt " + UUID.randomUUID()));

		PersonTablePage.PersonContactCreator creator = new PersonTablePage.PersonContactCreator();
		// No person has been selected yet, so the creator has no target.
		assertFalse(creator.isEnabled(), "ohne gewählte Person nicht möglich");
		creator.selectionChanged(customer);
		assertTrue(creator.isEnabled());
		// createObject links the contact to the selected person and presets a date.
		Contact contact = creator.createObject();
		assertEquals(customer.id, contact.person.id);
		assertNotNull(contact.date);
		contact.text = "Offerte besprochen";
		contact.tag = "Offerte";
		creator.save(contact);

		ContactTablePage page = new ContactTablePage();
		// load returns all contacts; the one for this customer is unique because of the random
		// name, and orElseThrow fails the test if it is missing.
		Contact stored = page.load().stream().filter(c -> c.person.id.equals(customer.id)).findFirst().orElseThrow();
		assertEquals("Offerte besprochen", stored.text);
		// The type is not set by the test, so phone is the preset value.
		assertEquals(Contact.ContactType.phone, stored.type);

		ContactTablePage.ContactEditor editor = new ContactTablePage.ContactEditor(stored);
		Contact edited = editor.createObject();
		edited.todo = true;
		editor.save(edited);
		assertTrue(Backend.read(Contact.class, stored.id).todo);
		assertFalse(stored.todo, "der Editor bearbeitet eine Kopie");
	}
}
