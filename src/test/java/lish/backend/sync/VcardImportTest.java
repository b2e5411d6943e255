/*
 * Imports a vCard file twice through VcardImportTransaction, which returns 1 each time. The first
 * run creates one person with name, first name, e-mail, address and a generated number, and skips
 * a card without family name. The second run matches the same UID and updates that person instead
 * of adding another.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class VcardImportTest {

	@Test
	public void cardsBecomePersonsOnceAndCardsWithoutNameAreSkipped() throws Exception {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		// The resource is loaded through PersonImportTest.file, so it sits in this package on the
		// classpath.
		assertEquals(1, Backend.execute(new VcardImport.VcardImportTransaction(PersonImportTest.file("contacts.vcf"))));

		List<Person> persons = Backend.find(Person.class, By.field(Person.$.name, "Kartenmann"));
		assertEquals(1, persons.size());
		Person kurt = persons.get(0);
		assertEquals("Kurt", kurt.firstName);
		assertEquals("kurt@kartenmann.ch", kurt.email);
		assertEquals("6003", kurt.address.zip);
		assertEquals("Luzern", kurt.address.city);
		assertNotNull(kurt.number);
		// The skipped card has no name to search by, so it is looked up by its e-mail.
		assertEquals(0, Backend.count(Person.class, By.field(Person.$.email, "ohne@name.ch")), "Karte ohne Nachname");

		// gleiche UID: die Person wird nachgeführt, nicht doppelt angelegt
		assertEquals(1, Backend.execute(new VcardImport.VcardImportTransaction(PersonImportTest.file("contacts.vcf"))));
		assertEquals(1, Backend.count(Person.class, By.field(Person.$.name, "Kartenmann")));
	}
}
