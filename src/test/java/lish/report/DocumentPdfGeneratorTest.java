/*
 * Prints a sale and its invoice to PDF and reads the text back with PDFBox to check content and
 * page count. serviceSale creates a customer and an open service sale paid by invoice through
 * SaleCreatorTransaction, and invoiceView finds the single invoice belonging to that sale. The
 * open invoice prints on two pages, the second with the payment part. After a payment is booked,
 * the invoice prints on one page. bankAccount runs first so that the sale's account selection can
 * find a bank account.
 */
package lish.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import lish.Lisheane;
import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.sale.SaleCreator;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import java.time.LocalDate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

/**
 * Druck eines Dokuments (Lisheane.print / DocumentPdfGenerator) und QR-Rechnung.
 */
public class DocumentPdfGeneratorTest {

	@Test
	public void openInvoiceIsPrintedWithQrBillPaidInvoiceWithout() throws IOException {
		// The started application provides print; the login comes before any backend access.
		Lisheane application = LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Account bank = bankAccount();
		Sale sale = serviceSale(bank);
		Invoice invoice = Backend.read(Invoice.class, invoiceView(sale).id);
		// The invoice takes over the bank account that serviceSale selected on the sale.
		assertEquals(bank.id, invoice.account.id);

		String saleText = text(application.print(sale), 1);
		assertTrue(saleText.contains(sale.number), saleText);
		assertTrue(saleText.contains("Beratung Druck"), saleText);
		// ohne MwSt und mit Preisen exkl. MwSt steht der Betrag in der Total-Zeile
		sale.pricesInclVat = false;
		// pricesInclVat is changed only on the sale object in memory, which is printed again
		// without being saved.
		String exclVatText = text(application.print(sale), 1);
		// The test expects the currency code and the amount separated by single spaces on one
		// line, e.g. "Total " + currency + " 123.45".
		assertTrue(exclVatText.contains("Total " + sale.currency + " 123.45"), exclVatText);

		// offene Rechnung: Rechnung und Seite mit Zahlteil
		String invoiceText = text(application.print(invoice), 2);
		assertTrue(invoiceText.contains(invoice.number), invoiceText);
		assertTrue(invoiceText.contains("Zahlteil"), invoiceText);
		assertTrue(invoiceText.contains("123.45"), invoiceText);

		// bezahlte Rechnung: kein Zahlteil
		Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, null));
		// The invoice is read again so that its status shows what the payment transaction stored.
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		// A paid invoice must print on exactly one page; text() fails on any other count.
		assertFalse(text(application.print(invoice), 1).contains("Zahlteil"));
	}

	private static String text(byte[] pdf, int expectedPages) throws IOException {
		// The first four bytes must form the PDF header before PDFBox parses the document. The
		// page count is asserted before the text of all pages is returned as one string.
		assertEquals("%PDF", new String(pdf, 0, 4));
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals(expectedPages, document.getNumberOfPages());
			return new PDFTextStripper().getText(document);
		}
	}

	private static Account bankAccount() {
		// Reuses the first existing bank account if there is one.
		List<Account> bankAccounts = Account.get().bankAccounts();
		if (!bankAccounts.isEmpty()) {
			return bankAccounts.get(0);
		}
		// Otherwise it attaches bank details to the last liquid account by giving a BankAccount
		// the same id, then returns that account.
		Account account = Account.get().liquide().get(Account.get().liquide().size() - 1);
		BankAccount bankAccount = new BankAccount();
		bankAccount.id = account.id;
		bankAccount.iban = "CH93 0076 2011 6238 5295 7";
		bankAccount.bank = "Testbank";
		Backend.insert(bankAccount);
		return account;
	}

	private static Sale serviceSale(Account bank) {
		Person person = new Person();
		person.isCustomer = true;
		person.firstName = "Beat";
		person.name = "Druckkunde";
		person.address.setNames("Beat", "Druckkunde");
		person.address.street = "Marktgasse 17";
		person.address.zip = "3011";
		person.address.city = "Bern";
		person.address.country = "CH";
		// The person number is drawn before the insert. insert returns the new id, and reading it
		// back gives the stored person.
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person = Backend.read(Person.class, Backend.insert(person));

		Sale sale = new Sale();
		sale.init(person);
		sale.saleType = Sale.SaleType.service;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = Person.PaymentType.invoice;
		sale.address = person.address.toLine();
		sale.account = Sale.getAccountSelection(sale.paymentType);
		// For payment by invoice, getAccountSelection must choose the account that bankAccount
		// provided.
		assertEquals(bank.id, sale.account.selectedValue.id);
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.type = BusinessPosition.PositionType.article;
		position.text = "Beratung Druck";
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal("123.45");
		BusinessPosition.addPosition(sale.positions, position);
		// Returns the sale as stored by the transaction; its number is later searched for in the
		// printed text.
		return Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
	}

	private static DocumentView invoiceView(Sale sale) {
		// Loads the invoices created for this sale; exactly one must exist.
		List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
		assertEquals(1, invoices.size());
		return invoices.get(0);
	}
}
