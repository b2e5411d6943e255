/*
 * Tests that mailing an open invoice sends one message with a PDF attachment to a local GreenMail
 * server, stores the edited address on the invoice and records an Email document for it; a paid
 * invoice disables the creator. The server is started, with login, before all tests and stopped
 * after them. The helper creates a customer with a default email and an open service sale and
 * reads that sale's single invoice.
 */
package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.document.EmailLoader;
import lish.model.common.Numbering;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.util.CloneHelper;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Versand einer Rechnung per Mail (InvoiceMailCreator / MailUtil) an einen lokalen SMTP Server.
 */
public class InvoiceMailCreatorTest {

	/**
	 * Shared by setup, test and teardown.
	 */
	private static GreenMail greenMail;

	@BeforeAll
	public static void startMailServer() {
		greenMail = LisheaneTestSupport.startMailServer();
		LisheaneTestSupport.loginDev();
	}

	@AfterAll
	public static void stopMailServer() {
		greenMail.stop();
	}

	@Test
	public void openInvoiceIsMailedWithPdf() throws Exception {
		Invoice invoice = invoice();
		InvoiceMailCreator creator = new InvoiceMailCreator();
		creator.selectionChanged(invoice);
		assertTrue(creator.isEnabled());
		// The address is changed on a clone, so the stored invoice read later must show it through
		// saving alone.
		Invoice edited = CloneHelper.clone(invoice);
		edited.email = "kunde.mail@example.ch";
		creator.save(edited);

		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		// The regex removes any display name and angle brackets, leaving the bare address.
		assertEquals("kunde.mail@example.ch", messages[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
		// The subject must end with a space and the invoice number; the subject is shown on
		// failure.
		assertTrue(messages[0].getSubject().endsWith(" " + invoice.number), messages[0].getSubject());
		Multipart multipart = (Multipart) messages[0].getContent();
		// Two parts: the message body, then the PDF at index 1.
		assertEquals(2, multipart.getCount());
		assertTrue(multipart.getBodyPart(1).isMimeType("application/pdf"));
		assertTrue(multipart.getBodyPart(1).getFileName().endsWith("_" + invoice.number + ".pdf"));

		// geänderte Adresse gespeichert, Mail beim Dokument vermerkt
		Invoice stored = Backend.read(Invoice.class, invoice.id);
		assertEquals("kunde.mail@example.ch", stored.email);
		// EmailLoader lists the email documents attached to the invoice.
		List<DocumentView> emails = Backend.execute(new EmailLoader(stored));
		assertEquals(1, emails.size());
		assertEquals(DocumentView.DocumentType.Email, emails.get(0).documentType);

		// nur offene Rechnungen können versendet werden
		stored.status = Invoice.InvoiceStatus.paid;
		// The paid status is set only on the loaded object, and a fresh creator is asked.
		creator = new InvoiceMailCreator();
		creator.selectionChanged(stored);
		assertFalse(creator.isEnabled());
	}

	private static Invoice invoice() {
		Person person = new Person();
		person.isCustomer = true;
		person.name = "Mailkunde";
		person.address.names = "Mailkunde AG";
		person.address.street = "Werkstrasse 3";
		person.address.zip = "6003";
		person.address.city = "Luzern";
		person.address.country = "CH";
		// This is the customer's default address, which the test replaces before sending.
		person.email = "info@mailkunde.ch";
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person = Backend.read(Person.class, Backend.insert(person));

		Sale sale = LisheaneTestSupport.openServiceSale(person, "Beratung Mail", "80.00");
		List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
		// Exactly one invoice is expected for the sale.
		assertEquals(1, invoices.size());
		return Backend.read(Invoice.class, invoices.get(0).id);
	}
}
