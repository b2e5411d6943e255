/*
 * Takes sales through the editors, creators and transactions the user interface calls: offer,
 * sale, delivery, picking, invoice, payment, cancellation and return. Most tests make a customer
 * with customer(), an article with LisheaneTestSupport.article, and a sale with createSale.
 * createSale fills NewSaleMenu's model, initializes and shows the creator's object, and saves it.
 * The helpers processDelivery, pick, createInvoice and cancelInvoice repeat the steps of the
 * matching editors. Stock is checked by summing one stock's StockQty rows, and amounts with
 * compareTo. Each test uses its own names for customer and article, so records left by other tests
 * in the same repository are not mixed in.
 */
package lish.frontend.sale;

import static lish.LisheaneTestSupport.article;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.article.ArticleLoader;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.backend.stock.BeginPickingTransaction;
import lish.backend.stock.EndPickingTransaction;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PartDeliveryEditor;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.VatMethod;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.report.SaleReportPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.json.JsonFormContent;
import org.minimalj.frontend.impl.json.JsonInputComponent;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Verkauf von der Offerte bis zur bezahlten Rechnung, so wie die Editoren und Aktionen die
 * Transaktionen aufrufen.
 */
public class SaleTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * A delivery sale paid by invoice, for 3 × 10.00, is saved as open with a value of 30.00. It
	 * gets one open delivery of 3 and right away one open invoice of 30.00, which is also counted
	 * in valueInvoiced.
	 */
	@Test
	public void saleWithInvoicePaymentGetsDeliveryAndInvoice() {
		Article article = article("Artikel Verkauf", "10.00", "20");
		Sale sale = createSale(customer("Verkauf"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");

		assertEquals(Sale.SaleStatus.open, sale.status);
		assertEquals(0, new BigDecimal("30.00").compareTo(sale.value));
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		assertEquals(1, deliveries.size());
		assertEquals(Delivery.DeliveryStatus.open, deliveries.get(0).status);
		assertEquals(0, new BigDecimal("3").compareTo(deliveries.get(0).positions.get(0).qty));
		Invoice invoice = invoiceOf(sale);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(0, new BigDecimal("30.00").compareTo(invoice.value));
		assertEquals(0, new BigDecimal("30.00").compareTo(sale.valueInvoiced));
	}

	/**
	 * Takes an offer of 2 × 12.50 = 25.00 from draft to open, then turns it into a sale with
	 * Sale.fromOffer and SaleEditor. The accepted offer is linked to the sale. The new sale has
	 * one position and one delivery, and the offer's related documents list exactly this sale.
	 */
	@Test
	public void acceptedOfferBecomesSale() {
		Person customer = customer("Offerte");
		Article article = article("Artikel Offerte", "12.50", "10");
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.customer = ViewUtils.view(customer, new PersonView());
		model.positions = List.of(new NewSaleMenu.NewSalePosition(BusinessPosition.PositionArticle.of(article), new BigDecimal("2")));
		OfferEditor offerEditor = (OfferEditor) new NewOfferMenu().createEditor(model);
		Offer offer = (Offer) offerEditor.getSelectedDocument();
		offerEditor.initializeObject(offer, true);
		offer = offerEditor.save(offer);
		assertNotNull(offer.number);
		assertEquals(Offer.OfferStatus.draft, offer.status);
		assertEquals(0, new BigDecimal("25.00").compareTo(offer.value));

		// gesendet, dann bestätigt (OfferSentAction, OfferConfirmAction)
		offer.status = Offer.OfferStatus.open;
		offer = Backend.save(offer);
		Sale sale = Sale.fromOffer(offer);
		SaleEditor saleEditor = new SaleEditor();
		saleEditor.from(sale);
		saleEditor.initializeObject(sale, true);
		// nichts reserviert: verfügbar ist der Bestand
		assertEquals(0, new BigDecimal("10").compareTo(sale.positions.get(0).availableQty));
		sale.paymentType = Person.PaymentType.invoice;
		sale = saleEditor.save(sale);
		offer.status = Offer.OfferStatus.accepted;
		offer.sale = ViewUtils.view(sale, new Sale.SaleId());
		offer = Backend.save(offer);

		assertEquals(Sale.SaleStatus.open, sale.status);
		assertEquals(1, sale.positions.size());
		assertEquals(0, new BigDecimal("25.00").compareTo(sale.value));
		assertEquals(1, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).size());
		List<DocumentView> related = offer.getRelatedDocuments();
		assertEquals(1, related.size());
		assertEquals(sale.number, related.get(0).number);
	}

	/**
	 * PickingEditor on an open delivery of 4 starts with the whole open quantity selected. Closing
	 * through a new picking stock closes both the delivery and the sale. Root drops from 10 to 6,
	 * and the picking stock ends at 0, because the goods only pass through it.
	 */
	@Test
	public void deliveryIsPickedAndClosed() {
		Article article = article("Artikel Rüsten", "5.00", "10");
		Sale sale = createSale(customer("Rüsten"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "4");
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		Stock.StockRef pickingStock = stock("Rüstplatz Test", Stock.StockType.picking);

		DeliveryEditor pickingEditor = new PickingEditor();
		pickingEditor.selectionChanged(delivery);
		assertTrue(pickingEditor.isEnabled());
		Delivery edited = pickingEditor.createObject();
		edited.pickingStock = pickingStock;
		edited.closingAction = Delivery.ClosingAction.close;
		assertEquals(0, new BigDecimal("4").compareTo(edited.positions.get(0).selectedQty));
		Delivery closed = pickingEditor.save(edited);

		assertEquals(Delivery.DeliveryStatus.closed, closed.status);
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, new BigDecimal("6").compareTo(stockQty(article, Settings.get().rootStock)));
		assertEquals(0, BigDecimal.ZERO.compareTo(stockQty(article, pickingStock)));
	}

	/**
	 * DeliveryPosition.from turns a text position of the sale into a delivery position without a
	 * quantity. Such a position must pass validation even when the delivery is to be closed.
	 */
	@Test
	public void deliveryWithTextLineIsClosed() {
		// eine Textzeile des Verkaufs wird zur Lieferposition ohne Menge
		SalePosition text = new SalePosition();
		text.id = 1L;
		text.type = BusinessPosition.PositionType.text;
		text.text = "Bitte gut verpacken";
		Delivery delivery = new Delivery();
		DeliveryPosition position = DeliveryPosition.from(new Sale(), text).get(0);
		position.delivery = delivery;
		delivery.positions.add(position);
		delivery.closingAction = Delivery.ClosingAction.close;
		assertTrue(position.validate().isEmpty());
	}

	/**
	 * Splits a part delivery of 1 off a sale of 3 and picks and closes it. The sale becomes
	 * partly, and the reserved quantity drops from 3 to 2.
	 */
	@Test
	public void pickedPartDeliveryMakesSalePartly() {
		Article article = article("Artikel Teil-Rüsten", "5.00", "10");
		Sale sale = createSale(customer("Teil-Rüsten"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");
		// wie PartDeliveryEditor: Teillieferung von 1 abspalten
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		delivery.positions.get(0).selectedQty = BigDecimal.ONE;
		// postProcess prepares the edited delivery in the form the part delivery transaction
		// takes.
		Delivery part = Backend.execute(new PartDeliveryEditor.ProcessPartDeliveryTransaction(delivery.postProcess(), false, false));

		pick(part, null, Delivery.ClosingAction.close);

		assertEquals(Sale.SaleStatus.partly, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, new BigDecimal("2").compareTo(Backend.execute(new ArticleLoader(article.id)).get(0).qtyReserved));
	}

	/**
	 * Picks 1 of 3 and leaves the delivery open, then ends picking with closeDelivery. Only the
	 * picked 1 leaves: the picking stock ends at 0 and root at 10 - 1 = 9.
	 */
	@Test
	public void incompletePickingClosedBooksOutThePickedQty() {
		Article article = article("Artikel Rüsten unvollständig", "5.00", "10");
		Sale sale = createSale(customer("Rüsten unvollständig"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");
		Delivery delivery = pick(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0), "1", Delivery.ClosingAction.stayOpen);

		EndPickingTransaction endPicking = new EndPickingTransaction();
		endPicking.delivery = delivery;
		endPicking.closeDelivery = true;
		Backend.execute(endPicking);

		assertEquals(0, BigDecimal.ZERO.compareTo(stockQty(article, delivery.pickingStock)), "vom Rüstplatz geht nur die gerüstete Menge");
		assertEquals(0, new BigDecimal("9").compareTo(stockQty(article, Settings.get().rootStock)));
	}

	/**
	 * Picking 1 of 3 with closeAsPart books 1 out of root, giving 9. The original delivery stays
	 * open with 3 - 1 = 2 left.
	 */
	@Test
	public void openDeliveryIsPickedAsPart() {
		Article article = article("Artikel Rüsten Teil", "5.00", "10");
		Sale sale = createSale(customer("Rüsten Teil"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);

		pick(delivery, "1", Delivery.ClosingAction.closeAsPart);

		assertEquals(0, new BigDecimal("9").compareTo(stockQty(article, Settings.get().rootStock)));
		delivery = Backend.read(Delivery.class, delivery.id);
		assertEquals(Delivery.DeliveryStatus.open, delivery.status);
		assertEquals(0, new BigDecimal("2").compareTo(delivery.positions.get(0).qty));
	}

	/**
	 * For a draft sale the confirmation creator is enabled. Saving the confirmation keeps the
	 * single delivery and opens it.
	 */
	@Test
	public void confirmedDraftSaleKeepsItsDelivery() {
		Article article = article("Artikel Bestätigung", "3.00", "10");
		Sale draft = createSale(customer("Bestätigung"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "2", true);

		SaleConfirmationCreator confirmation = new SaleConfirmationCreator();
		confirmation.selectionChanged(draft);
		assertTrue(confirmation.isEnabled());
		confirmation.save(Backend.read(Sale.class, draft.id));

		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, draft));
		assertEquals(1, deliveries.size());
		assertEquals(Delivery.DeliveryStatus.open, deliveries.get(0).status);
	}

	/**
	 * Delivers all 4, which closes the sale, and then cancels that delivery with the default
	 * storno action. The anonymous subclass calls createObject and save, as the dialog would, with
	 * root as the stock the goods return to. The storno is cancelled, the sale is open again, and
	 * exactly one open delivery exists for the sale.
	 */
	@Test
	public void deliveryStornoWithRedoReopensSale() {
		Article article = article("Artikel Lieferstorno", "5.00", "10");
		Sale sale = createSale(customer("Lieferstorno"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "4");
		Delivery closed = processDelivery(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0), "4", Delivery.ClosingAction.close);
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);

		var stornoCreator = new DeliveryStornoCreator() {
			Delivery storno() {
				Delivery storno = createObject();
				storno.fromStock = Settings.get().rootStock;
				return save(storno);
			}
		};
		stornoCreator.selectionChanged(closed);
		assertEquals(Delivery.DeliveryStatus.cancelled, stornoCreator.storno().status);

		assertEquals(Sale.SaleStatus.open, Backend.read(Sale.class, sale.id).status);
		assertEquals(1, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).stream().filter(d -> d.status == Delivery.DeliveryStatus.open).count());
	}

	/**
	 * Cancels a part delivery of 1 out of 3 with reduceSale. The sale stays open, and its position
	 * drops from 3 to 2.
	 */
	@Test
	public void deliveryStornoReducesSale() {
		Article article = article("Artikel Storno Reduktion", "5.00", "10");
		Sale sale = createSale(customer("Storno Reduktion"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");
		Delivery part = processDelivery(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0), "1", Delivery.ClosingAction.closeAsPart);

		var stornoCreator = new DeliveryStornoCreator() {
			Delivery storno() {
				Delivery storno = createObject();
				storno.fromStock = Settings.get().rootStock;
				storno.stornoAction = Delivery.DeliveryStornoAction.reduceSale;
				return save(storno);
			}
		};
		stornoCreator.selectionChanged(part);
		stornoCreator.storno();

		sale = Backend.read(Sale.class, sale.id);
		assertEquals(Sale.SaleStatus.open, sale.status);
		assertEquals(0, new BigDecimal("2").compareTo(sale.positions.get(0).qty));
	}

	/**
	 * After 1 of 4 is delivered as a part, the reread delivery is printed as a PDF. Its text must
	 * show the article with ordered 4, open 3 and delivery 3, in that order.
	 */
	@Test
	public void deliveryNoteShowsOpenQtyAfterPartDelivery() throws IOException {
		Article article = article("Artikel Lieferschein", "5.00", "10");
		Sale sale = createSale(customer("Lieferschein"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "4");
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		processDelivery(delivery, "1", Delivery.ClosingAction.closeAsPart);

		delivery = Backend.read(Delivery.class, delivery.id);
		try (PDDocument pdf = Loader.loadPDF(LisheaneTestSupport.start().print(delivery))) {
			String text = new PDFTextStripper().getText(pdf);
			// Bestellt 4, Offen 3 (1 schon geliefert), Lieferung 3
			assertTrue(text.contains("Artikel Lieferschein 4 3 3"), text);
		}
	}

	/**
	 * The sale reserves its 3 pieces, and a part delivery of 1 lowers the reservation to 2.
	 */
	@Test
	public void partDeliveryLowersReservedQty() {
		Article article = article("Artikel Teillieferung", "5.00", "10");
		Sale sale = createSale(customer("Teillieferung"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "3");
		assertEquals(0, new BigDecimal("3").compareTo(Backend.execute(new ArticleLoader(article.id)).get(0).qtyReserved));

		processDelivery(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0), "1", Delivery.ClosingAction.closeAsPart);

		assertEquals(Sale.SaleStatus.partly, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, new BigDecimal("2").compareTo(Backend.execute(new ArticleLoader(article.id)).get(0).qtyReserved));
	}

	/**
	 * A sale without payment type gets paymentType batch in createSale and no invoice.
	 * SaleInvoiceCreator on its delivery invoices 5 × 8.00 = 40.00 and sets qtyInvoiced to 5. A
	 * payment of 15 makes the invoice partly, and a null amount pays the remaining 25. The sale
	 * then shows 40.00 both invoiced and paid.
	 */
	@Test
	public void invoiceFromDeliveryIsPaid() {
		Article article = article("Artikel Lieferrechnung", "8.00", "10");
		Sale sale = createSale(customer("Lieferrechnung"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.none, false, article, "5");
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		assertTrue(Backend.execute(new DocumentLoader(Invoice.class, sale)).isEmpty());

		SaleInvoiceCreator invoiceCreator = new SaleInvoiceCreator();
		invoiceCreator.selectionChanged(delivery);
		assertTrue(invoiceCreator.isEnabled());
		Invoice invoice = new Invoice();
		invoice.init();
		invoiceCreator.initializeObject(invoice, true);
		invoice = invoiceCreator.save(invoice);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(0, new BigDecimal("40.00").compareTo(invoice.value));
		assertEquals(0, new BigDecimal("5").compareTo(Backend.read(Sale.class, sale.id).positions.get(0).qtyInvoiced));

		Account bank = Account.get().liquide().get(0);
		Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, new BigDecimal("15.00")));
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.partly, invoice.status);
		Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, null));
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(LocalDate.now(), invoice.datePaid);
		Sale stored = Backend.read(Sale.class, sale.id);
		assertEquals(0, new BigDecimal("40.00").compareTo(stored.valueInvoiced));
		assertEquals(0, new BigDecimal("40.00").compareTo(stored.valuePaid));
	}

	/**
	 * Another customer's sale creates an active invoice for the same article first. This shows
	 * that only invoices of this sale count. The two invoices here are for 1 and for the rest.
	 * Cancelling the second still leaves the delivery invoiced, and cancelling the first too
	 * clears that. A new invoice then covers all 3 again.
	 */
	@Test
	public void invoiceStornoResetsOnlyItsSale() {
		Article article = article("Artikel Rechnungsstorno", "5.00", "10");
		createSale(customer("Rechnungsstorno aktiv"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "1");
		Sale sale = createSale(customer("Rechnungsstorno"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.none, false, article, "3");
		Invoice first = createInvoice(sale, "1");
		Invoice second = createInvoice(sale, null);

		// die erste Rechnung bleibt aktiv: die Lieferung hat ihre Aktionen
		cancelInvoice(second);
		assertTrue(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).isInvoiced());
		// keine aktive Rechnung des Verkaufs mehr, nur die des anderen Verkaufs
		cancelInvoice(first);
		assertFalse(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).isInvoiced());
		assertEquals(0, new BigDecimal("3").compareTo(createInvoice(sale, null).positions.get(0).qty));
	}

	/**
	 * The first invoice covers 1 and the second the rest. After the second is paid in full,
	 * PaymentEditor on the sale has to select the first, still open invoice.
	 */
	@Test
	public void saleIsPaidOnItsOpenInvoice() {
		Article article = article("Artikel Zahlung zweite Rechnung", "5.00", "10");
		Sale sale = createSale(customer("Zahlung zweite Rechnung"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.none, false, article, "3");
		Invoice first = createInvoice(sale, "1");
		Invoice second = createInvoice(sale, null);
		Backend.execute(new PaymentTransaction(Account.get().liquide().get(0), LocalDate.now(), null, second, null));

		// wie "Zahlung erfassen" beim Verkauf: die zweite Rechnung ist bezahlt, die Zahlung gilt der ersten
		PaymentEditor paymentEditor = new PaymentEditor();
		paymentEditor.selectionChanged(Backend.read(Sale.class, sale.id));
		assertTrue(paymentEditor.isEnabled());
		assertEquals(first.number, paymentEditor.getSelectedDocument().number);
	}

	/**
	 * Makes VAT effective from today for this test only. The finally block deletes that method and
	 * clears the cache again even if an assertion fails. Clearing and retyping the invoice date
	 * must keep the same position objects and the price of 553.00. The saved invoice has a value
	 * of 553.00 and VAT of 41.44. With another document rate of 7.7, a display price of 100.00
	 * must read back as entered.
	 */
	@Test
	public void invoiceDateTypedAgainKeepsVat() {
		// MwSt-Pflicht nur für diesen Test, damit andere Tests nicht betroffen sind
		VatMethod vatMethod = new VatMethod();
		vatMethod.vatMethodType = VatMethod.VatMethodType.effectiveReporting;
		vatMethod.from = LocalDate.now();
		Object vatMethodId = Backend.insert(vatMethod);
		Codes.invalidateCodeCache(VatMethod.class);
		try {
			Article article = article("Artikel Rechnungsdatum", "553.00", "10");
			Sale sale = createSale(customer("Rechnungsdatum"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.none, false, article, "1");
			SaleInvoiceCreator invoiceCreator = new SaleInvoiceCreator();
			invoiceCreator.selectionChanged(sale);
			Invoice invoice = new Invoice();
			invoice.init();
			invoiceCreator.initializeObject(invoice, true);
			Form<Invoice> form = invoiceCreator.createForm();
			form.setChangeListener(f -> {});
			form.setObject(invoice);

			// wie im Dialog: Datum leeren, dasselbe Datum wieder eingeben (Eingaben wie vom Browser gemeldet)
			String caption = Resources.getPropertyName(Keys.getProperty(Invoice.$.date));
			@SuppressWarnings("unchecked")
			JsonInputComponent<String> date = LisheaneTestSupport.components(form.getContent(), JsonInputComponent.class)
					.filter(c -> caption.equals(c.get(JsonFormContent.NAME))).findFirst().orElseThrow();
			String text = date.getValue();
			InvoicePosition position = invoice.positions.get(0);
			date.changedValue("");
			date.changedValue(text);
			// die Zeilen zeigen weiter die Positionen der Rechnung, nicht Kopien mit dem Satz von vorher
			assertSame(position, invoice.positions.get(0));
			assertEquals(0, new BigDecimal("553.00").compareTo(position.getDisplayPrice()));
			Invoice saved = invoiceCreator.save(invoice);
			assertEquals(0, new BigDecimal("553.00").compareTo(saved.value));
			assertEquals(0, new BigDecimal("41.44").compareTo(saved.calcValues().vat()));

			// mit einem anderen MwSt-Satz im Dokument bleibt ein eingegebener Preis inkl. MwSt wie eingegeben
			invoice.vatPercent = new BigDecimal("7.7");
			position.setDisplayPrice(new BigDecimal("100.00"));
			assertEquals(0, new BigDecimal("100.00").compareTo(position.getDisplayPrice()));
		} finally {
			Backend.delete(Backend.read(VatMethod.class, vatMethodId));
			Codes.invalidateCodeCache(VatMethod.class);
		}
	}

	/**
	 * A direct sale paid at checkout, 2 × 9.00, is closed at once with one position and a paid
	 * invoice of 18.00, and root drops from 10 to 8.
	 */
	@Test
	public void directSaleAtCheckoutIsPaidAndLeavesStock() {
		Article article = article("Artikel Direktverkauf", "9.00", "10");
		Sale sale = createSale(customer("Direkt"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout, true, article, "2");

		assertEquals(Sale.SaleStatus.closed, sale.status);
		assertEquals(1, sale.positions.size(), "ohne Seriennummern bleibt es eine Position mit Menge 2");
		Invoice invoice = invoiceOf(sale);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(0, new BigDecimal("18.00").compareTo(invoice.value));
		assertEquals(0, new BigDecimal("8").compareTo(stockQty(article, Settings.get().rootStock)));
	}

	/**
	 * After a checkout sale of 3 (root at 7), ReturnCreator on a clone returns 1 into root. The
	 * sale gains a second, articleReturned position of -1. Its value becomes 3 × 7.00 - 7.00 =
	 * 14.00, and root goes back to 8.
	 */
	@Test
	public void returnOfDirectSaleBringsGoodsBack() {
		Article article = article("Artikel Retoure", "7.00", "10");
		Sale sale = createSale(customer("Retoure"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout, true, article, "3");
		assertEquals(0, new BigDecimal("7").compareTo(stockQty(article, Settings.get().rootStock)));

		SaleEditor returnCreator = new ReturnCreator();
		returnCreator.selectionChanged(sale);
		assertTrue(returnCreator.isEnabled());
		Sale edited = CloneHelper.clone(sale);
		returnCreator.initializeObject(edited, false);
		assertEquals(0, new BigDecimal("7").compareTo(edited.positions.get(0).availableQty));
		edited.positions.get(0).qtyReturn = BigDecimal.ONE;
		edited.toStock = Settings.get().rootStock;
		Sale returned = returnCreator.save(edited);

		assertEquals(2, returned.positions.size());
		SalePosition returnPosition = returned.positions.get(1);
		assertEquals(BusinessPosition.PositionType.articleReturned, returnPosition.type);
		assertEquals(0, new BigDecimal("-1").compareTo(returnPosition.qty));
		assertEquals(0, new BigDecimal("14.00").compareTo(returned.value));
		assertEquals(0, new BigDecimal("8").compareTo(stockQty(article, Settings.get().rootStock)));
	}

	/**
	 * Cancelling an invoiced sale of 1 cancels its invoice and its open delivery as well, and sets
	 * valueInvoiced to 0.
	 */
	@Test
	public void cancelledSaleCancelsInvoiceAndOpenDelivery() {
		Article article = article("Artikel Storno", "6.00", "10");
		Sale sale = createSale(customer("Storno"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "1");
		Invoice invoice = invoiceOf(sale);

		Sale cancelled = Backend.execute(new Sale.SaleCancelAction.SaleCancelTransaction(sale));

		assertEquals(Sale.SaleStatus.cancelled, cancelled.status);
		assertEquals(Invoice.InvoiceStatus.cancelled, Backend.read(Invoice.class, invoice.id).status);
		assertEquals(Delivery.DeliveryStatus.cancelled, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).status);
		assertEquals(0, BigDecimal.ZERO.compareTo(cancelled.valueInvoiced));
	}

	/**
	 * A draft sale has a draft delivery and no invoice. Invoicing it is refused by the
	 * constructor, and cancelling or starting to pick it is refused when executed. A sale without
	 * positions is refused when the creator transaction is built. On an open invoice of 4.00, a
	 * payment of 4.01 is refused, a negative amount is refused by the constructor, and after full
	 * payment a further null payment is refused.
	 */
	@Test
	public void wrongStatusOrAmountIsRefused() {
		Article article = article("Artikel Regeln", "4.00", "10");
		Sale draft = createSale(customer("Regeln"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "1", true);
		assertEquals(Sale.SaleStatus.draft, draft.status);
		assertEquals(Delivery.DeliveryStatus.draft, Backend.find(Delivery.class, By.field(Delivery.$.sale, draft)).get(0).status);
		assertTrue(Backend.execute(new DocumentLoader(Invoice.class, draft)).isEmpty());
		// Entwurf: keine Rechnung, kein Storno, kein Rüsten
		assertThrows(IllegalArgumentException.class, () -> new SaleInvoiceCreatorTransaction(draft));
		assertThrows(IllegalStateException.class, () -> Backend.execute(new Sale.SaleCancelAction.SaleCancelTransaction(draft)));
		BeginPickingTransaction beginPicking = new BeginPickingTransaction();
		beginPicking.delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, draft)).get(0);
		beginPicking.pickingStock = stock("Rüstplatz Regeln", Stock.StockType.picking);
		assertThrows(IllegalArgumentException.class, () -> Backend.execute(beginPicking));

		// Lieferauftrag ohne Artikel
		Sale empty = new Sale();
		empty.init(customer("Leer"));
		empty.status = Sale.SaleStatus.open;
		assertThrows(IllegalArgumentException.class, () -> new SaleCreator.SaleCreatorTransaction(empty));

		// Zahlung höher als der offene Betrag, Zahlung auf bezahlte Rechnung
		Sale sale = createSale(customer("Zahlung"), NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, false, article, "1");
		Invoice invoice = invoiceOf(sale);
		Account bank = Account.get().liquide().get(0);
		assertThrows(IllegalStateException.class, () -> Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, new BigDecimal("4.01"))));
		assertThrows(IllegalArgumentException.class, () -> new PaymentTransaction(bank, LocalDate.now(), null, invoice, new BigDecimal("-1")));
		Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, null));
		assertThrows(IllegalStateException.class, () -> Backend.execute(new PaymentTransaction(bank, LocalDate.now(), null, invoice, null)));
	}

	// Hilfsmethoden

	private static Sale createSale(Person customer, NewSaleMenu.NewSaleEditModel.NewSalePaymentType paymentType, boolean direct, Article article, String qty) {
		// Same as the full overload, for a sale that is not a draft.
		return createSale(customer, paymentType, direct, article, qty, false);
	}

	/**
	 * Wie NewSaleMenu: Modell ausfüllen, Creator erstellen, Objekt initialisieren und speichern.
	 */
	private static Sale createSale(Person customer, NewSaleMenu.NewSaleEditModel.NewSalePaymentType paymentType, boolean direct, Article article, String qty, boolean draft) {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		// The direct flag chooses between a direct sale and a delivery sale; the creator's
		// behaviour follows from that type.
		model.newSaleType = direct ? Sale.SaleType.direct : Sale.SaleType.delivery;
		model.paymentType = paymentType;
		model.customer = ViewUtils.view(customer, new PersonView());
		model.positions = List.of(new NewSaleMenu.NewSalePosition(BusinessPosition.PositionArticle.of(article), new BigDecimal(qty)));
		// NewSaleMenu is expected to hand back a SaleCreator for these model settings, so the cast
		// holds.
		SaleCreator creator = (SaleCreator) new NewSaleMenu(model).createEditor(model);
		Sale sale = new Sale();
		sale.init();
		creator.initializeObject(sale, true);
		// The draft status is set after initialization, so it overrides the status the creator
		// chose.
		if (draft) {
			sale.status = Sale.SaleStatus.draft;
		}
		// Payment type none becomes batch on the sale; the sales saved this way get no invoice of
		// their own.
		if (paymentType == NewSaleMenu.NewSaleEditModel.NewSalePaymentType.none) {
			sale.paymentType = Person.PaymentType.batch;
		}
		// wie SaleCreator das Formular zeigt
		LisheaneTestSupport.startFrontend();
		SaleForm form = new SaleForm(true, sale.saleType, sale.status, null, () -> {});
		form.setChangeListener(f -> {});
		form.setObject(sale);
		// wie das Formular beim Erfassen der Menge
		sale.positions.forEach(SalePosition::updateQtyAvailable);
		return creator.save(sale);
	}

	/**
	 * Wie ProcessDeliveryEditor: Menge wählen, abschliessen (ganz oder als Teillieferung).
	 */
	private static Delivery processDelivery(Delivery delivery, String qty, Delivery.ClosingAction closingAction) {
		// selectionChanged binds the editor to the delivery, and createObject returns the copy the
		// dialog would edit. Only the first position's quantity is set. close finishes the
		// delivery; closeAsPart delivers that quantity and leaves the rest open.
		DeliveryEditor processEditor = new ProcessDeliveryEditor();
		processEditor.selectionChanged(delivery);
		Delivery edited = processEditor.createObject();
		edited.positions.get(0).selectedQty = new BigDecimal(qty);
		edited.closingAction = closingAction;
		return processEditor.save(edited);
	}

	/**
	 * Wie PickingEditor: Rüstplatz wählen, Menge (ohne Angabe alles Offene) rüsten und abschliessen.
	 */
	private static Delivery pick(Delivery delivery, String qty, Delivery.ClosingAction closingAction) {
		// Each call creates a new picking stock named after the delivery number. With qty null,
		// the selected quantity stays as the editor set it, which deliveryIsPickedAndClosed shows
		// is the whole open quantity.
		DeliveryEditor pickingEditor = new PickingEditor();
		pickingEditor.selectionChanged(delivery);
		Delivery edited = pickingEditor.createObject();
		edited.pickingStock = stock("Rüstplatz " + delivery.number, Stock.StockType.picking);
		if (qty != null) {
			edited.positions.get(0).selectedQty = new BigDecimal(qty);
		}
		edited.closingAction = closingAction;
		return pickingEditor.save(edited);
	}

	/**
	 * Wie "Rechnung erstellen" beim Verkauf, mit der Menge der ersten Position falls angegeben.
	 */
	private static Invoice createInvoice(Sale sale, String qty) {
		// The sale is reread so the creator sees the invoices created before. With qty null, the
		// first position keeps the quantity the creator proposes, which after earlier invoices is
		// the rest.
		SaleInvoiceCreator invoiceCreator = new SaleInvoiceCreator();
		invoiceCreator.selectionChanged(Backend.read(Sale.class, sale.id));
		Invoice invoice = new Invoice();
		invoice.init();
		invoiceCreator.initializeObject(invoice, true);
		if (qty != null) {
			invoice.positions.get(0).qty = new BigDecimal(qty);
		}
		return invoiceCreator.save(invoice);
	}

	/**
	 * Wie "Stornieren" bei der Rechnung.
	 */
	private static void cancelInvoice(Invoice invoice) {
		// Asserts that cancelling is offered for this invoice, then saves a freshly read copy, as
		// the creator's dialog would.
		InvoiceCancellationCreator cancellationCreator = new InvoiceCancellationCreator();
		cancellationCreator.selectionChanged(invoice);
		assertTrue(cancellationCreator.isEnabled());
		cancellationCreator.save(Backend.read(Invoice.class, invoice.id));
	}

	/**
	 * Expects exactly one invoice for the sale and returns it read in full.
	 */
	private static Invoice invoiceOf(Sale sale) {
		List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
		assertEquals(1, invoices.size());
		return Backend.read(Invoice.class, invoices.get(0).id);
	}

	/**
	 * Loads all StockQty rows of the article and keeps those of the given stock. Their quantities
	 * are summed, and the result is zero when there is no row.
	 */
	private static BigDecimal stockQty(Article article, Stock.StockRef stock) {
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id)).stream().filter(sq -> sq.stock.id.equals(stock.id)).map(sq -> sq.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * A nanoTime suffix makes each picking stock name distinct. Each new stock is placed below the
	 * root stock, with root as both parent and stock.
	 */
	private static Stock.StockRef stock(String name, Stock.StockType type) {
		Stock stock = new Stock();
		stock.name = name + " " + System.nanoTime();
		stock.type = type;
		stock.parent = Settings.get().rootStock;
		stock.stock = Settings.get().rootStock;
		return Backend.read(Stock.StockRef.class, Backend.insert(stock));
	}

	/**
	 * Inserts a customer with a fixed address in CH, payment by invoice and a number from
	 * NextNumberTransaction, and returns it reread so its id is set.
	 */
	private static Person customer(String name) {
		Person person = new Person();
		person.isCustomer = true;
		person.firstName = "Anna";
		person.name = name;
		person.address.setNames("Anna", name);
		person.address.street = "Bahnhofstrasse 5";
		person.address.zip = "8001";
		person.address.city = "Zürich";
		person.address.country = "CH";
		person.email = "anna@example.ch";
		person.paymentType = Person.PaymentType.invoice;
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		return Backend.read(Person.class, Backend.insert(person));
	}

	/**
	 * An item with value 463.70 and reference 0 is rendered in the report's column 3 (value) and
	 * column 7 (difference). The two texts must match, so the difference is shown with the same
	 * two-decimal format as the value.
	 */
	@Test
	public void saleReportShowsTheDiffWithTwoDecimals() {
		// Verkaufsstatistik: die Spalte Differenz wird wie die Spalte Umsatz dargestellt
		SaleReportPage.SaleReportItem item = new SaleReportPage.SaleReportItem();
		item.value = new BigDecimal("463.70");
		item.valueReference = BigDecimal.ZERO;
		Object[] columns = new SaleReportPage() {
			Object[] columns() { return getColumns(); }
		}.columns();
		assertEquals(Rendering.toString(item.value, Keys.getProperty(columns[3])), Rendering.toString(item.getDiff(), Keys.getProperty(columns[7])));
	}
}
