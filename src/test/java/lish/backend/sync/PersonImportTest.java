/*
 * Imports persons from CSV resources with PersonImport. A second file must update the same persons
 * rather than add copies. The first file yields a company and a private person, and the second
 * changes their cities. The supplier flag set between the imports and the generated number must
 * keep their values.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

/**
 * Personen aus einer CSV Datei. Die Spalte "Datensatz ID" verknüpft die Zeile mit der Person, ein
 * zweiter Import ändert sie, statt sie doppelt anzulegen.
 */
public class PersonImportTest {

	@Test
	public void personsAreImportedAndUpdatedByTheirRecordId() throws IOException {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		new PersonImport().imprt(file("persons.csv"));

		// find returns every person with exactly this name; the first match is the one read from
		// the file.
		Person company = find("Velo Importer GmbH").get(0);
		assertTrue(company.isCompany);
		assertTrue(company.isCustomer);
		assertEquals("Werkstatt", company.companyAddOn);
		assertEquals("Bern", company.address.city);
		// The company row has no number, so the import draws the next one from the sequence.
		assertFalse(company.number == null || company.number.isEmpty(), "ohne Nr. die nächste Nummer");
		Person laura = find("Importerin").get(0);
		assertFalse(laura.isCompany);
		assertEquals("Laura", laura.firstName);
		assertEquals("0815", laura.number, "Apostroph am Anfang entfernt");
		// Both e-mail addresses of the row end up together in the single email field.
		assertTrue(laura.email.contains("laura@importerin.ch") && laura.email.contains("privat@importerin.ch"), laura.email);

		laura.isSupplier = true;
		// Set between the two imports, so the assertion after the update shows that the second
		// import keeps the flag.
		Backend.update(laura);
		new PersonImport().imprt(file("persons_update.csv"));
		List<Person> lauras = find("Importerin");
		assertEquals(1, lauras.size(), "nicht doppelt");
		assertEquals("Thalwil", lauras.get(0).address.city);
		assertTrue(lauras.get(0).isSupplier, "Lieferant bleibt Lieferant");
		Person updatedCompany = find("Velo Importer GmbH").get(0);
		assertEquals("Thun", updatedCompany.address.city);
		assertEquals(company.number, updatedCompany.number, "ohne Nr. bleibt die Nummer");
	}

	private static List<Person> find(String name) {
		return Backend.find(Person.class, By.field(Person.$.name, name));
	}

	/**
	 * Package-private so VcardImportTest reads its resources the same way; the name resolves
	 * relative to this class's package.
	 */
	static Frontend.NamedFile file(String name) throws IOException {
		Frontend.NamedFile file = new Frontend.NamedFile();
		file.name = name;
		file.content = PersonImportTest.class.getResourceAsStream(name).readAllBytes();
		return file;
	}
}
