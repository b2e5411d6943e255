/*
 * Shows a filterable, multi-select table of article views and offers the actions that create,
 * edit, book stock for, sell, order, activate, export and import the selected articles. One
 * ArticleFilter instance is bound to the overview form, read by getColumns and passed to
 * ArticleLoader in load, so each form change followed by refresh reloads with the new criteria.
 * load keeps its result in allObjects, which the number column hands to ArticlePage together with
 * the clicked row. The row action opens a service or article editor depending on the article type,
 * and refreshes when it finishes. The actions mostly read the full Article by the view's articleId
 * before changing or passing it on, and report completion through the table's finished listener.
 */
package lish.frontend.article;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lish.backend.article.ArticleLoader;
import lish.backend.common.EntityJsonWriter;
import lish.backend.common.ReadShallowTransaction;
import lish.backend.sync.FileUtil;
import lish.frontend.document.Calculation;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sync.FileTablePage;
import lish.frontend.util.MoneyRenderer;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.common.Dbo;
import lish.model.document.BusinessPosition;
import lish.model.finance.Vat;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.util.FieldUtils;

public class ArticleTablePage extends TablePage<ArticleView> {

	/**
	 * Last list returned by load; the number column passes it to ArticlePage with the clicked
	 * article. It stays null until the first load.
	 */
	private List<ArticleView> allObjects;
	/**
	 * The same instance is edited by the overview form, checked by getColumns and handed to
	 * ArticleLoader, so the three always see the same filter values.
	 */
	private final ArticleFilter filter = new ArticleFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		// Four-column form holding all filter fields on one line; every change to a field triggers
		// refresh.
		Form<ArticleFilter> form = new Form<>(4);
		form.line(ArticleFilter.$.articleGroup, ArticleFilter.$.articleBrand, ArticleFilter.$.hideVariants, ArticleFilter.$.showInactive);
		form.setChangeListener(source -> refresh());
		form.setObject(this.filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(createNumberColumn());
		columns.add(ArticleView.$.name);
		// The variant column appears unless variants are hidden, and the active column only when
		// inactive articles are shown.
		if (!filter.hideVariants) {
			columns.add(ArticleView.$.variant);
		}
		// The three quantity columns, the summed quantity and the unit all use MinAvailableColumn,
		// so they share its stock-level coloring; both prices are rendered as money.
		columns.addAll(List.of(
			ArticleView.$.type,
			ArticleView.$.articleGroup,
			new MinAvailableColumn<>(ArticleView.$.qty),
			new MinAvailableColumn<>(ArticleView.$.qtySum),
			new MinAvailableColumn<>(ArticleView.$.getUnit()),
			new MinAvailableColumn<>(ArticleView.$.qtyReserved),
			new MinAvailableColumn<>(ArticleView.$.qtyPurchaseOpen),
			new MoneyRenderer<>(ArticleView.$.purchasePrice),
			new MoneyRenderer<>(ArticleView.$.price)
		));
		if (filter.showInactive) {
			columns.add(new Dbo.ActiveColumn(ArticleView.$.active));
		}
		return columns.toArray();
	}

	/**
	 * The number cell is a link: getRoute builds /article/ followed by the articleId, and run
	 * opens ArticlePage with the row and the list from the last load.
	 */
	protected Column<ArticleView, String> createNumberColumn() {
		return new Column<>(ArticleView.$.number) {
			@Override
			public String getRoute(ArticleView article, String value) {
				return "/article/" + article.articleId;
			}

			@Override
			public void run(ArticleView article) {
				Frontend.show(new ArticlePage(article, allObjects));
			}
		};
	}

