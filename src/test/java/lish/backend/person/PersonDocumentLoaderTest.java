/*
 * Checks the two person loaders against a running backend. A customer is inserted, and a sale is
 * created the way the new-sale menu creates one. PersonAdditionalDataLoader must then report the
 * order sum and the open-invoice sum, and PersonDocumentLoader must list both the sale and an
 * invoice.
 */
package lish.backend.person;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;

public class PersonDocumentLoaderTest {

	/**
	 * Runs once for the class, start before loginDev, because every step of the test goes through
	 * Backend.
	 */
	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * Erstellt einen Auftrag wie das Menü 'Neuer Auftrag' (mit Rechnung).
	 */
	private static class TestSaleCreator extends SaleCreator {
		public TestSaleCreator(NewSaleMenu.NewSaleEditModel model) {
			super(model);
		}

		/**
		 * Builds the sale without any UI: init prepares it, initializeObject fills it from the
		 * edit model passed to the constructor, and the entity returned by save is handed back, so
		 * the test sees the stored number and status.
		 */
		public Sale create() {
			Sale sale = new Sale();
			sale.init();
			initializeObject(sale, true);
			return save(sale);
		}
	}

	@Test
	public void customerShowsOrdersOpenInvoicesAndDocuments() {
		Person customer = new Person();
		customer.isCustomer = true;
		// The random UUID keeps the customer name unique, so runs against the same database never
		// hit a customer from an earlier run.
		customer.name = "Kunde " + UUID.randomUUID();
		customer.address.names = customer.name;
		customer.address.country = "CH";
		customer.email = "kunde@example.ch";
		// The number is drawn from the person numbering before the insert, and the re-read returns
		// the stored entity with its id.
		customer.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		customer = Backend.read(Person.class, Backend.insert(customer));

		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.customer = ViewUtils.view(customer, new PersonView());
		// One position of 2 pieces of an article priced 25.00, so the expected order total is 2 ×
		// 25.00 = 50.00.
		model.positions = List.of(new NewSaleMenu.NewSalePosition(BusinessPosition.PositionArticle.of(LisheaneTestSupport.article("Artikel Personenbelege", "25.00", "10")), new BigDecimal("2")));
		Sale sale = new TestSaleCreator(model).create();
		assertEquals(Sale.SaleStatus.open, sale.status);

		PersonAdditionalDataLoader.PersonAdditionalData data = Backend.execute(new PersonAdditionalDataLoader(customer));
		// compareTo ignores the scale, so 50.00 also matches a stored 50.0. The open-invoice sum
		// is 50.00 too, because creating the sale also produced an invoice for the full amount
		// that is still open.
		assertEquals(0, new BigDecimal("50.00").compareTo(data.sumOrders), "Summe Aufträge " + data.sumOrders);
		assertEquals(0, new BigDecimal("50.00").compareTo(data.sumOpenInvoices), "offene Rechnungen " + data.sumOpenInvoices);

		List<DocumentView> documents = Backend.execute(new PersonDocumentLoader(customer));
		// The sale is matched by type and number; the invoice is matched by type only, because its
		// number is not known here.
		assertTrue(documents.stream().anyMatch(d -> d.documentType == DocumentView.DocumentType.valueOf(Sale.class) && sale.number.equals(d.number)), "Auftrag fehlt: " + documents);
		assertTrue(documents.stream().anyMatch(d -> d.documentType == DocumentView.DocumentType.valueOf(Invoice.class)), "Rechnung fehlt: " + documents);
	}
}
