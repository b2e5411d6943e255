/*
 * Shows one article as a read-only page of grouped fields, with actions to edit it, edit its
 * prices, view charges or serial numbers, create stock movements, and start a sale or purchase.
 * The constructor builds the action group and binds the first article through setObject, which
 * loads the article's detail data the first time. getContent builds the form once, and later
 * setObject calls rebind both the form and the actions. The wheel methods move through the list of
 * articles given at construction. Editors and actions reload the shown article from the backend
 * when they finish, so the page shows the saved state.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.ReadOnlyListFormElement;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticlePrice;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.LocalDateFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ArticlePage implements Page.WheelPage {

	/**
	 * Created lazily by getContent, so it is null until the page is first rendered.
	 */
	private Form<ArticleView> form;
	private ArticleView articleView;
	/**
	 * Never null, because the constructor replaces a null argument with an empty list.
	 */
	private List<ArticleView> allObjects;
	private final ObjectActionGroup<ArticleView> actions;

	/**
	 * Lists stock quantities per stock. Each line shows the stock place name, or the stock name
	 * when the line has no place.
	 */
	private static class StockQtyListFormElement extends ListFormElement<StockQtyView> {

		public StockQtyListFormElement(List<StockQtyView> key) {
			super(key, false);
		}

		@Override
		protected CharSequence render(StockQtyView line) {
			String stockOrPlace = line.stockPlaceName != null ? line.stockPlaceName : line.stockName;
			return stockOrPlace + ": " + line.getQtyUnit();
		}

		@Override
		protected Form<StockQtyView> createForm(boolean newObject) {
			return null;
		}
	}

	/**
	 * Offers the serial number table only for articles whose serial number handling is anything
	 * other than none.
	 */
	private class SerialNumberTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return SerialNumberTablePage.class.getSimpleName();
		}

		@Override
		protected boolean accept(ArticleView selectedObject) {
			return selectedObject != null && selectedObject.serialNumberHandling != ArticleBase.SerialNumberHandling.none ? true : false;
		}

		@Override
		public void run() {
			Frontend.showDetail(ArticlePage.this, new SerialNumberTablePage(getSelectedObject()));
		}
	}

	/**
	 * Shows monthly sales quantities, always leading with the current month.
	 */
	private static class MonthlySalesFormElement extends ListFormElement<ArticleDetailView.ArticeDetailSaleMonthly> {

		public MonthlySalesFormElement(List<ArticleDetailView.ArticeDetailSaleMonthly> currentValue) {
			super(currentValue, false);
		}

		@Override
		public Frontend.IComponent getComponent() {
			Frontend.IComponent component = super.getComponent();
			LisheaneFrontend.setCssClass(component, "multiline");
			return component;
		}

		@Override
		public void setValue(List<ArticleDetailView.ArticeDetailSaleMonthly> monthlySalesList) {
			if (monthlySalesList != null) {
				// First day of the current month, so it can be compared to entries by month.
				LocalDate currentMonth = LocalDate.now().withDayOfMonth(1);
				List<ArticleDetailView.ArticeDetailSaleMonthly> displaySalesList = new ArrayList<>();
				// add a dummy entry if the current month has no sales
				if (monthlySalesList.stream().noneMatch(asm -> asm.month.equals(currentMonth))) {
					ArticleDetailView.ArticeDetailSaleMonthly dummyMonthlySale = new ArticleDetailView.ArticeDetailSaleMonthly();
					dummyMonthlySale.month = currentMonth;
					dummyMonthlySale.qty = BigDecimal.ZERO;
					displaySalesList.add(dummyMonthlySale);
					monthlySalesList = monthlySalesList.subList(0, Math.min(monthlySalesList.size(), 11));
				}
				displaySalesList.addAll(monthlySalesList);
				super.setValue(displaySalesList);
			} else {
				super.setValue(monthlySalesList);
			}
		}

		@Override
		protected CharSequence render(ArticleDetailView.ArticeDetailSaleMonthly line) {
			return line.getSumByMonth();
		}

		@Override
		protected Form<ArticleDetailView.ArticeDetailSaleMonthly> createForm(boolean newObject) {
			return null;
		}
	}

	/**
	 * Lists sales or purchase documents that contain the article. The caption and the add action
	 * depend on the class: Sale gives "sales" and a new sale, and any other class gives
	 * "purchases" and a new purchase.
	 */
	private class DocumentListFormElement extends ReadOnlyListFormElement<ArticleDetailView.ArticeDetailDocument> {

		private Class<? extends BusinessDocument<?, ?>> clazz;
		
		public DocumentListFormElement(List<ArticleDetailView.ArticeDetailDocument> currentValue, Class<? extends BusinessDocument<?, ?>> clazz) {
			super(currentValue);
			this.clazz = clazz;
		}
		
		@Override
		public String getCaption() {
			return Resources.getString(clazz == Sale.class ? "sales" : "purchases");
		}

		@Override
		public Frontend.IComponent getComponent() {
			Frontend.IComponent component = super.getComponent();
			LisheaneFrontend.setCssClass(component, "multiline");
			return component;
		}

		@Override
		protected Frontend.IComponent render(ArticleDetailView.ArticeDetailDocument item) {
			// Each item becomes clickable text. The full document is read only when it is clicked,
			// using the item id and the class of this list.
			Action action = new Action(item.render().toString()) {
				
				@Override
				public void run() {
					BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) Backend.read(clazz, item.id);
					Frontend.show(new BusinessDocumentPage(businessDocument, null));
				}
			};
			Frontend.IComponent component = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(component, "formElementActionText");
			return component;
		}

		@Override
		protected List<Action> getActions() {
			return List.of(clazz == Sale.class ? new SaleArticleAction() : new PurchaseArticleAction());
		}
	}

	/**
	 * Offers the charge table only when the article's stock is handled by quantity and charge.
	 */
	private class ChargeTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return ChargeTablePage.class.getSimpleName();
		}

		@Override
		protected boolean accept(ArticleView selectedObject) {
			return selectedObject != null && selectedObject.stockHandling == ArticleBase.StockHandling.qtyAndCharge ? true : false;
		}

		@Override
		public void run() {
			Frontend.showDetail(ArticlePage.this, new ChargeTablePage(getSelectedObject()));
		}
	}

	/**
	 * Edits the price rows of the shown article on a copy, then stores the article and shows the
	 * reloaded view on the page.
	 */
	public class ArticlePricesEditor extends Editor<Article, ArticleView> {

		private TableFormElement<ArticlePrice> pricesFormElement;
		
		protected class ArticlePriceFormFactory implements TableFormElement.TableRowFormFactory<ArticlePrice> {

			/**
			 * Builds the form for one price row. Its minimum quantity field carries the row
			 * actions, so each row can add a row after itself and, when more than one row exists,
			 * delete itself.
			 */
			@Override
			public Form<ArticlePrice> create(ArticlePrice object, int row, boolean checked) {
				ActionGroup actions = new ActionGroup("");
				// The delete action is offered only when there is more than one price row.
				if (ArticlePricesEditor.this.getObject().prices.size() > 1) {
					actions.add(new DeleteArticlePriceAction(row));
				}
				actions.add(new AddArticlePriceAction(row));
				ArticlePriceFormElement minQtyFormElement = new ArticlePriceFormElement(ArticlePrice.$.minQty, actions);

				Form<ArticlePrice> form = new Form<>(true, 6, 33);
				// Only the first row shows captions, so the rows below read as one table.
				form.setIgnoreCaption(row > 0);
				form.line(minQtyFormElement, ArticlePrice.$.tariff, dateWithPlaceHolder(ArticlePrice.$.from, checked),
						dateWithPlaceHolder(ArticlePrice.$.to, checked), new CurrencyFormElement(ArticlePrice.$.currency),
						ArticlePrice.$.price);
				return form;
			}
		}

		/**
		 * Wraps a decimal field in a lookup component so that row actions appear next to the
		 * value. Value and change notification go straight to the wrapped decimal element.
		 */
		private static class ArticlePriceFormElement extends AbstractFormElement<BigDecimal> {
			private final BigDecimalFormElement formElement;
			private final Frontend.Input<String> lookup;

			public ArticlePriceFormElement(BigDecimal key, ActionGroup actions) {
				super(key);
				this.formElement = new BigDecimalFormElement(key, true);
				lookup = Frontend.getInstance().createLookup((Frontend.Input<String>) formElement.getComponent(), actions);
				LisheaneFrontend.setCssClass(lookup, "lookupRight");
			}

			@Override
			public void setValue(BigDecimal value) {
				formElement.setValue(value);
			}

			@Override
			public BigDecimal getValue() {
				return formElement.getValue();
			}

			@Override
			public Frontend.IComponent getComponent() {
				return lookup;
			}

			@Override
			public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
				formElement.setChangeListener(changeListener);
			}
		}

		@Override
		protected Article createObject() {
			Article article = CloneHelper.clone(articleView.article);
			if (article.prices.isEmpty()) {
				ArticlePrice articlePrice = new ArticlePrice();
				articlePrice.currency = Settings.get().currency;
				articlePrice.prototype = true;
				// if a new price is created the qty is at least one above the maximum
				articlePrice.minQty = article.prices.stream().map(ap -> ap.minQty).reduce(BigDecimal.ZERO, BigDecimal::max).add(BigDecimal.ONE);
				article.prices.add(articlePrice);
			}

			return article;
		}

		@Override
		protected Form<Article> createForm() {
			Form<Article> form = new Form<>(3);
			form.line(Form.readonly(Article.$.number), Form.readonly(Article.$.name));
			pricesFormElement = new TableFormElement<>(Article.$.prices, new ArticlePriceFormFactory(), true);
			form.line(pricesFormElement);
			return form;
		}

		/**
		 * Builds a date field and sets a date placeholder only when the component is a JSON text
		 * field. Other frontends get the plain date field.
		 */
		private LocalDateFormElement dateWithPlaceHolder(LocalDate property, boolean checked) {
			LocalDateFormElement from = new LocalDateFormElement(Keys.getProperty(property), checked);
			Frontend.IComponent component = from.getComponent();
			if (component instanceof JsonTextField) {
				JsonTextField jsonTextField = (JsonTextField) component;
				String raw = Resources.getString("Placeholder.LocalDate");
				jsonTextField.setPlaceholder(raw);
			}
			return from;
		}

		@Override
		protected ArticleView save(Article article) {
			Backend.update(article);
			return Backend.execute(new ArticleLoader(article.id)).get(0);
		}

		@Override
		protected void finished(ArticleView result) {
			ArticlePage.this.setObject(result);
		}

		/**
		 * Removes the row at the index captured when its form was built. updatePrices then
		 * rebuilds all row forms, so the remaining rows get new indices and delete buttons that
		 * point to the right rows.
		 */
		public class DeleteArticlePriceAction extends Action {
			private final int row;

			public DeleteArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			public void run() {
				ArticlePricesEditor.this.getObject().prices.remove(row);
				updatePrices();
			}
		}

		/**
		 * Inserts a new row right after the given row, using the same currency. If that row has an
		 * end date, the new row starts the next day with the same minimum quantity; for example,
		 * an end of 31 March gives a start of 1 April. Otherwise the dates and quantity are left
		 * empty.
		 */
		public class AddArticlePriceAction extends Action {
			private final int row;

			public AddArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			protected String getResourceName() {
				return "ArticlePricesEditor." + getClass().getSimpleName();
			}

			@Override
			public void run() {
				ArticlePrice articlePrice = new ArticlePrice();
				ArticlePrice previousArticlePrice = ArticlePricesEditor.this.getObject().prices.get(row);
				articlePrice.currency = previousArticlePrice.currency;
				if (previousArticlePrice.to != null) {
					articlePrice.from = previousArticlePrice.to.plusDays(1);
					articlePrice.minQty = previousArticlePrice.minQty;
				}
				ArticlePricesEditor.this.getObject().prices.add(row + 1, articlePrice);
				updatePrices();
			}
		}

		private void updatePrices() {
			// clear the cached row forms so all rows are rebuilt
			pricesFormElement.clearFormCache();
			pricesFormElement.setValueAndFireChange(getObject().prices);
		}
	}

	/**
	 * The list of articles drives wheel navigation. The article to show does not have to be in it.
	 */
	public ArticlePage(ArticleView articleView, List<ArticleView> allArticlesToNavigate) {
		this.allObjects = allArticlesToNavigate != null ? allArticlesToNavigate : List.of();
		this.actions = new ObjectActionGroup<>(null);
		this.actions.add(new ArticleEditAction());
		this.actions.add(new ChargeTableAction());
		this.actions.add(new SerialNumberTableAction());
		this.actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.intake));
		this.actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.delivery));
		this.actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.production));
		this.actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.consumation));
		this.actions.add(new ArticleTablePage.ArticleSaleAction());
		this.actions.add(new ArticleTablePage.ArticlePurchaseAction());
		this.actions.add(new ArticleTablePage.ActivateTableAction());
		this.actions.add(new ArticleTablePage.DeactivateTableAction());
		// After any page action finishes, the article currently shown is reloaded by its id.
		this.actions.setFinishedListener(a -> setObject(Backend.execute(new ArticleLoader(this.articleView.articleId)).get(0)));
		setObject(articleView);
	}

	public ArticleView getArticleView() {
		return articleView;
	}

	/**
	 * Loads the detail only when the view has none yet, and copies the article and its base from
	 * it, so the nested form paths have data. The form may not exist yet, but the action group is
	 * always updated so its accept checks use the new article.
	 */
	protected void setObject(ArticleView articleView) {
		this.articleView = articleView;
		if (articleView.detail == null) {
			articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
			articleView.article = articleView.detail.article;
			articleView.articleBase = articleView.detail.article.articleBase;
		}
		if (form != null) {
			form.setObject(articleView);
		}
		actions.setObject(articleView);
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int index = 0;
		while (index < allObjects.size()) {
			ArticleView candidate = allObjects.get(index);
			if (candidate.articleId.equals(articleView.articleId)) {
				return index;
			}
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return allObjects.size();
	}

	@Override
	public void wheel(int amount) {
		Integer index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < allObjects.size()) {
			setObject(allObjects.get(index));
		}
	}

	@Override
	public Frontend.IContent getContent() {
		if (form == null) {
			form = new Form<>(false, 6);
			
			form.group("description");
			form.line(ArticleView.$.number, ArticleView.$.name, ArticleView.$.name, ArticleView.$.barcode, ArticleView.$.articleBase.type, "");
			TextFormElement descriptionFormElement = new TextFormElement(ArticleView.$.articleBase.description, 10);
			LisheaneFrontend.setCssClass(descriptionFormElement.getComponent(), "description");
			ArticleForm.ArticleImagesFormElement imagesFormElement = new ArticleForm.ArticleImagesFormElement(ArticleView.$.article.images);
			form.line(descriptionFormElement, descriptionFormElement, descriptionFormElement, imagesFormElement, imagesFormElement, "");

			form.group("base");
			form.line(ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.countryOfOrigin, "", "");
			form.line(ArticleView.$.variant, ArticleView.$.variant, new WeightFormElement(ArticleView.$.weight, false), ArticleView.$.volume, new ArticleDimensionsFormElement(ArticleView.$.articleDimensions, false));
			form.line(ArticleView.$.articleBase.articleUnit, ArticleView.$.articleBase.stockHandling, ArticleView.$.articleBase.serialNumberHandling, ArticleView.$.articleBase.vatType, ArticleView.$.articleBase.vat, new ArticlePartsReadOnlyFormElement(ArticleView.$.article.parts));
			form.line(LisheaneForm.money(ArticleView.$.purchasePrice), LisheaneForm.money(ArticleView.$.costPrice), LisheaneForm.money(ArticleView.$.uvp), LisheaneForm.money(ArticleView.$.price), "", "");

			form.group("business");
			form.line(new PriceListFormElement(ArticleView.$.article.prices), new StockQtyListFormElement(ArticleView.$.detail.stockQtyList), new DocumentListFormElement(ArticleView.$.detail.sales, Sale.class), new DocumentListFormElement(ArticleView.$.detail.purchases, Purchase.class), new MonthlySalesFormElement(ArticleView.$.detail.monthlySales), "");

			// Binds an article that was set before the form existed, because setObject skipped the
			// form while it was null.
			if (articleView != null) {
				form.setObject(articleView);
			}
		}
		return form.getContent();
	}

	@Override
	public int getMaxWidth() {
		return 1350;
	}

	/**
	 * Starts a new sale with this article as its one position and a quantity of one. When the sale
	 * is finished, only the detail data is reloaded, so the sales list and monthly sales update.
	 */
	private class SaleArticleAction extends Action {

		@Override
		public void run() {
	        NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
	        
	        BusinessPosition.PositionArticle positionArticle = Backend.read(BusinessPosition.PositionArticle.class, articleView.articleId);
	        model.positions = List.of(new NewSaleMenu.NewSalePosition(positionArticle, BigDecimal.ONE));

			Consumer<Sale> finishedListener = p -> {
	        	articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
	        	form.setObject(articleView);
			};

			new SaleCreator(model).run(finishedListener);
		}
	}

	/**
	 * Starts a purchase editor with the article as position 0. When the editor finishes, the
	 * detail data is reloaded so the purchase list updates.
	 */
	private class PurchaseArticleAction extends Action {

		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init(getFirstSupplier(articleView));
			PurchasePosition position = new PurchasePosition();
			position.purchase = purchase;
			position.pos = 0;
			position.setArticle(Backend.read(Article.class, articleView.articleId), null);
			purchase.positions.add(position);
			new PurchaseEditor().from(purchase).run(p -> {
	        	articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
	        	form.setObject(articleView);
			});
		}
		
		/**
		 * Returns the supplier only when the article has exactly one supplier article. With zero
		 * or several, the purchase starts without a supplier.
		 */
		private Person getFirstSupplier(ArticleView articleView) {
			Article article = Backend.read(Article.class, articleView.articleId);
			return article.supplierArticles.size() == 1 ? ViewUtils.viewed(article.supplierArticles.get(0).supplier) : null;
		}
	}

	/**
	 * Read-only price list whose single action opens the price editor for the shown article.
	 */
	private class PriceListFormElement extends ReadOnlyListFormElement<ArticlePrice> {

		public PriceListFormElement(List<ArticlePrice> currentValue) {
			super(currentValue);
		}

		@Override
		protected List<Action> getActions() {
			return List.of(new ArticlePricesEditor());
		}
	}

	@Override
	public List<Action> getActions() {
		return actions.getItems();
	}

	public class ArticleEditAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		public void run() {
			if (articleView.type == ArticleBase.ArticleType.service) {
				new ServiceEditor(getSelectedObject()).run(a -> ArticlePage.this.setObject(Backend.execute(new ArticleLoader(a.id)).get(0)));
			} else {
				new ArticleEditor(getSelectedObject()).run(a -> {
					CloneHelper.deepCopy(a, articleView);
					ArticlePage.this.setObject(articleView);
				});
			}
		}
	}

}
