/*
 * Exercises SaveArticleWithVariantsTransaction and the article forms. An ArticleView with one
 * ArticleBase and several Article variants or packages is saved, then read back through
 * Backend.find and ArticleLoader. The helpers build unsaved articles with temporary ids from
 * Article.NEXT_TEMP_ID, so references between them (prototype, package parts) can be set before
 * saving; the transaction is expected to rewrite these references to the stored ids. The last two
 * tests drive form elements in the JsonFrontend and count the dialogs a lookup opens.
 */
package lish.backend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lish.LisheaneTestSupport;
import lish.frontend.article.ArticleForm;
import lish.frontend.article.ArticleStockQtyFormElement;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.SupplierArticlesFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.article.SupplierArticle;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class SaveArticleWithVariantsTransactionTest {

	/**
	 * Runs once for the whole class, so every test here acts as the dev user, who has all roles.
	 */
	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * Builds an unsaved base that keeps stock by quantity, counted in pieces, with accounts
	 * derived from the article type and the tenant's default VAT. This is the same setup that
	 * LisheaneTestSupport.article uses.
	 */
	private static ArticleBase articleBase() {
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = ArticleBase.ArticleType.article;
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.accountRevenue = articleBase.type.getRevenueAccount();
		articleBase.accountExpense = articleBase.type.getExpenseAccount();
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		return articleBase;
	}

	/**
	 * Each call takes the next temporary id, so articles of one view never share an id. stockQty
	 * may be null, as for the blue variant below.
	 */
	private static Article article(ArticleBase articleBase, String number, String variant, BigDecimal stockQty) {
		Article article = new Article();
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		article.number = number;
		article.name = "Hemd " + number;
		article.variant = variant;
		article.price = new BigDecimal("30.00");
		article.articleBase = articleBase;
		article.stockQty = new Article.ArticleStockQty();
		article.stockQty.stockQty = stockQty;
		return article;
	}

	/**
	 * A reference carrying only id and number, which is enough for a package part to point at an
	 * article that still holds its temporary id.
	 */
	private static Article.ArticleRef ref(Article article) {
		Article.ArticleRef ref = new Article.ArticleRef();
		ref.id = article.id;
		ref.number = article.number;
		return ref;
	}

	@Test
	public void articleWithVariantAndPackageIsSavedAndLoaded() {
		// The in-memory database lives for the whole VM, so eight characters of a random UUID keep
		// this number apart from articles saved by other tests.
		String number = "V-" + UUID.randomUUID().toString().substring(0, 8);
		ArticleView articleView = new ArticleView();
		articleView.articleBase = articleBase();
		Article red = article(articleView.articleBase, number, "rot", new BigDecimal("5"));
		Article blue = article(articleView.articleBase, number, "blau", null);
		// The blue variant names the red one as its prototype, by red's temporary id.
		blue.prototype = new Article.ArticlePrototype();
		blue.prototype.id = red.id;
		// The box gets its own number with the suffix -6 and no variant. Its single part, marked
		// isPackage, makes it a packaging unit of six red articles.
		Article box = article(articleView.articleBase, number + "-6", null, new BigDecimal("2"));
		ArticlePart part = new ArticlePart();
		part.part = ref(red);
		part.qty = new BigDecimal("6");
		part.isPackage = true;
		box.parts.add(part);
		articleView.articles.addAll(List.of(red, blue, box));
		// The view must validate first; otherwise the test would be checking the transaction on
		// invalid input.
		assertTrue(articleView.validate().isEmpty());

		// The returned view carries the new articleBaseId and, as asserted below, the id of the
		// first article in the list.
		ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(articleView));

		// Finds all three articles through their shared base, then picks each one by its variant
		// or by isPackage.
		List<Article> articles = Backend.find(Article.class, By.field(Article.$.articleBase.id, saved.articleBaseId));
		assertEquals(3, articles.size());
		Article storedRed = articles.stream().filter(a -> "rot".equals(a.variant)).findFirst().get();
		Article storedBlue = articles.stream().filter(a -> "blau".equals(a.variant)).findFirst().get();
		Article storedBox = articles.stream().filter(Article::isPackage).findFirst().get();
		// After saving, both the blue article's prototype and the box's part must hold red's
		// stored id, not its temporary one.
		assertEquals(storedRed.id, saved.articleId, "der erste Artikel wird zurückgegeben");
		assertEquals(storedRed.id, storedBlue.prototype.id, "Prototyp zeigt auf die neue id");
		assertEquals(storedRed.id, storedBox.parts.get(0).part.id, "Inhalt der VE zeigt auf die neue id");

		// Bestand wird als Inventur im Hauptlager gebucht
		assertEquals(0, new BigDecimal("5").compareTo(storedRed.qty));
		// The initial quantity of 5 must produce exactly one StockQty row, and it must be in the
		// tenant's root stock.
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, storedRed.id));
		assertEquals(1, stockQtys.size());
		assertEquals(Settings.get().rootStock.id, stockQtys.get(0).stock.id);

		// Bestand inklusive Verpackungseinheiten: 5 + 2 * 6
		ArticleView loaded = Backend.execute(new ArticleLoader(storedRed.id)).get(0);
		// qtySum adds the article's own stock to each package's stock times its content: 5 + 2 × 6
		// = 17.
		assertEquals(0, new BigDecimal("17").compareTo(loaded.qtySum), "qtySum " + loaded.qtySum);
		assertEquals("rot", loaded.variant);

		// Suche nach Nummer findet alle drei, Filter ohne Varianten nur den ersten pro ArticleBase
		assertEquals(3, Backend.execute(new ArticleLoader(number)).size());
		// With hideVariants set, only one article per base is listed. The first count checks this
		// with red active.
		ArticleTablePage.ArticleFilter filter = new ArticleTablePage.ArticleFilter();
		filter.hideVariants = true;
		assertEquals(1, Backend.execute(new ArticleLoader(filter)).stream().filter(a -> a.articleBaseId.equals(saved.articleBaseId)).count());
		// ist der erste Artikel inaktiv, steht der nächste aktive für die ArticleBase
		storedRed.active = false;
		// Red is now inactive, so the filter has to pick another active article of the same base,
		// still giving exactly one row.
		Backend.update(storedRed);
		assertEquals(1, Backend.execute(new ArticleLoader(filter)).stream().filter(a -> a.articleBaseId.equals(saved.articleBaseId)).count());
	}

	@Test
	public void changedStockQtyIsBookedAsInventoryAndDuplicatesAreRefused() {
		String number = "W-" + UUID.randomUUID().toString().substring(0, 8);
		ArticleView articleView = new ArticleView();
		articleView.articleBase = articleBase();
		Article article = article(articleView.articleBase, number, null, new BigDecimal("4"));
		articleView.articles.add(article);
		ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(articleView));

		// wie ArticleEditor: gespeicherte Artikel mit ihren Beständen wieder bearbeiten
		ArticleView edit = Backend.execute(new ArticleLoader(saved.articleId)).get(0);
		// Loads the view the way the editor does, then attaches the base and the stored article
		// together with its StockQty rows.
		edit.articleBase = Backend.read(ArticleBase.class, edit.articleBaseId);
		Article stored = Backend.read(Article.class, saved.articleId);
		stored.stockQty = new Article.ArticleStockQty();
		// The rows come from the repository, so editing the single row changes an existing stock
		// entry instead of adding a new one.
		stored.stockQty.stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, stored));
		assertEquals(1, stored.stockQty.stockQtys.size());
		stored.stockQty.stockQtys.get(0).qty = new BigDecimal("9");
		edit.articles.add(stored);
		Backend.execute(new SaveArticleWithVariantsTransaction(edit));
		// Changing the root stock row from 4 to 9 must leave the article's qty at 9 after the
		// second save.
		assertEquals(0, new BigDecimal("9").compareTo(Backend.read(Article.class, saved.articleId).qty));

		// ein Lager doppelt in der Liste wird abgewiesen
		StockQty duplicate = new StockQty();
		duplicate.stock = stored.stockQty.stockQtys.get(0).stock;
		duplicate.qty = BigDecimal.ONE;
		stored.stockQty.stockQtys.add(duplicate);
		// A second entry for the same stock makes the ArticleStockQty invalid, and the test
		// expects exactly two messages.
		assertEquals(2, stored.stockQty.validate().size());

		// zwei neue Artikel mit gleicher Nummer und Variante werden abgewiesen
		ArticleView twice = new ArticleView();
		twice.articleBase = articleBase();
		twice.articles.add(article(twice.articleBase, number + "X", "gross", null));
		twice.articles.add(article(twice.articleBase, number + "X", "gross", null));
		List<ValidationMessage> messages = twice.validate();
		// Two new articles in one view with the same number and variant must yield two messages.
		assertEquals(2, messages.size());

		// ein neuer Artikel mit Nummer und Variante eines gespeicherten wird abgewiesen
		Article copy = article(articleView.articleBase, number, null, null);
		// With its id cleared, the copy counts as a new article whose number and empty variant
		// match the stored one.
		copy.id = null;
		assertFalse(copy.validate().isEmpty());
		// With articleUniqueValidation cleared, the stored article must validate without messages:
		// it is not its own duplicate.
		stored.articleUniqueValidation = null;
		assertTrue(stored.validate().isEmpty(), "der gespeicherte Artikel selbst ist kein Duplikat");
	}

	@Test
	public void stockQtyDialogOfNewArticleIsSaved() {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = articleBase();
		// The article is created without a stock quantity; the dialog below supplies it.
		Article article = article(articleView.articleBase, "L-" + UUID.randomUUID().toString().substring(0, 8), null, null);
		articleView.articles.add(article);

		// wie der Dialog beim Bestand: Menge für das erste Lager, Ok (Validierung wie im Editor)
		var editor = new ArticleStockQtyFormElement.ArticleStockQtyEditor(article.stockQty) {
			Article.ArticleStockQty ok(String qty) {
				Article.ArticleStockQty object = createObject();
				object.stockQtys.get(0).qty = new BigDecimal(qty);
				List<ValidationMessage> messages = Validator.validate(object);
				assertTrue(messages.isEmpty(), messages.toString());
				return save(object);
			}
		};
		article.stockQty = editor.ok("10");
		// The quantity entered in the dialog reaches the transaction through article.stockQty.
		ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(articleView));

		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, saved.articleId));
		assertEquals(1, stockQtys.size());
		// The one stored row must belong to the stock the dialog listed first and hold 10.
		assertEquals(article.stockQty.getStocks().get(0).id, stockQtys.get(0).stock.id);
		assertEquals(0, new BigDecimal("10").compareTo(stockQtys.get(0).qty));
	}

	@Test
	public void supplierListOfArticleWithSupplierOpens() {
		// wie der Knopf beim Feld Lieferanten eines Artikels, der schon einen Lieferanten hat
		LisheaneTestSupport.startFrontend();
		// The element starts with one existing SupplierArticle, the case of an article that
		// already has a supplier. dialogsOf collects the dialogs instead of showing them.
		SupplierArticlesFormElement supplierArticles = new SupplierArticlesFormElement(Article.$.supplierArticles);
		supplierArticles.setValue(new ArrayList<>(List.of(new SupplierArticle())));
		// The lookup must open exactly one dialog.
		assertEquals(1, LisheaneTestSupport.dialogsOf(supplierArticles::lookup).size());
	}

	@Test
	public void partListOfArticleWithPartOpens() throws Exception {
		// wie der Knopf beim Feld Bestandteile eines Artikels, der schon einen Bestandteil hat
		LisheaneTestSupport.startFrontend();
		// ArticlePartListFormElement is a nested class of ArticleForm that this package cannot
		// reach directly. It is therefore loaded by its binary name and built through its (List,
		// boolean) constructor using reflection.
		Constructor<?> constructor = Class.forName(ArticleForm.class.getName() + "$ArticlePartListFormElement").getDeclaredConstructor(List.class, boolean.class);
		constructor.setAccessible(true);
		SmallListFormElement<ArticlePart> parts = (SmallListFormElement<ArticlePart>) constructor.newInstance(Article.$.parts, true);
		parts.setValue(new ArrayList<>(List.of(new ArticlePart())));
		// As with suppliers, a list with one existing part must open one dialog.
		assertEquals(1, LisheaneTestSupport.dialogsOf(parts::lookup).size());
	}

}
