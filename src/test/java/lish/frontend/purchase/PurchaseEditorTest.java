/*
 * Tests saving purchases through PurchaseEditor's transaction and the pages around it. One
 * supplier is created for all tests. Each test makes its own piece article with quantity stock
 * handling and a purchase price of 4.20, then a purchase of 8 pieces into the root stock. The
 * status decides the path: a draft gets a number and no intake, opening it creates one intake for
 * the ordered quantity, and a closed purchase books stock at once. Further tests cover the
 * supplier preset, the order file export, the form keeping a typed price and the intake dialogs of
 * IntakeTablePage.
 */
package lish.frontend.purchase;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lish.LisheaneTestSupport;
import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.sync.opentrans.OrdpExport;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.Separator;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.impl.json.JsonAction;
import org.minimalj.frontend.impl.json.JsonCombobox;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.Page;
import org.minimalj.repository.query.By;

public class PurchaseEditorTest {

	/**
	 * Shared by all tests and set once in login before any test runs.
	 */
	private static Person supplier;

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Person person = new Person();
		person.isCompany = true;
		person.isSupplier = true;
		// Eight characters of a UUID keep the name apart from suppliers created by other runs.
		person.name = "Grosshandel " + UUID.randomUUID().toString().substring(0, 8);
		person.address.names = person.name;
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		supplier = Backend.read(Person.class, Backend.insert(person));
	}

	private static Article createArticle() {
		ArticleBase articleBase = new ArticleBase();
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		// The revenue and expense accounts are taken from the base's type.
		articleBase.accountRevenue = articleBase.type.getRevenueAccount();
		articleBase.accountExpense = articleBase.type.getExpenseAccount();
		// Quantity stock handling is what lets a closed purchase raise the article's qty.
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		Article article = new Article();
		article.number = "P-" + UUID.randomUUID().toString().substring(0, 8);
		article.name = "Papier";
		article.purchasePrice = new BigDecimal("4.20");
		// The base is inserted and read back first, so the article refers to a stored base.
		article.articleBase = Backend.read(ArticleBase.class, Backend.insert(articleBase));
		return Backend.read(Article.class, Backend.insert(article));
	}

	private static Purchase purchase(Article article, Purchase.PurchaseStatus status) {
		Purchase purchase = new Purchase();
		// init runs before status and stock are set, so those two values are the test's own,
		// whatever init presets.
		purchase.init(supplier);
		purchase.status = status;
		purchase.toStock = Settings.get().rootStock;
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		// Quantity 8; the price is taken from the article's purchase price 4.20, as the first test
		// checks.
		position.setArticle(article, new BigDecimal("8"));
		BusinessPosition.addPosition(purchase.positions, position);
		return purchase;
	}

	/**
	 * Intakes are looked up by their purchase reference, so the result reflects the stored state.
	 */
	private static List<Intake> intakes(Purchase purchase) {
		return Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
	}

	@Test
	public void draftPurchaseGetsIntakeWhenOpened() {
		Article article = createArticle();
		// The transaction saves and returns the stored purchase, which now has a number.
		Purchase purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase(article, Purchase.PurchaseStatus.draft)));
		assertNotNull(purchase.number);
		assertEquals(0, new BigDecimal("4.20").compareTo(purchase.positions.get(0).price), "Einkaufspreis des Artikels");
		assertTrue(intakes(purchase).isEmpty(), "ein Entwurf hat noch keine Anlieferung");

		// wie PurchaseEditor beim Bearbeiten: Anlieferungen laden, Status öffnen
		purchase.intakes = intakes(purchase);
		purchase.status = Purchase.PurchaseStatus.open;
		// After opening: one open intake whose single position points to the purchase position
		// with quantity 8.
		purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		List<Intake> intakes = intakes(purchase);
		assertEquals(1, intakes.size());
		assertEquals(Intake.IntakeStatus.open, intakes.get(0).status);
		assertEquals(purchase.positions.get(0).id, intakes.get(0).positions.get(0).purchasePosition.id);
		assertEquals(0, new BigDecimal("8").compareTo(intakes.get(0).positions.get(0).qty));
		// The article's open purchase quantity equals the 8 ordered, since nothing has been
		// received yet.
		assertEquals(0, new BigDecimal("8").compareTo(Backend.execute(new ArticleLoader(article.id)).get(0).qtyPurchaseOpen));

		// ArticlePage: Detailansicht zeigt die Bestellung
		ArticleDetailView detail = Backend.execute(new ArticleDetailLoader(Backend.execute(new ArticleLoader(article.id)).get(0)));
		// ArticleDetailLoader takes the loaded article row and lists the purchases that contain
		// it.
		assertEquals(1, detail.purchases.size());
		assertEquals(purchase.id, detail.purchases.get(0).id);
		assertEquals(0, new BigDecimal("8").compareTo(detail.purchases.get(0).qty));
		assertEquals(Purchase.PurchaseStatus.open, detail.purchases.get(0).purchaseStatus);

		// nochmals speichern erzeugt keine zweite Anlieferung
		purchase.intakes = intakes(purchase);
		// Saving again with the stored intake loaded must not add a second one.
		Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		assertEquals(1, intakes(purchase).size());
	}

	@Test
	public void closedPurchaseBooksStockDirectly() {
		Article article = createArticle();
		// A closed purchase skips the intake: the article qty goes from 0 to 8 through one
		// StockTrx of type purchase.
		Purchase purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase(article, Purchase.PurchaseStatus.closed)));
		assertTrue(intakes(purchase).isEmpty());
		assertEquals(0, new BigDecimal("8").compareTo(Backend.read(Article.class, article.id).qty));
		List<StockTrx> trxs = Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, article.id));
		assertEquals(1, trxs.size());
		assertEquals(StockTrxType.purchase, trxs.get(0).type);
		// documentPosition holds the id of the purchase position that caused the booking.
		assertEquals(purchase.positions.get(0).id, trxs.get(0).documentPosition);
	}

	@Test
	public void purchaseFromSupplierPageKeepsTheSupplier() {
		// wie PersonPage.SupplierPurchaseAction
		Purchase purchase = new Purchase();
		purchase.init(supplier);
		// The anonymous subclass calls from and then createObject in the same order as the
		// supplier page's action.
		var editor = new PurchaseEditor() {
			Purchase created() {
				from(purchase);
				return createObject();
			}
		};
		assertEquals(supplier.id, editor.created().supplier.id);
	}

	@Test
	public void orderFileIsWrittenForSelectedPurchase() throws Exception {
		Purchase purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase(createArticle(), Purchase.PurchaseStatus.draft)));
		// The temporary directory starts empty, so the only ordp_ file in it comes from this
		// export.
		Path uploadPath = Files.createTempDirectory("lisheane-upload");
		// The upload path must be configured before the export runs.
		Configuration.set("uploadPath", uploadPath.toString());
		PurchaseTablePage page = new PurchaseTablePage();
		// The export is found among the page's actions by its type; orElseThrow fails the test if
		// the page does not offer it.
		OrdpExport export = (OrdpExport) page.getActions().stream().filter(a -> a instanceof OrdpExport).findFirst().orElseThrow();
		// A filter value of null loads all purchases, and the row of this purchase becomes the
		// selection.
		export.selectionChanged(Backend.execute(new DocumentLoader(new DocumentLoader.DocumentFilter(Purchase.class, null))).stream().filter(d -> d.id.equals(purchase.id)).findFirst().orElseThrow());
		export.run();

		try (Stream<Path> files = Files.list(uploadPath)) {
			String xml = Files.readString(files.filter(f -> f.getFileName().toString().startsWith("ordp_")).findFirst().orElseThrow());
			assertTrue(xml.contains("<ORDER_ID>" + purchase.id + "</ORDER_ID>"), xml);
			assertTrue(xml.contains("<SUPPLIER_PID>" + purchase.positions.get(0).article.number + "</SUPPLIER_PID>"));
			// The quantity 8 is written with three decimals.
			assertTrue(xml.contains("<QUANTITY>8.000</QUANTITY>"));
		}
	}

	@Test
	public void shownPurchaseKeepsTypedPrice() {
		// The typed price 17.50 differs from the article's purchase price 4.20, so overwriting it
		// would be visible.
		Purchase purchase = purchase(createArticle(), Purchase.PurchaseStatus.draft);
		purchase.positions.get(0).price = new BigDecimal("17.50");
		purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));

		// wie PurchaseEditor beim Öffnen: das Formular zeigt die Bestellung
		LisheaneTestSupport.startFrontend();
		// startFrontend comes first because the form needs a frontend.
		PurchaseForm form = new PurchaseForm(false, purchase.status);
		// A no-op change listener is set before setObject.
		form.setChangeListener(f -> {});
		form.setObject(purchase);
		assertEquals(0, new BigDecimal("17.50").compareTo(purchase.positions.get(0).price), "getippter Preis, nicht der Einkaufspreis");
	}

	@Test
	public void everyNewIntakeActionOpensADialog() {
		// Makes sure at least one article exists before the actions run.
		createArticle();
		// wie die Liste der Wareneingänge: die Aktionen vor dem ersten Trennstrich erfassen neue
		List<Action> newActions = new IntakeTablePage().getActions().stream().takeWhile(a -> !(a instanceof Separator)).toList();
		// dialogsOf collects the dialogs opened while the actions run; each action must open
		// exactly one.
		List<Page.Dialog> dialogs = LisheaneTestSupport.dialogsOf(() -> newActions.forEach(Action::run));
		assertFalse(newActions.isEmpty());
		assertEquals(newActions.size(), dialogs.size());
	}

	@Test
	public void addedIntakeLineIsShownAndBooked() {
		Article first = createArticle();
		Article second = createArticle();
		// wie "Wareneingang" in der Liste der Wareneingänge: "Zeile hinzufügen", beide Zeilen ausfüllen, Ok
		Editor<?, ?> editor = (Editor<?, ?>) LisheaneTestSupport.dialogsOf(new IntakeTablePage().getActions().get(0)::run).get(0);
		// Adding a line gives the editor two rows.
		LisheaneTestSupport.components(editor.getContent(), JsonAction.class).filter(a -> "Zeile hinzufügen".equals(a.get("text"))).findFirst().orElseThrow().run();
		List<JsonTextField> fields = LisheaneTestSupport.components(editor.getContent(), JsonTextField.class).toList();
		List<JsonCombobox> stocks = LisheaneTestSupport.components(editor.getContent(), JsonCombobox.class).toList();
		// Each row has an article field and a quantity field in that order, so row r uses fields
		// 2r and 2r+1.
		assertEquals(4, fields.size(), "Artikel und Menge in zwei Zeilen");
		for (int row = 0; row < 2; row++) {
			fields.get(2 * row).changedValue((row == 0 ? first : second).number);
			fields.get(2 * row + 1).changedValue(row == 0 ? "3" : "5");
			// Each row's stock box is set to the first key of its options.
			stocks.get(row).changedValue(((Map<?, ?>) stocks.get(row).get("options")).keySet().iterator().next());
		}
		// Saving books one StockTrx per row: 3 for the first article and 5 for the second.
		editor.getSaveAction().run();
		assertEquals(0, new BigDecimal("3").compareTo(Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, first.id)).get(0).toQty));
		assertEquals(0, new BigDecimal("5").compareTo(Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, second.id)).get(0).toQty));
	}
}
