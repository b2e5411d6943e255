/*
 * Tests that a reminder created from one selected invoice collects every open invoice of that
 * customer. Two service sales are opened for a fresh customer, the editor is enabled from the
 * first invoice, and the reminder it creates is saved and then found again by customer. Afterwards
 * the first invoice is marked paid in memory, and a new editor must refuse it. The helpers insert
 * a numbered customer and read the invoice that DocumentLoader lists for each sale.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.model.common.Numbering;
import lish.model.document.DocumentView;
import lish.model.finance.DunningLevel;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

/**
 * Mahnung zu den offenen Rechnungen eines Kunden (CreateReminderEditor).
 */
public class CreateReminderEditorTest {

	@Test
	public void reminderCoversAllOpenInvoicesOfCustomer() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Person customer = customer();
		Invoice first = invoice(customer, "100.00");
		invoice(customer, "50.00");

		CreateReminderEditor editor = new CreateReminderEditor();
		// Only the first invoice is selected; the editor gathers the customer's second open
		// invoice itself, which is why the reminder has two positions.
		editor.selectionChanged(first);
		assertTrue(editor.isEnabled());
		Reminder reminder = editor.createObject();
		assertEquals(2, reminder.positions.size());
		// The dunning level is set by the test before saving.
		reminder.dunningLevel = DunningLevel.firstDunning;
		editor.save(reminder);

		List<Reminder> reminders = Backend.find(Reminder.class, org.minimalj.repository.query.By.field(Reminder.$.customer, customer));
		assertEquals(1, reminders.size());
		Reminder stored = reminders.get(0);
		assertNotNull(stored.number);
		assertEquals(Reminder.ReminderStatus.open, stored.status);
		assertEquals(2, stored.positions.size());
		// compareTo is used so that equal amounts match whatever their scale; the expected value
		// is 100.00 + 50.00 from both invoices.
		assertEquals(0, new BigDecimal("150.00").compareTo(stored.value));

		// bezahlte Rechnung: keine Mahnung
		first.status = Invoice.InvoiceStatus.paid;
		// The paid status is set only on the local object and is not saved before the fresh editor
		// is asked.
		editor = new CreateReminderEditor();
		editor.selectionChanged(first);
		assertFalse(editor.isEnabled());
	}

	private static Person customer() {
		Person person = new Person();
		person.isCustomer = true;
		person.name = "Mahnkunde";
		person.address.names = "Mahnkunde GmbH";
		person.address.street = "Seestrasse 1";
		person.address.zip = "8002";
		person.address.city = "Zürich";
		person.address.country = "CH";
		// The person number is drawn from the person numbering before insert, so each test
		// customer gets its own number.
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		return Backend.read(Person.class, Backend.insert(person));
	}

	private static Invoice invoice(Person customer, String price) {
		Sale sale = LisheaneTestSupport.openServiceSale(customer, "Beratung", price);
		// The first document view listed for the sale is taken, and the full Invoice is reread by
		// its id.
		List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
		return Backend.read(Invoice.class, invoices.get(0).id);
	}
}
