/*
 * Runs stock bookings against a started backend and reads the results back. Each test creates its
 * own article, books quantities either directly through StockTrxTransaction or through documents
 * that create such bookings, and then checks the article's stored total and the StockQty rows of
 * single stocks. All tests share two stocks set up once in login(): the root stock from the
 * settings and a new place under it. So login() has to run before any test. The helpers book, qty
 * and assertQty keep the tests short, and assertQty compares with compareTo so that 4 and 4.00
 * count as equal.
 */
package lish.backend.stock;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.document.DocumentEditor;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.article.Article;
import lish.backend.article.ArticleLoader;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleUnit;
import lish.model.document.BusinessPosition;
import lish.model.stock.Charge;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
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
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;

public class StockTrxTransactionTest {

	/**
	 * Both are set once in login() and are read by every test: root is the root stock from the
	 * settings, and place is a newly inserted stock of type place whose parent and stock are both
	 * root.
	 */
	private static Stock.StockRef root, place;

	@BeforeAll
	public static void login() {
		// Starts the backend and logs in before Settings.get() is read or any record is inserted.
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		root = Settings.get().rootStock;
		Stock stock = new Stock();
		// The first eight characters of a random UUID make the shelf name differ from run to run.
		stock.name = "Regal " + UUID.randomUUID().toString().substring(0, 8);
		stock.type = Stock.StockType.place;
		stock.parent = root;
		stock.stock = root;
		// Reading the inserted stock back as a StockRef gives the reference type that the
		// transactions and StockQty queries take.
		place = Backend.read(Stock.StockRef.class, Backend.insert(stock));
	}

