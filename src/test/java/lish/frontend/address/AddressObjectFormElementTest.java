/*
 * Checks the city lookup of the address form. cityUpdater takes the typed zip and the address
 * being edited and returns the city to show. The test first stores a person with a known zip and
 * city, so the lookup has a stored address to find.
 */
package lish.frontend.address;

import static org.junit.jupiter.api.Assertions.*;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.model.address.Address;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class AddressObjectFormElementTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void zipFillsCityFromStoredPersons() {
		Person person = new Person();
		person.name = "Dorfbewohner";
		person.address.names = person.name;
		person.address.zip = "9797";
		person.address.city = "Testdorf";
		person.address.country = "CH";
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		Backend.insert(person);

		Address address = new Address();
		address.country = "CH";
		// Spaces around the zip do not prevent the match.
		assertEquals("Testdorf", AddressObjectFormElement.cityUpdater(" 9797 ", address));

		address.city = "Anderswo";
		// A city that is already entered is returned as it is, instead of the stored one.
		assertEquals("Anderswo", AddressObjectFormElement.cityUpdater("9797", address), "ein erfasster Ort bleibt");

		Address foreign = new Address();
		foreign.country = "DE";
		// For an address in another country no city is found and null comes back.
		assertNull(AddressObjectFormElement.cityUpdater("9797", foreign), "nur Orte im gleichen Land");
	}
}
