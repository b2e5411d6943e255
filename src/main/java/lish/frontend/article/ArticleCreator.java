/*
 * Creates a new article with its base data in an editor, saves it, and may then offer a follow-up
 * step. createObject builds an ArticleView holding one Article, with defaults from Settings and
 * from the article type. It can copy fields from a prototype article or prefill them from a
 * purchase position. save runs SaveArticleWithVariantsTransaction. finished then opens
 * ArticleCreatorPostWizard, unless the editor was started for a position. The wizard's choice
 * starts another creator, a direct or delivery sale, or a purchase for the saved article.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.article.SupplierArticle;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;

public class ArticleCreator extends Editor.SimpleEditor<ArticleView> {

	private final ArticleBase.ArticleType articleType;
	private final Article prototype;
	private final BusinessPosition<?, ?> position;
	/**
	 * Kept besides the superclass copy so the post wizard can hand it on to a chained
	 * ArticleCreator; it is assigned only in setFinishedListener and stays null otherwise.
	 */
	private Consumer<ArticleView> finishedListener;

	public static class ArticleCreatorPostWizardEditModel {
		public static final ArticleCreatorPostWizardEditModel $ = Keys.of(ArticleCreatorPostWizardEditModel.class);

		public static enum ArticleCreatorPostAction {
			none,
			article,
			directSale,
			deliverySale,
			purchase,
			;

			/**
			 * These are the choices offered when no active supplier exists, so this array has to
			 * be extended by hand if constants are added.
			 */
			public static final ArticleCreatorPostAction[] ALL_EXCEPT_PURCHASE = { none, article, directSale, deliverySale };
		}
		/**
		 * Defaults to none, so confirming the wizard without a choice starts nothing.
		 */
		public ArticleCreatorPostAction articleCreatorPostAction = ArticleCreatorPostAction.none;
	}

	/**
	 * Not static, so finished can reach ArticleCreator.this.finishedListener of the creator that
	 * opened it.
	 */
	public class ArticleCreatorPostWizard extends Editor.NewObjectEditor<ArticleCreatorPostWizardEditModel> {
		private final ArticleView article;

		public ArticleCreatorPostWizard(ArticleView article) {
			this.article = article;
		}

		protected Form<ArticleCreatorPostWizardEditModel> createForm() {
			Form<ArticleCreatorPostWizardEditModel> form = new Form<>(true);
			// The purchase option is offered only when at least one active person is flagged as
			// supplier; the count is queried each time the form is built.
			long supplierCount = Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isSupplier, true)));
			if (supplierCount > 0) {
				form.line(new RadioButtonsFormElement<>(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction));
			} else {
				form.line(new RadioButtonsFormElement<>(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction, ArticleCreatorPostWizardEditModel.ArticleCreatorPostAction.ALL_EXCEPT_PURCHASE));
			}
			return form;
		}

		public int getWidth() {
			return 550;
		}

		@Override
		protected ArticleCreatorPostWizardEditModel save(ArticleCreatorPostWizardEditModel result) {
			return result;
		}

		@Override
		protected void finished(ArticleCreatorPostWizardEditModel result) {
			// Re-reads the full Article by the view's articleId, because the follow-up editors and
			// sale positions are built from an Article.
			Article article = Backend.read(Article.class, this.article.articleId);
			switch (result.articleCreatorPostAction) {
			case article:
				// Chains a fresh creator of the same type reporting to the same listener, so
				// several articles can be entered in a row.
				new ArticleCreator(article.articleBase.type).run(ArticleCreator.this.finishedListener);
				break;
			case directSale:
				NewSaleMenu.NewSaleEditModel newDirectSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				// The new sale starts with this article as its only position, at quantity one.
				newDirectSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
				newDirectSaleEditModel.newSaleType = Sale.SaleType.direct;
				new DirectSaleCreator(newDirectSaleEditModel).run();
				break;
			case deliverySale:
				NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
				newSaleEditModel.newSaleType = Sale.SaleType.delivery;
				new SaleCreator(newSaleEditModel).run();
				break;
			case purchase:
				new PurchaseEditor(article).run();
				break;
			default:
				break;
			}
		}
	}

	public ArticleCreator(ArticleBase.ArticleType articleType) {
		this.articleType = Objects.requireNonNull(articleType);
		this.prototype = null;
		this.position = null;
	}

	/**
	 * Prototype creation always yields the plain article type, whatever the prototype's base type
	 * is.
	 */
	public ArticleCreator(Article prototype) {
		this.prototype = prototype;
		this.articleType = ArticleBase.ArticleType.article;
		this.position = null;
	}

	/**
	 * With a position set, the form hides stock quantity and no post wizard follows saving.
	 */
	public ArticleCreator(BusinessPosition<?, ?> position, ArticleBase.ArticleType articleType) {
		this.prototype = null;
		this.articleType = Objects.requireNonNull(articleType);
		this.position = position;
	}

	protected Object[] getNameArguments() {
		return new Object[] { EnumUtils.getText(articleType) };
	}

	@Override
	protected ArticleView createObject() {
		ArticleView articleView = new ArticleView();
		
		articleView.articleBase = new ArticleBase();
		articleView.articleBase.type = articleType;
		articleView.articleBase.articleUnit = ArticleUnit.piece();
		// Revenue and expense accounts come from the chosen type, so each type starts with its own
		// booking defaults.
		articleView.articleBase.accountRevenue = articleView.articleBase.type.getRevenueAccount();
		articleView.articleBase.accountExpense = articleView.articleBase.type.getExpenseAccount();
		articleView.articleBase.vatType = Settings.get().defaultVatType;
		articleView.articleBase.vat = Settings.get().defaultVat;
		
		Article article = new Article();
		// Takes a distinct temporary id from a shared counting-down counter, so unsaved articles
		// can be told apart before the transaction assigns real ids.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		// A number is drawn from the article numbering even when a prototype overwrites it just
		// below.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = articleView.articleBase;
		articleView.articles.add(article);

		// A prototype contributes number, name, price and variant, and its number replaces the one
		// just drawn.
		if (prototype != null) {
			article.number = prototype.number;
			article.name = prototype.name;
			article.price = prototype.price;
			article.variant = prototype.variant;
		}
		// Only purchase positions prefill data; other position kinds affect just the form and the
		// skipped wizard.
		if (position instanceof PurchasePosition) {
			article.name = position.text;
			article.purchasePrice = position.price;
			article.articleBase.stockHandling = ArticleBase.StockHandling.qty;

			// The supplier is the person of the document that owns the position.
			PersonView supplier = ((BusinessDocument) position.getDocument()).getPerson();

			// A supplier link is added only for a person that exists and already has an id,
			// carrying the document currency and the position price.
			if (supplier != null && supplier.id != null) {
				SupplierArticle supplierArticle = new SupplierArticle();
				supplierArticle.supplier = new ArticleSupplier.SupplierView();
				supplierArticle.supplier.id = supplier.id;
				supplierArticle.supplier.name = supplier.name;
				supplierArticle.supplier.firstName = supplier.firstName;
				supplierArticle.supplier.isCompany = supplier.isCompany;
				supplierArticle.currency = ((BusinessDocument) position.getDocument()).currency;
				supplierArticle.price = position.price;
				article.supplierArticles.add(supplierArticle);
			}
		}
		article.stockQty = new Article.ArticleStockQty();
		// The stock unit label is the rendered base unit, piece at this point.
		article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);

		// A unique article is always stock-handled by quantity and starts with a stock of exactly
		// one.
		if (articleView.articleBase.type == ArticleBase.ArticleType.uniqueArticle) {
			articleView.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			article.stockQty.stockQty = BigDecimal.ONE;
		}

		return articleView;
	}

	protected Form<ArticleView> createForm() {
		// Stock quantity is editable only when not creating from a position.
		boolean withStockQty = position == null;
		return new ArticleForm(articleType, withStockQty);
	}

	public int getWidth() {
		return 1300;
	}

	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		super.setFinishedListener(finishedListener);
		this.finishedListener = finishedListener;
	}

	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}

	@Override
	protected void finished(ArticleView result) {
		// Creation started from a position ends here; only free creation continues into the
		// wizard.
		super.finished(result);
		if (position == null) {
			new ArticleCreatorPostWizard(result).run();
		}
	}
}