	/**
	 * Inserts an ArticleBase with the piece unit, the default VAT from the settings and the
	 * requested stock handling, then inserts an Article that refers to it. The reloaded article is
	 * returned, so its id is set. The random number suffix keeps articles from different runs
	 * apart.
	 */
	static Article createArticle(ArticleBase.StockHandling stockHandling) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		// The accounts come from the base's type, which keeps the value a new ArticleBase starts
		// with.
		articleBase.accountRevenue = articleBase.type.getRevenueAccount();
		articleBase.accountExpense = articleBase.type.getExpenseAccount();
		articleBase.stockHandling = stockHandling;
		Article article = new Article();
		article.number = "S-" + UUID.randomUUID().toString().substring(0, 8);
		article.name = "Schraube";
		article.articleBase = Backend.read(ArticleBase.class, Backend.insert(articleBase));
		return Backend.read(Article.class, Backend.insert(article));
	}

	/**
	 * Fills only the side whose stock is not null, and uses the same article on both sides. For
	 * example, book(production, a, null, null, 10, root) sets only toArticle, toQty and toStock,
	 * which gives a pure receipt; a null toStock gives a pure issue. Returns the StockTrx that the
	 * backend executed.
	 */
	private static StockTrx book(StockTrxType type, Article article, BigDecimal fromQty, Stock.StockRef fromStock, BigDecimal toQty, Stock.StockRef toStock) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = type;
		if (fromStock != null) {
			trx.fromArticle = Article.ArticleRef.of(article);
			trx.fromQty = fromQty;
			trx.fromStock = fromStock;
		}
		if (toStock != null) {
			trx.toArticle = Article.ArticleRef.of(article);
			trx.toQty = toQty;
			trx.toStock = toStock;
		}
		return Backend.execute(trx);
	}

	/**
	 * Rereads the article, so this is the stored total over all stocks, not the value held in the
	 * test's copy.
	 */
	static BigDecimal qty(Article article) {
		return Backend.read(Article.class, article.id).qty;
	}

	/**
	 * One stock can hold several StockQty rows of an article, so all matching rows are summed. If
	 * there is no row, the result is zero.
	 */
	static BigDecimal qty(Article article, Stock.StockRef stock) {
		List<StockQty> list = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).and(By.field(StockQty.$.stock.id, stock.id)));
		return list.isEmpty() ? BigDecimal.ZERO : list.stream().map(s -> s.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * compareTo ignores scale, so "4" matches 4.00. The message shows both values when they
	 * differ.
	 */
	static void assertQty(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), "erwartet " + expected + ", ist " + actual);
	}

	/**
	 * Steps one article through the booking types. Production of 10 gives 10. Consumption of 3
	 * gives 7. An inventory that counts 4 against the known 7 sets root to 4. An inventory of 2 on
	 * the empty place adds to give 6. A further consumption of 1 gives 5, because the earlier
	 * inventory is not applied again. Counting 0 on the place then removes its row. At the end the
	 * views, by article id and by filter, show the single root row of 3.
	 */
	@Test
	public void productionConsumptionAndInventoryChangeStock() {
		Article article = createArticle(ArticleBase.StockHandling.qty);

		// ProductionEditor: nur Zugang
		book(StockTrxType.production, article, null, null, new BigDecimal("10"), root);
		assertQty("10", qty(article));
		assertQty("10", qty(article, root));

		// ConsumationEditor: nur Abgang
		book(StockTrxType.consumation, article, new BigDecimal("3"), root, null, null);
		assertQty("7", qty(article));
		assertQty("7", qty(article, root));

		// InventoryEditor: gezählte Menge ersetzt den bisherigen Bestand
		book(StockTrxType.inventory, article, new BigDecimal("7"), root, new BigDecimal("4"), root);
		assertQty("4", qty(article, root));
		assertQty("4", qty(article));

		// Inventur auf einem neuen Platz kommt zum Bestand dazu
		book(StockTrxType.inventory, article, BigDecimal.ZERO, place, new BigDecimal("2"), place);
		assertQty("2", qty(article, place));
		assertQty("6", qty(article));
		// PartDeliveryEditor: im Lager verfügbar ist auch, was auf seinen Plätzen liegt
		assertQty("6", Backend.execute(new DocumentEditor.StockAvailableTransaction(BusinessPosition.PositionArticle.of(article), root, false)));

		// Nach der Inventur zählen nur noch neue Bewegungen
		book(StockTrxType.consumation, article, BigDecimal.ONE, root, null, null);
		// Only root changes: 4 - 1 = 3, and the total goes from 6 to 5.
		assertQty("3", qty(article, root));
		assertQty("5", qty(article));

		// Bestand 0 hinterlässt keine Zeile
		book(StockTrxType.inventory, article, new BigDecimal("2"), place, BigDecimal.ZERO, place);
		// The StockQty row is expected to be gone, not left with qty 0.
		assertTrue(Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).and(By.field(StockQty.$.stock.id, place.id))).isEmpty());

		// StockQtyTablePage / ArticlePage: Bestände pro Lagerplatz
		List<StockQtyView> views = Backend.execute(new StockQtyViewLoader(article.id));
		// The place no longer has stock, so only the root row with 3 is left.
		assertEquals(1, views.size());
		assertQty("3", views.get(0).qty);
		assertEquals(root.id, views.get(0).stockPlaceId);
		StockQtyTablePage.StockQtyFilter filter = new StockQtyTablePage.StockQtyFilter();
		filter.article = article.number;
		views = Backend.execute(new StockQtyViewLoader(filter));
		assertEquals(1, views.size());
		assertQty("3", views.get(0).qty);
		// Each filter step narrows further, first by article number, then by the root stock, then
		// with charges shown, and each still gives that one row.
		filter.stock = root;
		assertEquals(1, Backend.execute(new StockQtyViewLoader(filter)).size(), "Bestand direkt im Lager");
		filter.charges = true;
		assertEquals(1, Backend.execute(new StockQtyViewLoader(filter)).size());
	}

	/**
	 * A box article holds 6 pieces of the article as a package part. Producing 2 boxes gives a
	 * qtySum of 12 for the piece article, so ArticleLoader counts the package contents. Unpacking
	 * 1 box onto the place leaves 1 box in root and 6 loose pieces on the place, and qtySum stays
	 * 1 × 6 + 6 = 12. The article's view lists two rows, its own and the box's.
	 */
	@Test
	public void repackingUnpacksPackage() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		Article box = createArticle(ArticleBase.StockHandling.qty);
		ArticlePart part = new ArticlePart();
		part.part = Article.ArticleRef.of(article);
		part.qty = new BigDecimal("6");
		part.isPackage = true;
		box.parts.add(part);
		// The part list has to be stored before the box is produced, or the package relation would
		// not be known when the box is booked.
		Backend.update(box);
		book(StockTrxType.production, box, null, null, new BigDecimal("2"), root);
		assertQty("12", Backend.execute(new ArticleLoader(article.id)).get(0).qtySum);

		// ExtractPackageEditor: 1 VE auspacken ergibt 6 Stück auf dem Platz
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.repacking;
		trx.fromArticle = Article.ArticleRef.of(box);
		trx.fromQty = BigDecimal.ONE;
		trx.fromStock = root;
		// The target article is the box's part, so the unpacked pieces belong to that article.
		trx.toArticle = part.part;
		trx.toQty = new BigDecimal("6");
		trx.toStock = place;
		Backend.execute(trx);
		assertQty("1", qty(box, root));
		assertQty("6", qty(article, place));
		assertQty("6", qty(article));
		assertQty("12", Backend.execute(new ArticleLoader(article.id)).get(0).qtySum);
		// ArticlePage: Bestände des Artikels inklusive seiner VE
		assertEquals(2, Backend.execute(new StockQtyViewLoader(article.id)).size());
	}

	/**
	 * Saving the relocation while it is open books nothing. Only saving it as closed moves 4 from
	 * root to the place, and the total stays at 10. The test expects exactly one relocation
	 * StockTrx, linked through documentPosition to the relocation position's id. The relocation
	 * page and the link from the stock movements list to that page must also work.
	 */
	@Test
	public void closedRelocationMovesStock() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		book(StockTrxType.production, article, null, null, new BigDecimal("10"), root);

		Relocation relocation = new Relocation();
		relocation.init();
		relocation.fromStock = root;
		relocation.toStock = place;
		RelocationPosition position = new RelocationPosition();
		position.article = BusinessPosition.PositionArticle.of(article);
		position.fromStock = root;
		position.toStock = place;
		position.qty = new BigDecimal("4");
		relocation.positions.add(position);
		// A complete position with article, two different stocks and a quantity gives no
		// validation messages.
		assertTrue(position.validate().isEmpty());

		// offen gespeichert: noch keine Bewegung
		relocation = Backend.execute(new SaveRelocationTransaction(relocation));
		assertNotNull(relocation.id);
		assertQty("10", qty(article, root));

		relocation.status = Relocation.RelocationStatus.closed;
		relocation = Backend.execute(new SaveRelocationTransaction(relocation));
		assertQty("6", qty(article, root));
		assertQty("4", qty(article, place));
		assertQty("10", qty(article));

		List<StockTrx> trxs = Backend.find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.relocation).and(By.field(StockTrx.$.fromArticle.id, article.id)));
		assertEquals(1, trxs.size());
		assertEquals(relocation.positions.get(0).id, trxs.get(0).documentPosition);

		// die Seite der Umlagerung lässt sich aufbauen, und in den Lagerbewegungen führt ein Link zu ihr
		if (!Frontend.isAvailable()) Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		assertNotNull(Backend.read(Relocation.class, relocation.id).createPage(List.of()).getContent());
		@SuppressWarnings("unchecked")
		Column<StockTrx, StockTrxType> typeColumn = (Column<StockTrx, StockTrxType>) new StockQtyTablePage.StockStockTrxPage() {
			Object[] columns() { return getColumns(); }
		}.columns()[1];
		assertTrue(typeColumn.isLink(trxs.get(0), StockTrxType.relocation));

		List<StockQtyView> views = Backend.execute(new StockQtyViewLoader(article.id));
		assertEquals(2, views.size());

		// Positionen auf denselben Platz oder ohne Menge werden abgewiesen
		RelocationPosition same = new RelocationPosition();
		// The same stock on both sides and no quantity are expected to give two messages.
		same.fromStock = same.toStock = place;
		assertEquals(2, same.validate().size());
	}

	/**
	 * Each invalid booking has to throw: unequal quantities in a relocation, a consumption without
	 * a stock (with a null fromStock, book sets nothing on the from side), a production with an
	 * issue side, and a relocation into another article. The final queries prove that none of the
	 * failed attempts left a StockTrx or a StockQty for the article.
	 */
	@Test
	public void invalidStockTrxIsRefusedAndWritesNothing() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		// Umlagerung mit ungleichen Mengen
		assertThrows(RuntimeException.class, () -> book(StockTrxType.relocation, article, new BigDecimal("2"), root, new BigDecimal("3"), place));
		// Verbrauch ohne Lager
		assertThrows(RuntimeException.class, () -> book(StockTrxType.consumation, article, new BigDecimal("2"), null, null, null));
		// Produktion mit Abgang
		assertThrows(RuntimeException.class, () -> book(StockTrxType.production, article, BigDecimal.ONE, root, BigDecimal.ONE, root));
		// Umlagerung in einen anderen Artikel
		Article other = createArticle(ArticleBase.StockHandling.qty);
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.relocation;
		trx.fromArticle = Article.ArticleRef.of(article);
		trx.toArticle = Article.ArticleRef.of(other);
		trx.fromQty = trx.toQty = BigDecimal.ONE;
		trx.fromStock = root;
		trx.toStock = place;
		assertThrows(RuntimeException.class, () -> Backend.execute(trx));

		assertTrue(Backend.find(StockTrx.class, By.field(StockTrx.$.fromArticle.id, article.id).or(By.field(StockTrx.$.toArticle.id, article.id))).isEmpty());
		assertTrue(Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id)).isEmpty());
	}

	/**
	 * Creates a customer and an open project-type Sale, then books a consumption of 4 with
	 * trx.project set. Stock drops from 10 to 6. The project gains exactly one position for the
	 * article, with qty and qtyDone both 4, and the StockTrx points to that position through
	 * documentPosition.
	 */
	@Test
	public void consumptionOnProjectAddsSalePosition() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		book(StockTrxType.production, article, null, null, new BigDecimal("10"), root);
		Person customer = new Person();
		customer.name = "Bauherr " + UUID.randomUUID().toString().substring(0, 8);
		customer.address.names = customer.name;
		customer.isCustomer = true;
		// Customers get their number from NextNumberTransaction before they are inserted.
		customer.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		customer = Backend.read(Person.class, Backend.insert(customer));
		Sale project = new Sale();
		project.init(customer);
		project.saleType = Sale.SaleType.project;
		project.status = Sale.SaleStatus.open;
		project.paymentType = Person.PaymentType.invoice;
		project = Backend.execute(new SaveDocumentTransaction<>(project));

		// ConsumationEditor mit Projekt: der Verbrauch wird als erledigte Position im Projekt erfasst
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.consumation;
		trx.fromArticle = Article.ArticleRef.of(article);
		trx.fromQty = new BigDecimal("4");
		trx.fromStock = root;
		trx.project = project;
		StockTrx stockTrx = Backend.execute(trx);

		assertQty("6", qty(article));
		Sale saved = Backend.read(Sale.class, project.id);
		assertEquals(1, saved.positions.size());
		SalePosition position = saved.positions.get(0);
		assertEquals(article.id, position.article.id);
		assertQty("4", position.qty);
		assertQty("4", position.qtyDone);
		assertEquals(position.id, stockTrx.documentPosition);
	}

	/**
	 * Production with a new StockItem. First, a charge-handled article gets 3 under charge P-1,
	 * and its single view row shows that charge number. The same trx object is then reused, so the
	 * type and the root stock stay the same, with a new article, qty 1 and a SerializedArticle.
	 * The test expects exactly one serialized article to be stored, and the StockQty row's
	 * stockItem to carry that serialized article's id.
	 */
	@Test
	public void productionWithChargeAndSerialNumber() {
		// ProductionEditor: Charge und Seriennummer werden als neues StockItem erfasst
		Article article = createArticle(ArticleBase.StockHandling.qtyAndCharge);
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.production;
		trx.toArticle = Article.ArticleRef.of(article);
		trx.toQty = new BigDecimal("3");
		trx.toStock = root;
		trx.stockItem = new StockItem();
		trx.stockItem.charge = new Charge();
		trx.stockItem.charge.article = trx.toArticle;
		trx.stockItem.charge.number = "P-1";
		Backend.execute(trx);
		assertQty("3", qty(article));
		List<StockQtyView> views = Backend.execute(new StockQtyViewLoader(article.id));
		assertEquals(1, views.size());
		assertEquals("P-1", views.get(0).chargeNumber);

		Article serialized = createArticle(ArticleBase.StockHandling.qty);
		trx.toArticle = Article.ArticleRef.of(serialized);
		trx.toQty = BigDecimal.ONE;
		// A fresh StockItem is needed here; keeping the charge item from the first booking would
		// mix the two cases.
		trx.stockItem = new StockItem();
		trx.stockItem.serializedArticle = new SerializedArticle();
		trx.stockItem.serializedArticle.article = trx.toArticle;
		trx.stockItem.serializedArticle.serialNumber = "SN-77";
		Backend.execute(trx);
		List<SerializedArticle> serials = Backend.find(SerializedArticle.class, By.field(SerializedArticle.$.article.id, serialized.id));
		assertEquals(1, serials.size());
		assertEquals(serials.get(0).id, Backend.find(StockQty.class, By.field(StockQty.$.article.id, serialized.id)).get(0).stockItem.id);
	}

	/**
	 * getStock of a stock returns the stock itself, and of a place returns the stock it belongs
	 * to. In this case both are root.
	 */
	@Test
	public void stockOfAStockIsItselfAndOfAPlaceItsStock() {
		// Die Lagerauswahl beim Rüsten vergleicht damit das gewählte Lager mit dem Lager der Bestände
		assertEquals(root.id, root.getStock().id);
		assertEquals(root.id, place.getStock().id);
	}

	/**
	 * Clicks the quantity link of a stock row and confirms the dialog that opens. The only filled
	 * row is the 15 on the place, and the other stocks' rows are empty. Confirming must produce no
	 * error, keep 15 on the place and book nothing into root.
	 */
	@Test
	public void stockQtyDialogLeavesEmptyRowsUnbooked() {
		Article article = createArticle(ArticleBase.StockHandling.qty);
		book(StockTrxType.production, article, null, null, new BigDecimal("15"), place);

		// wie der Mengen-Link in Lagerbestand: der Dialog bietet jedes Lager an, nur das Regal hat
		// eine Menge, die anderen Zeilen sind leer; Ok
		LisheaneTestSupport.startFrontend();
		JsonPageManager session = JsonFrontend.getClientSession();
		List<Page.Dialog> dialogs = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		// This session records dialogs and error texts instead of showing them, so the test can
		// run the dialog's save action itself and then check that no error was reported.
		JsonFrontend.setSession(new JsonPageManager() {
			@Override
			public void showDialog(Page.Dialog dialog) {
				dialogs.add(dialog);
			}

			@Override
			public void showError(String text) {
				errors.add(text);
			}
		});
		StockQtyView view = Backend.execute(new StockQtyViewLoader(article.id)).get(0);
		// The anonymous subclass reaches createStockQtyColumn; run(view) acts like clicking the
		// quantity of that row.
		new StockQtyTablePage() {
			void open() { createStockQtyColumn().run(view); }
		}.open();
		((Editor<?, ?>) dialogs.get(0)).getSaveAction().run();
		// Puts back the session that was active before, so later code uses it again.
		JsonFrontend.setSession(session);
		assertEquals(List.of(), errors);
		assertQty("15", qty(article, place));
		assertQty("0", qty(article, root));
	}
}
