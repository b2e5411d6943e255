/*
 * Tests the tenant settings editor, the validation of settings and the editor of the document
 * print format. The editor works on a copy, and saving writes it for the tenant. The first test
 * resets email and UID in a finally block so that later tests see the original values. The
 * validation test maps every message to its property path and compares that with the path of the
 * field expected to fail.
 */
package lish.frontend.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;

public class SettingsEditorTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void editedSettingsAreSavedForTheTenant() {
		// Settings.get returns the shared object. Its email is kept to show that it stays
		// unchanged until save, and to restore it afterwards.
		Settings original = Settings.get();
		String originalEmail = original.email;
		try {
			SettingsEditor editor = new SettingsEditor();
			Settings edited = editor.createObject();
			assertNotSame(original, edited, "der Editor arbeitet auf einer Kopie");
			edited.email = "shop@example.ch";
			// A UID with a correct check digit, so validate returns an empty list.
			edited.uid = "CHE123456788";
			assertEquals(List.of(), edited.validate());
			editor.save(edited);

			assertEquals("shop@example.ch", Settings.get().email);
			assertEquals(original.id, Settings.get().id);
			assertEquals(originalEmail, original.email, "das geteilte Objekt bleibt bis zum Speichern unverändert");
		} finally {
			// The current settings are read again, so the stored id is kept and only the two
			// edited fields are reset.
			Settings restore = Settings.get();
			restore.email = originalEmail;
			restore.uid = original.uid;
			Backend.save(restore);
		}
	}

	@Test
	public void settingsValidationRejectsCurrenciesCountryAndUid() {
		// Messages are compared by property path, so this is the path that validation reports for
		// the active currencies.
		String activeCurrencies = Keys.getProperty(Settings.$.activeCurrencies).getPath();
		Settings settings = new Settings();
		settings.activeCurrencies = "EUR,USD";
		assertEquals(List.of(activeCurrencies), invalid(settings), "Basiswährung muss aktiv sein");
		// A four-letter code is rejected, and so is the lowercase code that follows.
		settings.activeCurrencies = "CHF,EURO";
		assertEquals(List.of(activeCurrencies), invalid(settings));
		settings.activeCurrencies = "CHF,eur";
		assertEquals(List.of(activeCurrencies), invalid(settings));
		settings.activeCurrencies = "CHF,EUR";
		// With valid currencies, only the lowercase country code fails.
		settings.country = "ch";
		assertEquals(List.of(Keys.getProperty(Settings.$.country).getPath()), invalid(settings));
		settings.country = "CH";
		// With country CH the UID is checked, and this one has a wrong check digit.
		settings.uid = "CHE-123.456.789";
		assertEquals(List.of(Keys.getProperty(Settings.$.uid).getPath()), invalid(settings), "falsche Prüfziffer");
		settings.country = "DE";
		// The same UID passes with country DE, because foreign numbers are not checked.
		assertEquals(List.of(), invalid(settings), "ausländische Nummern werden nicht geprüft");
	}

	/**
	 * Maps each validation message to its property path. An empty list means the settings are
	 * valid.
	 */
	private static List<String> invalid(Settings settings) {
		return settings.validate().stream().map(m -> m.getProperty().getPath()).collect(Collectors.toList());
	}

	@Test
	public void printFormatIsCreatedOnceAndThenUpdated() {
		DocumentPrintFormatEditor editor = new DocumentPrintFormatEditor();
		DocumentPrintFormat format = editor.createObject();
		// The print format is created with the id of the settings.
		assertEquals(Settings.get().id, format.id);
		format.footerLine1 = "Bank: Testbank";
		DocumentPrintFormat saved = editor.save(format);
		assertEquals("Bank: Testbank", saved.footerLine1);

		// A new editor loads the saved format instead of creating another one.
		DocumentPrintFormatEditor secondEditor = new DocumentPrintFormatEditor();
		DocumentPrintFormat again = secondEditor.createObject();
		assertEquals("Bank: Testbank", again.footerLine1);
		again.footerLine2 = "IBAN CH00";
		secondEditor.save(again);
		assertEquals("IBAN CH00", Backend.read(DocumentPrintFormat.class, format.id).footerLine2);
		// There is still exactly one record with that id after two saves.
		assertEquals(1, Backend.count(DocumentPrintFormat.class, org.minimalj.repository.query.By.field(DocumentPrintFormat.$.id, format.id)));

		// Five lines exceed the limit of four and produce one message.
		again.footerLine1 = "1\n2\n3\n4\n5";
		assertEquals(1, again.validate().size(), "höchstens 4 Zeilen");
	}
}
