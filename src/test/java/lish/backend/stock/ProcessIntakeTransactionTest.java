/*
 * Follows a purchase into stock. Saving an open Purchase with PurchaseEditorTransaction yields one
 * open Intake, and ProcessIntakeTransaction books it into the root stock;
 * ProcessPartIntakeTransaction does the same for part of it. Both close the processed intake and
 * move the purchase status on. Charge articles get a Charge as stock item, serial-number articles
 * get one SerializedArticle and one StockQty per piece, and IntakingTransaction books a single
 * position after checking the article and the intake status. login() must run first, because it
 * also creates the supplier and picks the root stock that every test uses.
 */
package lish.backend.stock;

import static lish.backend.stock.StockTrxTransactionTest.assertQty;
import static lish.backend.stock.StockTrxTransactionTest.createArticle;
import static lish.backend.stock.StockTrxTransactionTest.qty;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.article.ArticleLoader;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.stock.Charge;
import lish.model.stock.SerializedArticle;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class ProcessIntakeTransactionTest {

	/**
	 * Set once in login() and used as the supplier of every purchase built by the purchase helper.
	 */
	private static Person supplier;
	/**
	 * The root stock from the settings; every purchase delivers to it, and the stock quantities
	 * are checked there.
	 */
	private static Stock.StockRef root;

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		root = Settings.get().rootStock;
		Person person = new Person();
		person.isCompany = true;
		person.isSupplier = true;
		// Eight characters of a UUID keep the supplier name distinct between runs.
		person.name = "Lieferant " + UUID.randomUUID().toString().substring(0, 8);
		person.address.names = person.name;
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		supplier = Backend.read(Person.class, Backend.insert(person));
	}

	/**
	 * Wie PurchaseEditor: eine offene Bestellung erzeugt beim Speichern eine Anlieferung.
	 */
	private static Intake purchase(Article article, BigDecimal qty) {
		Purchase purchase = new Purchase();
		purchase.init(supplier);
		purchase.status = Purchase.PurchaseStatus.open;
		// toStock is the root, so the intake later books into the stock the assertions read.
		purchase.toStock = root;
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		position.setArticle(article, qty);
		BusinessPosition.addPosition(purchase.positions, position);
		purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		assertNotNull(purchase.id);
		// The intake is looked up by its purchase; exactly one must exist, carrying the purchase
		// position.
		List<Intake> intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
		assertEquals(1, intakes.size());
		return intakes.get(0);
	}

	@Test
	public void purchaseWithChargeIsTakenIntoStock() {
		// With qtyAndCharge handling, each intake position is given a charge before processing.
		Article article = createArticle(ArticleBase.StockHandling.qtyAndCharge);
		Intake intake = purchase(article, new BigDecimal("5"));
		assertEquals(Intake.IntakeStatus.open, intake.status);
		assertEquals(1, intake.positions.size());
		assertQty("5", intake.positions.get(0).qty);
		// Before processing, the 5 ordered pieces show as the article's open purchase quantity.
		assertQty("5", Backend.execute(new ArticleLoader(article.id)).get(0).qtyPurchaseOpen);

		// wie ProcessIntakeEditor: Charge pro Position erfassen, abschliessen
		IntakePosition position = intake.positions.get(0);
		// The charge is created inline on the position's stock item. Processing stores it and ties
		// the StockQty to it, as the id comparison below shows.
		position.stockItem = new StockItem();
		position.stockItem.charge = new Charge();
		position.stockItem.charge.article = Article.ArticleRef.of(article);
		position.stockItem.charge.number = "L-42";
		// close ends this intake and, because all 5 pieces are taken in, closes the purchase as
		// well.
		intake.closingAction = Delivery.ClosingAction.close;
		Intake processed = Backend.execute(new ProcessIntakeTransaction(intake));

		assertEquals(Intake.IntakeStatus.closed, processed.status);
		assertEquals(Purchase.PurchaseStatus.closed, Backend.read(Purchase.class, intake.purchase.id).status);
		assertQty("5", qty(article));
		assertQty("5", qty(article, root));
		List<Charge> charges = Backend.find(Charge.class, By.field(Charge.$.article.id, article.id));
		assertEquals(1, charges.size());
		assertEquals("L-42", charges.get(0).number);
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id));
		// The stock quantity's stock item is the charge itself: both have the same id.
		assertEquals(charges.get(0).id, stockQtys.get(0).stockItem.id);

		List<StockQtyView> views = Backend.execute(new StockQtyViewLoader(article.id));
		assertEquals(1, views.size());
		assertEquals("L-42", views.get(0).chargeNumber);

		// eine abgeschlossene Anlieferung kann nicht nochmals verarbeitet werden
		Intake again = Backend.read(Intake.class, intake.id);
		assertThrows(RuntimeException.class, () -> Backend.execute(new ProcessIntakeTransaction(again)));
		// The rejected second run booked nothing, so the quantity is still 5.
		assertQty("5", qty(article));
	}

	/**
	 * Switches a plain quantity article to serial numbers kept in stock. The base is updated on
	 * its own and the article re-read, so the change shows through article.articleBase.
	 */
	private static Article serializedArticle() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		ArticleBase articleBase = article.articleBase;
		articleBase.serialNumberHandling = ArticleBase.SerialNumberHandling.inStock;
		Backend.update(articleBase);
		return Backend.read(Article.class, article.id);
	}

	@Test
	public void serialNumbersGetOneStockItemEach() {
		Article article = serializedArticle();
		Intake intake = purchase(article, new BigDecimal("2"));
		// One serial number per piece: two numbers for a quantity of 2.
		intake.positions.get(0).serialNumbers = new ArrayList<>(List.of("SN-1", "SN-2"));
		intake.closingAction = Delivery.ClosingAction.close;
		Backend.execute(new ProcessIntakeTransaction(intake));

		assertQty("2", qty(article));
		List<SerializedArticle> serials = Backend.find(SerializedArticle.class, By.field(SerializedArticle.$.article.id, article.id));
		assertEquals(List.of("SN-1", "SN-2"), serials.stream().map(s -> s.serialNumber).sorted().toList());
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id));
		// Each serial number gets its own StockQty of 1, whose stock item is one of the
		// SerializedArticle rows.
		assertEquals(2, stockQtys.size());
		for (StockQty stockQty : stockQtys) {
			assertQty("1", stockQty.qty);
			assertTrue(serials.stream().anyMatch(s -> s.id.equals(stockQty.stockItem.id)));
		}
		// eine Zeile pro Stück, jede Einlagerung verweist auf ihre Zeile
		List<Long> positionIds = Backend.find(IntakePosition.class, By.field(IntakePosition.$.intake.id, intake.id)).stream().map(p -> p.id).sorted().toList();
		assertEquals(2, positionIds.size());
		// Intake stock transactions store the position id in documentPosition. Once both lists are
		// sorted they must be equal, which means one transaction per split position.
		List<StockTrx> trxs = Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, article.id).and(By.field(StockTrx.$.type, StockTrxType.intake)));
		assertEquals(positionIds, trxs.stream().map(t -> t.documentPosition).sorted().toList());
	}

	@Test
	public void intakingChecksIntakeAndArticle() {
		Article article = createArticle(ArticleBase.StockHandling.qtyAndCharge);
		Article other = createArticle(ArticleBase.StockHandling.qty);
		Intake intake = purchase(article, new BigDecimal("3"));

		// IntakingTransaction books one position directly, and the wrong article (other) must be
		// rejected before anything is stored.
		IntakingTransaction intaking = new IntakingTransaction();
		intaking.intakePosition = intake.positions.get(0);
		intaking.intakeArticle = Article.ArticleRef.of(other);
		intaking.qty = new BigDecimal("3");
		intaking.toStock = root;
		assertThrows(RuntimeException.class, () -> Backend.execute(intaking), "anderer Artikel");

		// With the matching article and a charge number the booking succeeds, giving 3 pieces
		// under charge C-7.
		intaking.intakeArticle = Article.ArticleRef.of(article);
		intaking.chargeNumber = "C-7";
		Backend.execute(intaking);
		assertQty("3", qty(article));
		assertEquals("C-7", Backend.execute(new StockQtyViewLoader(article.id)).get(0).chargeNumber);

		Intake closed = Backend.read(Intake.class, intake.id);
		closed.status = Intake.IntakeStatus.closed;
		Backend.update(closed);
		// Closing the intake with a plain update is enough for IntakingTransaction to refuse; the
		// stock stays at 3.
		assertThrows(RuntimeException.class, () -> Backend.execute(intaking), "abgeschlossene Anlieferung");
		assertQty("3", qty(article));
	}

	@Test
	public void partIntakeLeavesRestOpen() {
		Article article = serializedArticle();
		Intake intake = purchase(article, new BigDecimal("5"));
		// Takes 2 of the 5 ordered pieces, with their serial numbers, and marks the intake
		// closeAsPart.
		intake.positions.get(0).qty = new BigDecimal("2");
		intake.positions.get(0).serialNumbers = new ArrayList<>(List.of("T-1", "T-2"));
		intake.closingAction = Delivery.ClosingAction.closeAsPart;
		// Returns a new, closed intake with the 2 pieces as two positions. The original intake
		// stays open with 5 − 2 = 3 pieces, and the purchase becomes partly.
		Intake part = Backend.execute(new ProcessIntakeEditor.ProcessPartIntakeTransaction(intake));

		assertNotEquals(intake.id, part.id);
		assertEquals(Intake.IntakeStatus.closed, Backend.read(Intake.class, part.id).status);
		assertEquals(2, Backend.read(Intake.class, part.id).positions.size());
		Intake rest = Backend.read(Intake.class, intake.id);
		assertEquals(Intake.IntakeStatus.open, rest.status);
		assertQty("3", rest.positions.get(0).qty);
		assertEquals(Purchase.PurchaseStatus.partly, Backend.read(Purchase.class, intake.purchase.id).status);
		assertQty("2", qty(article));
		// The open purchase quantity drops from 5 to the remaining 3.
		assertQty("3", Backend.execute(new ArticleLoader(article.id)).get(0).qtyPurchaseOpen);

		// der Rest schliesst die Bestellung
		rest.positions.get(0).serialNumbers = new ArrayList<>(List.of("T-3", "T-4", "T-5"));
		rest.closingAction = Delivery.ClosingAction.close;
		// Taking the remaining 3 with three serial numbers brings stock to 2 + 3 = 5 and closes
		// the purchase.
		Backend.execute(new ProcessIntakeTransaction(rest));
		assertQty("5", qty(article));
		assertEquals(Purchase.PurchaseStatus.closed, Backend.read(Purchase.class, intake.purchase.id).status);
	}
}
