/*
 * Reads a scanned PDF bill through ExpenseImport. Relevance is judged from the file name,
 * extraction goes to the Gemini endpoint configured while GeminiStub runs, and the extracted
 * values are mapped onto a new Bill. The supplier is inserted first with a VAT number, so mapTo
 * can link the bill to it. The configuration keys must be set before ocrPossible and extract are
 * called.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;

import gemini.GeminiStub;

/**
 * Ausgabe aus einer PDF-Rechnung: Auslesen per Gemini (hier der Stand-in stubs/gemini) und
 * Übernahme in eine Ausgabe (Bill), wie es BillImportCreator macht.
 */
public class ExpenseImportTest {

	@Test
	public void pdfBillIsReadAndMappedToTheKnownSupplier() throws Exception {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Person supplier = new Person();
		supplier.isCompany = true;
		supplier.isSupplier = true;
		supplier.name = "Papeterie Muster AG";
		// mapTo finds this supplier through its mwst value, as the assertion on bill.supplier
		// shows.
		supplier.mwst = "CHE-123.456.789";
		supplier.address.names = supplier.name;
		supplier.address.city = "Zürich";
		supplier.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		Object supplierId = Backend.insert(supplier);

		Frontend.NamedFile file = new Frontend.NamedFile();
		file.name = "Rechnung_scan.pdf";
		// Loaded from the classpath, next to this test class.
		file.content = getClass().getResourceAsStream("Rechnung_scan.pdf").readAllBytes();
		ExpenseImport expenseImport = new ExpenseImport();
		// relevance is given only the file name, with null as the second argument.
		assertTrue(expenseImport.relevance(file.name, null) > 100, "Name mit Rechnung und scan");

		// try-with-resources closes the stub server at the end of the block; the base URL and key
		// point ExpenseImport at it.
		try (GeminiStub gemini = GeminiStub.start()) {
			Configuration.set("gemini_base_url", gemini.getBaseUrl());
			Configuration.set("gemini_api_key", "test-key");
			assertTrue(expenseImport.ocrPossible());

			ExpenseImport.ExpenseImportExtract extract = ExpenseImport.ExpenseImportExtract.extract(file);
			assertNotNull(extract, "Antwort des Dienstes gelesen");
			assertEquals(LocalDate.of(2024, 3, 14), extract.date);
			assertEquals(0, new BigDecimal("26.30").compareTo(extract.value), "Total");
			assertEquals("CHF", extract.currency);

			Bill bill = new Bill();
			// mapTo copies date, total and currency, leaves the bill unpaid, links the supplier,
			// and builds a single total position when there are no VAT lines.
			extract.mapTo(bill);
			assertEquals(LocalDate.of(2024, 3, 14), bill.date);
			assertEquals(0, new BigDecimal("26.30").compareTo(bill.value));
			assertEquals("CHF", bill.currency);
			assertNotEquals(Invoice.InvoiceStatus.paid, bill.status, "eine Rechnung ist noch nicht bezahlt");
			assertEquals(supplierId, bill.supplier.id, "Lieferant über die MWST-Nummer gefunden");
			assertEquals(1, bill.totalPositions.size(), "ohne MWST-Zeilen eine leere Totalposition");
		} finally {
			// Runs even when an assertion fails, so test-key does not stay configured for later
			// tests.
			Configuration.set("gemini_api_key", "");
		}
	}
}
