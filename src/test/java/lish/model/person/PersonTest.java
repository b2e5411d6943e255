/*
 * Checks Person and relation validation against a running backend. Each case builds a minimal
 * valid person, breaks or sets one field, and compares the property paths that validate reports.
 * Relation types get random name suffixes so repeated runs don't clash with rows already inserted.
 */
package lish.model.person;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;

public class PersonTest {

	@BeforeAll
	public static void login() {
		// The relation test writes through Backend.insert, so the application is started and a
		// user logged in once for the whole class.
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * This is the smallest person that passes validation, and the valid case asserts that it
	 * yields no messages. Each test then changes exactly one field so that it provokes exactly one
	 * expected message.
	 */
	private static Person person(boolean isCompany) {
		Person person = new Person();
		person.isCompany = isCompany;
		person.name = "Beispiel";
		person.address.names = "Beispiel";
		return person;
	}

	private static List<String> invalid(Person person) {
		// The result of validate() is streamed directly, so Person.validate must return a list and
		// not null. A valid person therefore yields an empty list.
		return person.validate().stream().map(m -> m.getProperty().getPath()).collect(Collectors.toList());
	}

	private static String path(Object key) {
		// Resolves a field reached through the Person.$ key object to its property, so the path
		// matches the one carried by a validation message.
		return Keys.getProperty(key).getPath();
	}

	@Test
	public void personValidationChecksNamesAddressEmailAndContact() {
		assertEquals(List.of(), invalid(person(false)));

		Person company = person(true);
		company.name = null;
		// A company without a name is reported under the companyName property, not name. The full
		// message list is passed as the failure text to help diagnosis.
		assertTrue(invalid(company).contains(path(Person.$.getCompanyName())), invalid(company).toString());

		Person withoutAddress = person(false);
		withoutAddress.address.names = null;
		assertTrue(invalid(withoutAddress).contains(path(Person.$.address.names)));

		Person emails = person(false);
		emails.email = "a@example.ch, b@example.ch";
		assertEquals(List.of(), invalid(emails));
		emails.email = "a@example.ch, kein-mail";
		// A single bad entry in a comma-separated list flags the email field once.
		assertEquals(List.of(path(Person.$.email)), invalid(emails));

		Person contactFirstNameOnly = person(true);
		contactFirstNameOnly.contactFirstName = "Max";
		// For a company, setting only the contact first name reports contactName as missing.
		assertEquals(List.of(path(Person.$.contactName)), invalid(contactFirstNameOnly));
	}

	@Test
	public void relationMustFitItsTypeAndDirection() {
		PersonRelationType employer = new PersonRelationType();
		employer.name = "Arbeitgeber " + UUID.randomUUID();
		employer.restrictionFrom = PersonRelationType.PersonRelationRestriction.company;
		employer.restrictionTo = PersonRelationType.PersonRelationRestriction.person;
		Backend.insert(employer);
		PersonRelationType son = new PersonRelationType();
		son.name = "Sohn " + UUID.randomUUID();
		son.forbidden = true;
		Backend.insert(son);

		// eine Person, die zu einer Firma in Beziehung gesetzt wird
		Person person = person(false);
		person.relationDescription = employer.name;
		person.relationPersonFromIsCompany = true;
		assertEquals(List.of(path(Person.$.relationIsFrom)), invalid(person), "Richtung fehlt");
		person.relationIsFrom = false;
		// The employer type requires a company on the from side. With relationIsFrom false, the
		// company takes the from side and the relation fits.
		assertEquals(List.of(), invalid(person), "die Firma ist Arbeitgeber der Person");
		person.relationIsFrom = true;
		// With relationIsFrom true, the person takes the from side instead, so the relation
		// description is rejected.
		assertEquals(List.of(path(Person.$.relationDescription)), invalid(person), "eine Person kann nicht Arbeitgeber sein");

		person.relationDescription = son.name;
		assertEquals(List.of(path(Person.$.relationDescription)), invalid(person), "gesperrte Bezeichnung");

		PersonRelationType equivalent = new PersonRelationType();
		equivalent.name = "Partner";
		equivalent.equivalent = true;
		equivalent.restrictionFrom = PersonRelationType.PersonRelationRestriction.person;
		// An equivalent type with only restrictionFrom set gives two messages. Once both sides
		// match, validate returns null rather than an empty list.
		assertEquals(2, equivalent.validate().size(), "ohne Richtung müssen beide Seiten gleich eingeschränkt sein");
		equivalent.restrictionTo = PersonRelationType.PersonRelationRestriction.person;
		assertNull(equivalent.validate());
	}
}
