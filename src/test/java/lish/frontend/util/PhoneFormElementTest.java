/*
 * Tests that PhoneFormElement stores comma-separated numbers in international form and renders
 * them for a country, showing only the first number when the last flag is true, as in tables; for
 * another country the international number is rendered with a 00 prefix, and for an unknown
 * country the input is kept as typed.
 */
package lish.frontend.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.minimalj.model.validation.InvalidValues;

public class PhoneFormElementTest {

	@Test
	public void phonesAreStoredInternationalAndShownForTheCountry() {
		String stored = PhoneFormElement.parse("076 123 45 67, 044 668 18 00", "CH");
		assertEquals("+41 76 123 45 67, +41 44 668 18 00", stored);
		assertEquals("076 123 45 67, 044 668 18 00", PhoneFormElement.render(stored, "CH", false));
		assertEquals("076 123 45 67", PhoneFormElement.render(stored, "CH", true), "nur die erste Nummer in Tabellen");
		assertEquals("00 41 76 123 45 67", PhoneFormElement.render("+41 76 123 45 67", "DE", true));

		assertTrue(InvalidValues.isInvalid(PhoneFormElement.parse("076 123 45 67, 12", "CH")), "eine ungültige Nummer macht alles ungültig");
		assertEquals("12 34", PhoneFormElement.parse("12 34", "XX"), "unbekanntes Land: wie eingegeben");
	}
}
