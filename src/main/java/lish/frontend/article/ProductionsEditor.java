/*
 * Edits several production or intake lines at once and books each line as its own stock
 * transaction. createObject seeds one row for each given article view and presets its stock.
 * createForm shows the rows in a table whose row forms come from ProductionPositionFormFactory.
 * The footer action appends blank rows to the same model list. save wraps all rows in one
 * ProductionTransaction, which the backend runs as a single call that executes a
 * StockTrxTransaction for each row.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.document.BusinessPosition;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Komponente, die mehrere Intake-/Production-Zeilen bearbeitet.
 */
public class ProductionsEditor extends Editor.SimpleEditor<ProductionsEditor.ProductionEditModel> {

	private final List<ArticleView> articles;
	private final StockTrxType stockTrxType;
	/**
	 * Set in createForm and used by AddIntakeLineAction, so the action needs the form to have been
	 * built first.
	 */
	private TableFormElement<ProductionPosition> positionsFormElement;

	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);

		public StockTrxType stockTrxType;

		public List<ProductionPosition> positions = new ArrayList<>();

	}

	public static class ProductionPosition {
		public static final ProductionPosition $ = Keys.of(ProductionPosition.class);

		public BusinessPosition.PositionArticle article;

		@NotEmpty
		public BigDecimal qty;

		@NotEmpty
		public Stock.StockRef stock;

		/**
		 * Optional; a charge with an empty number is ignored on save.
		 */
		public Charge charge;
	}

	protected class ProductionPositionFormFactory implements TableFormElement.TableRowFormFactory<ProductionPosition> {

		@Override
		public Form<ProductionPosition> create(ProductionPosition position, int row, boolean editable) {
			Form<ProductionPosition> form = new Form<>(editable, 9, 11);
			// Only the first row shows captions, so the table has a single header.
			form.setIgnoreCaption(row > 0);
			FormElementList list = new FormElementList();
			list.add(new PositionFormFactory.PositionArticleFormElement(ProductionPosition.$.article));
			list.add(Form.readonly(ProductionPosition.$.article.name), 4);
			list.add(ProductionPosition.$.charge);
			list.add(ProductionPosition.$.qty);
			list.add(new ComboBoxFormElement<>(ProductionPosition.$.stock, Stock.StockRef.getActives()));
			form.line(list.toArray());
			return form;
		}

		public Frontend.IComponent createFooter() {
			// The footer with the add-line action appears when any article keeps stock by quantity
			// and charge, or when the count of active stocks is above zero; otherwise null is
			// returned and no footer is shown.
			boolean hasCharges = articles.stream().anyMatch(a -> a.stockHandling == ArticleBase.StockHandling.qtyAndCharge);
			boolean moreThanOneStock = Backend.count(Stock.class, Stock.$.active()) > 0;
			if (hasCharges || moreThanOneStock) {
				return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddIntakeLineAction()), 9, 11);
			} else {
				return null;
			}
		}

	}

	public ProductionsEditor(List<ArticleView> articles, StockTrxType stockTrxType) {
		this.articles = articles;
		// Same guard as in the single-line editor: only production and intake are allowed.
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}

	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.stockTrxType = this.stockTrxType;

		// Read once and shared by all seeded rows.
		Stock.StockRef onlyAvailableStock = Stock.StockRef.getOnlyAvailableStock();
		articles.stream().map(article -> {
			ProductionPosition productionPosition = new ProductionPosition();
			// Each view is read again in full from the backend, because a position article is
			// built from a complete Article.
			productionPosition.article = BusinessPosition.PositionArticle.of(Backend.read(Article.class, article.articleId));
			productionPosition.stock = onlyAvailableStock;
			return productionPosition;
		}).forEach(production.positions::add);
		if (articles.isEmpty()) {
			// With no articles, a single blank row is added, so the table still offers a line to
			// fill in.
			production.positions.add(new ProductionPosition());
		}

		return production;
	}

	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);
		positionsFormElement = new TableFormElement<ProductionPosition>(ProductionEditModel.$.positions, new ProductionPositionFormFactory(), true);
		form.line(positionsFormElement);
		return form;
	}

	protected class AddIntakeLineAction extends Action {

		public AddIntakeLineAction() {
		}

		@Override
		public void run() {
			List<ProductionPosition> positions = getObject().positions;
			ProductionPosition productionPosition = new ProductionPosition();
			positions.add(productionPosition);
			// Cached row forms are dropped before the list is set again and a change is fired, so
			// the table builds its rows anew, including the added one.
			positionsFormElement.clearFormCache();
			positionsFormElement.setValueAndFireChange(positions);
		}
	}

	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		Transaction<Void> transaction = new ProductionTransaction(model);
		Backend.execute(transaction);
		return model;
	}

	/**
	 * Runs inside the backend; each position's StockTrxTransaction is executed directly, in list
	 * order, within this one transaction call.
	 */
	private static record ProductionTransaction(ProductionEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			for (ProductionPosition article : model.positions) {
				StockTrxTransaction transaction = new StockTrxTransaction();
				transaction.type = model.stockTrxType;
				transaction.toArticle = ViewUtils.view(article.article, new Article.ArticleRef());
				transaction.toQty = article.qty;
				transaction.toStock = article.stock;
				// A stock item is attached only for a charge with a non-empty number; otherwise
				// the row is booked without one.
				if (article.charge != null && !StringUtils.isEmpty(article.charge.number)) {
					transaction.stockItem = new StockItem();
					transaction.stockItem.charge = article.charge;
				}
				transaction.execute();
			}
			return null;
		}

	}

}
