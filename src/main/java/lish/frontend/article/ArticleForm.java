/*
 * Provides the editing form for an ArticleView, which holds one shared article base plus a list of
 * article variants and packages; service articles are rejected. The list is shown as a table whose
 * rows VariantFormFactory builds, with a wide layout for a single article and compact rows
 * otherwise. Adding or editing an entry opens ArticleObjectEditor on a copy, which then writes
 * back into articleView.articles, re-sorts the list and refreshes the table. Before each change
 * reaches the caller's listener, PreValidationChangeListener refreshes every prototype and
 * package-part reference from the live list. The row factory, editors and listener all read
 * articleView, which only setObject assigns.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.document.ArticleFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.PriceShortCaption;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ArticleForm extends LisheaneForm<ArticleView> {
	private static final Logger logger = Logger.getLogger(ArticleForm.class.getName());

	private static final int COLUMN_WIDTH = 18;

	/**
	 * When false, the single-article layout leaves the stock quantity cell empty; the compact rows
	 * and the editor still show stock quantity.
	 */
	private final boolean withStockQty;
	private TableFormElement<Article> articlesFormElement;
	/**
	 * Kept from setObject because the rows, editors, delete action and change listener work
	 * directly on its articles list rather than on a copy.
	 */
	private ArticleView articleView;

	/**
	 * Shows stock quantities by default.
	 */
	public ArticleForm(ArticleBase.ArticleType articleType) {
		this(articleType, true);
	}

	public ArticleForm(ArticleBase.ArticleType articleType, boolean withStockQty) {
		super(true, 24, COLUMN_WIDTH);

		this.withStockQty = withStockQty;

		if (articleType == ArticleBase.ArticleType.service)
			throw new IllegalArgumentException(ServiceEditor.ServiceArticleForm.class.getSimpleName() + " sollte verwendet werden");
		
		List<Vat> vats = Vat.getVats();
		ComboBoxFormElement<Vat> vatFormElement = new ComboBoxFormElement<>(ArticleView.$.articleBase.vat, vats, ComboBoxFormElement.NO_NULL_STRING);

		group("articles");
		// Only the plain article type gets the add-article and add-package buttons in the table
		// footer; the other types get an empty footer.
		List<Action> actions = articleType == ArticleBase.ArticleType.article ? List.of(new AddArticleAction(), new AddPackageAction()) : List.of();
		articlesFormElement = new VariantTableFormElement(ArticleView.$.articles, new VariantFormFactory(actions), true);
		LisheaneFrontend.setCssClass(articlesFormElement.getComponent(), "articlesFormElement");
		line(articlesFormElement);

		group("base");
			ComboBoxFormElement<Account> accountRevenue = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING);
			ComboBoxFormElement<Account> accountExpense = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountExpense), Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);
			// The first five fields are each listed twice, so each takes two column slots, while
			// the two account combo boxes take one each.
			line(ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.releaseDate, ArticleView.$.articleBase.releaseDate, accountRevenue, accountExpense);
			if (articleType == ArticleBase.ArticleType.article) {
				line(Form.noNull(ArticleView.$.articleBase.articleUnit), ArticleView.$.articleBase.minQty, new EnumFormElement<>(ArticleView.$.articleBase.stockHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.serialNumberHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.vatType, false), vatFormElement);
			} else {
				// For types other than article, stock handling is limited to none or qty, and the
				// empty strings leave the unit, minimum quantity and serial number cells blank.
				line("", "", new EnumFormElement<>(ArticleView.$.articleBase.stockHandling, List.of(ArticleBase.StockHandling.none, ArticleBase.StockHandling.qty), false), "", new EnumFormElement<>(ArticleView.$.articleBase.vatType, false), vatFormElement);
			}
		
		group("description");
			line(
					new StringFormElement(ArticleView.$.articleBase.description, 5),
					new ArticleImagesFormElement(ArticleView.$.images));

		// A new article unit is written as text into every article's stock quantity, and the same
		// list is returned so the table takes the new units.
		addDependency(ArticleView.$.articleBase.articleUnit, (unitValue, view) -> {
			String unitText = Rendering.toString(unitValue);
			view.articles.forEach(a -> a.stockQty.unit = unitText);
			return view.articles;
		}, ArticleView.$.articles);

		LisheaneFrontend.setCssClass(getContent(), "ArticleForm");
	}
	
	@Override
	public void setObject(ArticleView object) {
		// Stored before the superclass sees the object, because the row factory and editors read
		// articleView and not the form's value.
		this.articleView = object;
		super.setObject(object);
	}

	@Override
	public void setChangeListener(ChangeListener<Form<?>> changeListener) {
		// Manche Formularfelder sind mit 2 Feldern verbunden. Diese Felder müssen vor einer
		// Validierung synchronisiert werden
		super.setChangeListener(new PreValidationChangeListener(changeListener));
	}

	/**
	 * Linear search by id. A match is required: an absent id raises IllegalArgumentException
	 * rather than returning null.
	 */
	private static Article find(List<Article> list, Integer id) {
		for (Article a : list) {
			if (a.id.equals(id))
				return a;
		}
		throw new IllegalArgumentException("Not found: " + id);
	}
	
	// Articles before packages, each variant directly after its prototype
	public static void sortArticles(List<Article> articles) {
		List<Article> orderedList = new ArrayList<>(articles.size());
		Comparator<Article> comparator = Comparator.comparing(a -> a.isPackage());
		articles.sort(comparator.thenComparing(a -> a.number));
		for (Article article : articles) {
			if (!article.hasPrototype()) {
				orderedList.add(article);
				for (Article a : articles) {
					if (a.hasPrototype() && a.prototype.id.equals(article.id)) {
						orderedList.add(a);
					}
				}
			}
		}
		if (articles.size() != orderedList.size())
			throw new IllegalStateException(articles.size() + " / " + orderedList.size());
		articles.clear();
		articles.addAll(orderedList);
	}
	
	private static class VariantTableFormElement extends TableFormElement<Article> {
		public VariantTableFormElement(List<Article> key, TableFormElement.TableRowFormFactory<Article> formFactory, boolean editable) {
			super(key, formFactory, editable);
		}
		
		@Override
		protected void fireChange(int line, Article newValue, Form<Article> row) {
			super.fireChange(line, newValue, row);
			
			int i = 0;
			for (Article a : getValue()) {
				if (a != newValue && a.prototype != null && EqualsHelper.equals(a.prototype.id, newValue.id)) {
					a.copyFromPrototype();
					updateValues(i);
				}
				i++;
			}
		}
	}

	/**
	 * Builds one form per table row; the actions are only used for the footer.
	 */
	private class VariantFormFactory implements TableFormElement.TableRowFormFactory<Article> {
		private final List<Action> actions;

		public VariantFormFactory(List<Action> actions) {
			this.actions = actions;
		}
		
		@Override
		public Form<Article> create(Article object, int row, boolean editable) {
			// When barcodeNotEmpty is set in Settings, every layout here marks the barcode as
			// required.
			Object barcode = Settings.get().barcodeNotEmpty ? notEmpty(Article.$.barcode) : Article.$.barcode;
			SupplierArticlesFormElement supplierArticles = new SupplierArticlesFormElement(Article.$.supplierArticles);
			if (!object.isPackage()) {
				// Checks the size of the whole list, not the type, so adding a second entry
				// switches every row to the compact layout.
				if (articleView.articles.size() <= 1) {
					Form<Article> form = new Form<>(editable, 36, 6);
						// Types other than article and uniqueArticle get only number, name and
						// barcode, and two blank cells.
						if (object.articleBase.type != ArticleBase.ArticleType.article && object.articleBase.type != ArticleBase.ArticleType.uniqueArticle) {
							form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.name, Article.$.name, barcode, "", "");
						} else {
							
					ArticleDimensionsFormElement dimensions = new ArticleDimensionsFormElement(Article.$.articleDimensions, editable);
							ArticlePartListFormElement parts = new ArticlePartListFormElement(Article.$.parts, editable);
						
							FormElementList line = new FormElementList();
							// The counts after each element add up to 36 on this first line
							// (3+9+3+3+6+3+3+3+3), which is the form's column count.
							line.add(Article.$.number, 3).add(Article.$.name, 9).add(barcode, 3).add(Article.$.manufacturerKey, 3).add(supplierArticles, 6).add(Article.$.purchasePrice, 3).add(Article.$.costPrice, 3).add(Article.$.uvp, 3).add(Article.$.price, 3);
							form.line(line.toArray());
							line = new FormElementList();
							line.add(dimensions, 6).add(new WeightFormElement(Article.$.weight, editable), 3).add(Article.$.volume, 3);
							
							// A unique article has no minimal quantity and shows its stock as a
							// 0-or-1 choice instead of the full stock quantity element.
							boolean uniqueArticle = object.articleBase.type == ArticleBase.ArticleType.uniqueArticle;
							Object minimalQty = uniqueArticle ? "" : Article.$.minimalQty;
							Object stockQty = "";
							if (withStockQty) {
								stockQty = uniqueArticle ? new BinaryQtyFormElement(Article.$.stockQty.stockQty) : new ArticleStockQtyFormElement(Article.$.stockQty);
							}
							
							line.add(minimalQty, 3).add(stockQty, 3).add(parts, 12);
							form.line(line.toArray());
						}
						return form;
					}
				
				// The number cell is a lookup whose actions open the editor for this row's
				// article, or delete it while it is unsaved.
				ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.number, object);
				Form<Article> form = new Form<>(editable, 18, 13);
				form.setIgnoreCaption(object.hasPrototype());
				// Slots add up to the form's 18: number 2, name 4, variant 2, barcode 2,
				// manufacturer key 2, supplier articles 2, then one each for stock and the three
				// prices.
				form.line(
						articleNumberFormElement,
						articleNumberFormElement,
						Article.$.name, Article.$.name, Article.$.name, Article.$.name,
						Article.$.variant, Article.$.variant,
						barcode, barcode,
						Article.$.manufacturerKey, Article.$.manufacturerKey,
						supplierArticles, supplierArticles,
						new ArticleStockQtyFormElement(Article.$.stockQty),
						PriceShortCaption.shrt(Article.$.purchasePrice),
						PriceShortCaption.shrt(Article.$.uvp),
						PriceShortCaption.shrt(Article.$.price));
				return form;
			} else {
				Form<Article> form = new Form<>(editable, 18, 13);
				form.setIgnoreCaption(object.hasPrototype());
				// A package row shows its package number and name and the quantity of its first
				// part. That part's number is read-only; it changes only through the editor. Slots
				// again total 18.
				ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.getPackageNumber(), object);
				String packageName = Article.$.getPackageName();
				Object partNumber = Form.readonly(Article.$.getPackagePart().part.number);
				form.line(
						articleNumberFormElement,
						articleNumberFormElement,
						packageName, packageName, packageName, packageName,
						Article.$.getPackagePart().qty,
						partNumber,
						barcode, barcode,
						Article.$.manufacturerKey, Article.$.manufacturerKey,
						supplierArticles, supplierArticles,
						new ArticleStockQtyFormElement(Article.$.stockQty),
						PriceShortCaption.shrt(Article.$.purchasePrice),
						PriceShortCaption.shrt(Article.$.uvp),
						PriceShortCaption.shrt(Article.$.price));
				return form;
			}
		}
		
		public Frontend.IComponent createFooter() {
			return TableFormElement.TableRowFormFactory.createFooter(actions, 4, 100);
		}
	}
	
	/**
	 * Wraps the caller's listener so that every change first brings the copied references up to
	 * date.
	 */
	private class PreValidationChangeListener implements ChangeListener<Form<?>> {
		private final ChangeListener<Form<?>> next;

		public PreValidationChangeListener(ChangeListener<Form<?>> next) {
		    this.next = next;
	    }

		@Override
        public void changed(Form<?> source) {
			articleView.articles.forEach(a -> {
				if (!a.isPackage()) {
					if (a.prototype != null) {
						Article prototypeArticle = articleView.articles.stream().filter(o -> o.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypeArticle, a.prototype);
					}
				} else {
					if (a.prototype != null) {
						Article prototypePackage = articleView.articles.stream().filter(o -> o.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypePackage, a.prototype);
					}
					if (!a.parts.isEmpty()) {
						Article packageArticle = articleView.articles.stream().filter(o -> o.id.equals(a.parts.get(0).part.id)).findFirst().get();
						ViewUtils.view(packageArticle, a.parts.get(0).part);
					}
				}
			});
	        next.changed(source);
        }
		
	}
	
	/**
	 * Shows a quantity as a choice between 0 and 1.
	 */
	public static class BinaryQtyFormElement extends ComboBoxFormElement<BigDecimal> {

		public BinaryQtyFormElement(BigDecimal qty) {
			super(qty, List.of(BigDecimal.ZERO, BigDecimal.ONE), NO_NULL_STRING);
		}

		@Override
		public void setValue(BigDecimal value) {
			// Any value that is not numerically 1 is shown as 0, including null and invalid
			// markers. compareTo ignores scale, so 1.00 becomes ONE while 2 becomes ZERO.
			super.setValue(InvalidValues.isValid(value) && value.compareTo(BigDecimal.ONE) == 0 ? BigDecimal.ONE : BigDecimal.ZERO);
		}
	}

	private static class ArticlePartListFormElement extends ArticleSmallListFormElement<ArticlePart> {

		public ArticlePartListFormElement(List<ArticlePart> key, boolean editable) {
			super(key, editable);
		}

		/**
		 * Joins the rendered part numbers with ", ", for example "100, 205". A null list gives
		 * null.
		 */
		protected String render(List<ArticlePart> value) {
			return value != null ? value.stream().map(o -> o.renderNumber()).collect(Collectors.joining(", ")) : null;
		}

		protected int getColumnWidth() {
			return 200;
		}
		
		/**
		 * The editor for a single part has one line for the part picker and one for its quantity.
		 */
		protected Form<ArticlePart> createForm() {
			Form<ArticlePart> form = new Form<>(true, 1, 200);
			form.line(new ArticleFormElement<>(ArticlePart.$.part));
			form.line(ArticlePart.$.qty);
			return form;
		}
	}

	private class AddPackageAction extends Action {
		@Override
		public void run() {
			// Opens the editor in package mode with no existing article, so a new package is
			// created.
			new ArticleObjectEditor(true).run();
		}		
	}
	
	/**
	 * Edits one entry of articleView.articles on a copy and writes the result back on save. The
	 * constructor works out which prototypes may be chosen.
	 */
	private class ArticleObjectEditor extends Editor.SimpleEditor<Article> {
		private final Article article;
		private final boolean isNew, isPackage, canHavePrototype, isPrototype;
		private final List<Article> list;
		private final List<Article> possiblePrototypes;

		public ArticleObjectEditor(boolean isPackage) {
			this(null, isPackage);
		}
		
		public ArticleObjectEditor(Article article) {
			this(article, article.isPackage());
		}
		
		private ArticleObjectEditor(Article article, boolean isPackage) {
			this.article = article;
			this.isPackage = isPackage;
			this.isNew = article == null;
			this.list = articleView.articles;
			// Candidates are of the same kind (package or not), are not variants themselves and
			// are not the edited article, so prototypes go only one level deep.
			this.possiblePrototypes = list.stream().filter(a -> a.isPackage() == isPackage && !a.hasPrototype() && a != article).toList();
			// An article that other entries use as their prototype is not offered a prototype of
			// its own.
			this.isPrototype = !isNew && list.stream().anyMatch(a -> a.prototype != null && Objects.equals(a.prototype.id, article.id));
			this.canHavePrototype =  !possiblePrototypes.isEmpty() && !isPrototype;
		}
		
		@Override
		protected Article createObject() {
			// An existing article is cloned, so cancelling leaves the list entry unchanged; save
			// copies the result back.
			Article result = isNew ? createArticle() : CloneHelper.clone(article);
			
			if (canHavePrototype) {
				result.hasPrototype = result.prototype != null;
				// Preselects the current prototype or, if there is none, the last candidate. find
				// throws if the current prototype is no longer a candidate.
				Article prototypeArticle = result.prototype != null ? ArticleForm.find(possiblePrototypes, result.prototype.id) : possiblePrototypes.get(possiblePrototypes.size() - 1);
				result.prototypeSelection = new Selection<>(prototypeArticle, possiblePrototypes);
			}
			
			if (isPackage) {
				List<Article> articles = articleView.articles.stream().filter(a -> !a.isPackage()).toList();
				// The package quantity and the packaged article come from the first part. A new
				// package is preset to the only non-package article when exactly one exists.
				if (!result.parts.isEmpty()) {
					result.packageQty = result.parts.get(0).qty;
					Article packageArticle = ArticleForm.find(articleView.articles, result.parts.get(0).part.id);
					result.packageArticleSelection = new Selection<>(packageArticle, articles);
				} else {
					result.packageArticleSelection = new Selection<>(articles.size() == 1 ? articles.get(0) : null, articles);
				}
			}
			
			// A new article gets an empty stock quantity; the unit is always taken from the shared
			// article base.
			if (isNew) {
				result.stockQty = new Article.ArticleStockQty();
			}
			result.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
			
			return result;
		}
		
		/**
		 * The id comes from a counter that counts down. ArticleNumberFormElement treats ids not
		 * above zero as unsaved and offers edit and delete for them. The article shares the view's
		 * article base object.
		 */
		private Article createArticle() {
			Article article = new Article();
			article.id = Article.NEXT_TEMP_ID.getAndDecrement();
			article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			article.articleBase = articleView.articleBase;
			if (canHavePrototype && !possiblePrototypes.isEmpty()) {
				Article prototype = possiblePrototypes.get(possiblePrototypes.size() - 1);
				// The new variant takes the last candidate as its prototype, along with its
				// prices, volume, weight and minimal quantity. Dimensions are deep-copied into the
				// new article's own object.
				article.prototype = ViewUtils.view(prototype, new Article.ArticlePrototype());
				article.purchasePrice = prototype.purchasePrice;
				article.uvp = prototype.uvp;
				article.price = prototype.price;
				article.costPrice = prototype.costPrice;
				
				article.volume = prototype.volume;
				article.weight = prototype.weight;
				CloneHelper.deepCopy(prototype.articleDimensions, article.articleDimensions);
				article.minimalQty = prototype.minimalQty;
			}
			return article;
		}
		
		protected Form<Article> createForm() {
			Form<Article> form = new Form<>(true, 4, 110);
			// Packages start with a required quantity and packaged-article line; the selection
			// spans two of the four columns and the last cell is blank.
			if (isPackage) {
				Object articleSelection = notEmpty(Article.$.packageArticleSelection);
				form.line(notEmpty(Article.$.packageQty), articleSelection, articleSelection, "");
			}
			Object barcode = Settings.get().barcodeNotEmpty ? notEmpty(Article.$.barcode) : Article.$.barcode;
			ArticleStockQtyFormElement stockQty = new ArticleStockQtyFormElement(Article.$.stockQty);
			if (!isPackage) {
				form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.variant);
				form.line(barcode, stockQty, "", "");
				form.line(new ArticlePartListFormElement(Article.$.parts, ArticleForm.this.editable));
			} else {
				form.line(
						Article.$.number, Article.$.name, barcode, stockQty);
			}
			
			if (canHavePrototype) {
				form.line(Article.$.hasPrototype, Article.$.prototypeSelection);
			}
			
			form.line(
					new ArticleDimensionsFormElement(Article.$.articleDimensions, ArticleForm.this.editable),
					new WeightFormElement(Article.$.weight),
					Article.$.volume,
					Article.$.minimalQty);
			form.line(
					Article.$.purchasePrice, Article.$.costPrice, Article.$.uvp, Article.$.price);
			
			if (canHavePrototype) {
				// Ticking hasPrototype selects the last candidate, and clearing it empties the
				// selection.
				form.addDependency(Article.$.hasPrototype, (hasPrototypeValue, articleValue) -> {
					return (boolean) hasPrototypeValue ?
							new Selection<>(possiblePrototypes.get(possiblePrototypes.size() - 1), possiblePrototypes)
							: new Selection<>();
				}, Article.$.prototypeSelection);
			}
			// Each dependency below copies one field from the selected prototype; with nothing
			// selected, the article keeps its own value.
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.purchasePrice : a.purchasePrice;
			}, Article.$.purchasePrice);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.uvp : a.uvp;
			}, Article.$.uvp);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.price : a.price;
			}, Article.$.price);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.costPrice : a.costPrice;
			}, Article.$.costPrice);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.volume : a.volume;
			}, Article.$.volume);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.weight : a.weight;
			}, Article.$.weight);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.articleDimensions : a.articleDimensions;
			}, Article.$.articleDimensions);
			form.addDependency(Article.$.prototypeSelection, (selection, a) -> {
				return selection.selectedValue != null ? selection.selectedValue.minimalQty : a.minimalQty;
			}, Article.$.minimalQty);
			
			return form;
		}
		
		@Override
		protected void validate(Article object, List<ValidationMessage> validationMessages) {
			// Packages additionally require a quantity and a packaged article.
			super.validate(object, validationMessages);
			
			if (isPackage) {
				Validation.validateNotEmpty(object, validationMessages, Article.$.packageQty);
				Validation.validateNotEmpty(object, validationMessages, Article.$.packageArticleSelection);
			}
		}
		
		@Override
		protected Article save(Article object) {
			// Order matters: the prototype link is set first, then variants of this article are
			// re-linked so their copied values match the saved ones, and only then is the package
			// part filled.
			if (canHavePrototype) {
				object.setPrototype(object.hasPrototype ? object.prototypeSelection.selectedValue : null);
			}
			if (isPrototype) {
				list.stream().filter(a -> a.prototype != null && Objects.equals(a.prototype.id, object.id)).forEach(a -> a.setPrototype(object));
			}
			if (isPackage) {
				// A package without parts gets a new first part marked isPackage, which then
				// receives the quantity and a reference to the selected article.
				if (object.parts.isEmpty()) {
					ArticlePart articlePart = new ArticlePart();
					articlePart.isPackage = true;
					object.parts.add(articlePart);
				}
				ArticlePart articlePart = object.parts.get(0);
				articlePart.qty = object.packageQty;
				articlePart.part = ViewUtils.view(object.packageArticleSelection.selectedValue, new Article.ArticleRef());
			}

			// A new article is appended. An edited one is deep-copied into the original instance,
			// so the list keeps the same object, and the list is then re-sorted.
			if (isNew) {
				list.add(object);
			} else {
				CloneHelper.deepCopy(object, article);
			}
			sortArticles(list);
			return article;
		}
		
		@Override
		protected void finished(Article result) {
			// die Anzeige der gesamten Liste wird über das ChangeEvent aktualisiert.
			// Das wird hier vorbereitet indem der Cache ungültig gemacht wird.
			articlesFormElement.clearFormCache();
			articlesFormElement.setValue(list);
		}
	}

	private class AddArticleAction extends Action {
		@Override
		public void run() {
			// Opens the editor in article mode with no existing article, so a new non-package
			// article is created.
			new ArticleObjectEditor(false).run();
		}
	}
	
	/**
	 * Shows the article number inside a lookup component, whose actions depend on whether the
	 * article is saved.
	 */
	private class ArticleNumberFormElement extends StringFormElement implements Runnable {
		private final Frontend.IComponent component;
		private final Article article;
		
		public ArticleNumberFormElement(String key, Article article) {
			super(key, 1);
			this.article = article;

			@SuppressWarnings("unchecked")
            Frontend.Input<String> input = (Frontend.Input<String>) super.getComponent();
			// Saved articles (id above zero) run the editor straight from the lookup. Unsaved ones
			// get a group with an edit action and a delete action.
			if (article.id.intValue() > 0) {
				component = Frontend.getInstance().createLookup(input, this);
			} else {
				Action editAction = new Action(MessageFormat.format(Resources.getString("ListEntryEditor"), Resources.getString(Article.class))) {
	                @Override
	                public void run() {
	                		ArticleNumberFormElement.this.run();
	                }
				};
				Action deleteAction = new Action(MessageFormat.format(Resources.getString("RemoveObjectAction"), Resources.getString(Article.class))) {
					@Override
					public void run() {
						// Removal is refused while any other article contains this one as part,
						// e.g. a package built on it, or uses it as prototype.
						List<Article> derivedArticles = articleView.articles.stream()
								.filter(a -> a.containsPart(article) || (a.prototype != null && Objects.equals(a.prototype.id, article.id)))
								.toList();
						if (derivedArticles.isEmpty()) {
							articleView.articles.remove(article);
							articlesFormElement.clearFormCache();
							articlesFormElement.setValue(articleView.articles);
						} else {
							// Lists at most three numbers. With more than three, "..." follows the
							// last ", "; otherwise the trailing ", " is removed. For example, two
							// users give "20, 21" and five give "20, 21, 22, ...".
							StringBuilder msg = new StringBuilder("Artikel kann nicht verwendet werden, da er bereits verwendet wird für:\n");
							for (int i = 0; i < derivedArticles.size() && i < 3; i++) {
								msg.append(derivedArticles.get(i).number).append(", ");
							}
							if (derivedArticles.size() > 3) {
								msg.append("...");
							} else {
								msg.delete(msg.length() - 2, msg.length());
							}
							Frontend.showError(msg.toString());
						}
                	}
			    };
				
				ActionGroup actionGroup = new ActionGroup("");
				actionGroup.add(editAction);
				actionGroup.add(deleteAction);
				component = Frontend.getInstance().createLookup(input, actionGroup);
			}
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
		
		@Override
		public void run() {
			// Opens the editor on this row's article; the editor works on a clone until it saves.
			new ArticleObjectEditor(article).run();
		}

	}
	
	/**
	 * Displays the first image of the list as HTML content loaded from its URL. A malformed URL
	 * shows an "Invalid:" text, and a null or empty list shows nothing.
	 */
	public static class ArticleImagesFormElement extends AbstractFormElement<List<ArticleImage>> {
		private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
		private List<ArticleImage> images;
		
		public ArticleImagesFormElement(List<ArticleImage> key) {
			super(key);
			LisheaneFrontend.setCssClass(component, "ArticleImage");
		}

		@Override
        public void setValue(List<ArticleImage> images) {
			// The list is only kept so that getValue returns it unchanged; this element has no way
			// to edit images.
			this.images = images;
			if (images != null && !images.isEmpty()) {
				try {
					URL url = new URL(images.get(0).url);
					Frontend.IComponent imageComponent = (Frontend.IComponent) Frontend.getInstance().createHtmlContent(url);
					component.show(imageComponent);
				} catch (MalformedURLException e) {
					component.show(Frontend.getInstance().createText("Invalid: " + images.get(0).url));
				}
			} else {
				component.show(null);
			}
        }

		@Override
        public List<ArticleImage> getValue() {
	        return images;
        }
		
		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
	}
	
}