	@Override
	protected List<ArticleView> load() {
		allObjects = Backend.execute(new ArticleLoader(filter));
		return allObjects;
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	public List<Action> getTableActions() {
		// Separators group the actions into creating and editing, stock transactions plus sale,
		// purchase and (de)activation, and finally export and import.
		ObjectActionGroup<ArticleView> actions = new ObjectActionGroup<>(null);
		actions.add(new NewArticleMenu());
		actions.addSeparator();
		actions.add(new ArticleTableEditor());
		actions.addSeparator();
		// Intake goes through the multi-selection produce action and production through the
		// single-selection one; delivery and consumation both use ConsumeArticleTableAction. The
		// StockTrxType also forms each action's resource key.
		actions.add(new ProduceArticlesTableAction(StockTrxType.intake));
		actions.add(new ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ConsumeArticleTableAction(StockTrxType.consumation));
		actions.add(new ArticleSaleAction());
		actions.add(new ArticlePurchaseAction());
		actions.add(new ActivateTableAction());
		actions.add(new DeactivateTableAction());
		actions.addSeparator();
		actions.add(new ExportArticlesAction());
		actions.add(new ArticleImportEditor());
		return actions.getItems();
	}

	@Override
	public void action(ArticleView articleView) {
		// Services get ServiceEditor, every other type ArticleEditor; both refresh the table when
		// they finish.
		if (articleView.type == ArticleBase.ArticleType.service) {
			new ServiceEditor(articleView).run(result -> refresh());
		} else {
			new ArticleEditor(articleView).run(result -> refresh());
		}
	}

	/**
	 * Refreshes the table whatever result is passed.
	 */
	public void finished(Object result) {
		refresh();
	}

	/**
	 * Multi-selection action that opens one ProductionsEditor for all selected articles with the
	 * given transaction type.
	 */
	public static class ProduceArticlesTableAction extends TablePage.AbstractObjectsAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ProduceArticlesTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected boolean accept(List<ArticleView> articles) {
			// Enabled only for a non-empty selection in which every article is stockable; a single
			// non-stockable article disables it.
			if (!articles.isEmpty() && articles.stream().noneMatch(a -> !a.isStockable())) {
				return true;
			}
			return false;
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			// Completion is reported with null to the listener supplied by the table page.
			new ProductionsEditor(getSelectedObjects(),stockTrxType).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Single-selection counterpart: reads the full Article by id and opens a ProductionEditor for
	 * it.
	 */
	public static class ProduceArticleTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ProduceArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected boolean accept(ArticleView article) {
			if (article != null && article.isStockable()) {
				return true;
			}
			return false;
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			new ProductionEditor(article,stockTrxType).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Colors cells by comparing the available quantity with the article's minimum. The color
	 * depends only on the row, not on the column's own value.
	 */
	private static class MinAvailableColumn<COLUMN> extends Column<ArticleView, COLUMN> {

		public MinAvailableColumn(COLUMN key) {
			super(key);
		}

		@Override
		public Rendering.ColorName getColor(ArticleView article, COLUMN value) {
			if (article.qtySum != null) {
				// Example: qtySum 10 and qtyReserved 4 give 6 available; minimalQty 8 gives -2,
				// below minimum. With qtyPurchaseOpen 3 the sum is 1, not negative, so YELLOW;
				// with 1 open it is -1, so RED. A null reserved or minimum subtracts nothing, and
				// a null qtySum keeps the default color.
				BigDecimal qtyAvailable = article.qtyReserved == null ? article.qtySum : article.qtySum.subtract(article.qtyReserved);
				BigDecimal qtyAvailableOverMinimum = article.minimalQty == null ? qtyAvailable : qtyAvailable.subtract(article.minimalQty);
				if (qtyAvailableOverMinimum.signum() < 0) {
					if (article.qtyPurchaseOpen != null && qtyAvailableOverMinimum.add(article.qtyPurchaseOpen).signum() >= 0) {
						return Rendering.ColorName.YELLOW;
					} else {
						return Rendering.ColorName.RED;
					}
				}
			}
			return super.getColor(article, value);
		}
	}


	public static class ExportArticlesAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			// Distinct ids, so several selected variants of one base export that base once.
			List<Integer> articleBaseIds = getSelectedObjects().stream().map(a -> a.articleBaseId).distinct().toList();
			List<Integer> articleIds = getSelectedObjects().stream().map(a -> a.articleId).distinct().toList();
			ArticlesDto export = new ArticlesDto();
			// Each list property of ArticlesDto is filled according to its element class. Bases
			// and articles come from shallow reads of the selected ids, any Code class brings all
			// its rows, and any other class gets an empty list.
			for (Property property : FlatProperties.getListProperties(ArticlesDto.class)) {
				Class<?> clazz = property.getGenericClass();
				List<?> list = new ArrayList<>();
				if (clazz == ArticleBase.class) {
					list = articleBaseIds.stream()
						.map(id -> Backend.execute(new ReadShallowTransaction<>(clazz, id)))
						.collect(Collectors.toList());
				} else if (clazz == Article.class) {
					list = articleIds.stream()
						.map(id -> Backend.execute(new ReadShallowTransaction<>(clazz, id)))
						.collect(Collectors.toList());
				} else if (Code.class.isAssignableFrom(clazz)) {
					list = Backend.find(clazz, By.ALL);
				}
				// Technical fields are cleared on every exported object before the list is stored
				// in the DTO.
				FieldUtils.traverse(list, FieldUtils.CLEAR_TECHNICAL_FIELDS);
				property.setValue(export, list);
			}
			// Colons are replaced because Windows does not allow them in file names.
			String time = LocalDateTime.now().toString().replaceAll(":","_");
			// timestamp cut to milliseconds; shorter when seconds or nanos are zero
			time = time.substring(0, Math.min(23, time.length()));
			// The file goes into the out directory, which getDirectory is called with true to
			// obtain; after a successful write the file table page is shown.
			File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), "articles_" + time + ".json");
			String content = EntityJsonWriter.write(export, true);
			try {
				Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
				Frontend.show(new FileTablePage());
			} catch (IOException e) {
				// A failed write shows the exception message to the user, prints the stack trace
				// and leaves the current page open.
				Frontend.showError("Export fehlgeschlagen: " + e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Shape of the exported JSON. Every list starts empty and is replaced by the export loop.
		 */
		public static class ArticlesDto {
			public List<ArticleBrand> articleBrandList = Collections.emptyList();
			public List<ArticleGroup> articleGroupList = Collections.emptyList();
			public List<SalesCategory> salesCategoryList = Collections.emptyList();
			public List<Vat> vatList = Collections.emptyList();
			public List<ArticleBase> articleBaseList = Collections.emptyList();
			public List<Article> articleList = Collections.emptyList();
		}
	}

	public static class DeactivateTableAction extends TablePage.AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			// Only active articles are read and saved, so articles that are already inactive cause
			// no write.
			for (ArticleView o : getSelectedObjects()) {
				if (o.isActive()) {
					Article article = Backend.read(Article.class, o.articleId);
					article.active = false;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			// Enabled when at least one selected article is active.
			return selectedObjects.stream().anyMatch(a -> a.isActive());
		}
	}


	/**
	 * Single-selection stock removal; the editor needs a PositionArticle view, so it is built from
	 * the full Article.
	 */
	public static class ConsumeArticleTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ConsumeArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			new ConsumationEditor(
				ViewUtils.view(article, new BusinessPosition.PositionArticle()),
				stockTrxType).run(result -> getFinishedListener().accept(null)
			);
		}

		@Override
		public boolean accept(ArticleView article) {
			// Requires a stockable article with a positive qty; a null or zero qty disables the
			// action.
			if (article != null && article.isStockable() && article.qty != null && article.qty.signum() > 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * An inner class, so that run can call the page's own row action; its label reuses the
	 * resource name of ArticlePage.ArticleEditAction.
	 */
	private class ArticleTableEditor extends TablePage.AbstractObjectAction<ArticleView> {
		@Override
		protected String getResourceName() {
			return ArticlePage.ArticleEditAction.class.getSimpleName();
		}

		@Override
		public void run() {
			ArticleTablePage.this.action(getSelectedObject());
		}
	}

	public static class ArticleSaleAction extends TablePage.AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
			newSaleEditModel.positions = new ArrayList<>();

			// Each active selected article becomes a sale position with quantity 1; inactive ones
			// are skipped.
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					BusinessPosition.PositionArticle article = Backend.read(BusinessPosition.PositionArticle.class, a.articleId);
					newSaleEditModel.positions.add(new NewSaleMenu.NewSalePosition(article, BigDecimal.ONE));
				}
			}
			NewSaleMenu editor = new NewSaleMenu(newSaleEditModel);
			// Once the sale is created, its page is shown.
			editor.setEditorFinishedListener(createdSale -> Frontend.show(createdSale.createPage(null)));
			editor.run();
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(a -> a.isActive());
		}
	}

	public static class ArticlePurchaseAction extends TablePage.AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init();

			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					PurchasePosition position = new PurchasePosition();
					position.purchase = purchase;
					// Positions are numbered from 1 in the order they are added, so skipped
					// inactive articles leave no gap.
					position.pos = purchase.positions.size() + 1;
					Article article = Backend.read(Article.class, a.articleId);
					// Null quantities count as zero. The result of Calculation.subtract is then
					// reduced by the open purchase quantity and raised by max to at least
					// minimalQty; for example, -3 with minimalQty 5 gives 5.
					BigDecimal qty = Calculation.subtract(
						Objects.requireNonNullElse(a.qtyReserved, BigDecimal.ZERO),
						Objects.requireNonNullElse(a.qty, BigDecimal.ZERO)
					);
					qty = Calculation.subtract(qty, Objects.requireNonNullElse(a.qtyPurchaseOpen, BigDecimal.ZERO));
					qty = qty.max(Objects.requireNonNullElse(a.minimalQty, BigDecimal.ZERO));
					// A quantity of exactly zero is passed to the position as null.
					position.setArticle(article, qty.signum() != 0 ? qty : null);
					purchase.positions.add(position);
				}
			}
			// The purchase is not saved here; PurchaseEditor opens on it and shows the created
			// purchase's page when done.
			new PurchaseEditor().from(purchase).run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(a -> a.isActive());
		}
	}

	/**
	 * Filter behind the overview form. Both flags start false, so variants are listed and the
	 * active column is hidden at first.
	 */
	public static class ArticleFilter {
		/**
		 * Property keys that the overview form binds to.
		 */
		public static final ArticleFilter $ = Keys.of(ArticleFilter.class);
		public ArticleBrand articleBrand;
		public ArticleGroup articleGroup;
		public Boolean hideVariants = false;
		public Boolean showInactive = false;
	}

	/**
	 * Mirror of DeactivateTableAction: only inactive articles are read and set active, and the
	 * action is enabled when any selected article is inactive.
	 */
	public static class ActivateTableAction extends TablePage.AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			for (ArticleView o : getSelectedObjects()) {
				if (!o.isActive()) {
					Article article = Backend.read(Article.class, o.articleId);
					article.active = true;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(a -> !a.isActive());
		}
	}
}
