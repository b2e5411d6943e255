/*
 * Records a counted quantity for one article at one stock place as an inventory stock transaction.
 * The selected table row, passed in through selectionChanged, sets the mode: with a row, the
 * article, place and old quantity come from the backend and only the new quantity is edited.
 * Without a row, the user picks the article and place, and the old quantity is zero. createForm
 * reads the uniqueArticle flag that createObject sets. save sends one StockTrxTransaction that
 * moves the quantity from the old value to the counted one.
 */
package lish.frontend.stock;

import static org.minimalj.frontend.form.Form.readonly;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.article.ArticleForm;
import lish.frontend.sale.ArticleRefFormElement;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleUnit;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class InventoryEditor extends Editor.SimpleEditor<InventoryEditor.InventoryModel> implements TablePage.ObjectAction<StockQtyView> {
	private static final int COLUMN_WIDTH = 48;
	/**
	 * Row chosen in the stock table, or null when the editor is opened without a selection.
	 */
	private StockQtyView stockQty;
	/**
	 * Active stocks, loaded lazily by getStocks and then reused by createObject and createForm.
	 */
	private List<StockRef> stocks;
	/**
	 * True only when the selected row's article has the uniqueArticle type; it picks the quantity
	 * element in createForm.
	 */
	private boolean uniqueArticle;
	
	@Override
	public void selectionChanged(StockQtyView stockQty) {
		// Only stored here; it takes effect when the next object and form are built.
		this.stockQty = stockQty;
	}
	
	@Override
	protected InventoryModel createObject() {
		InventoryModel model = new InventoryModel();
		if (stockQty != null) {
			Article article = Backend.read(Article.class, stockQty.articleId);
			model.article = ViewUtils.view(article, new ArticleRef());
			model.stock = Backend.read(StockRef.class, stockQty.stockPlaceId);
			// A missing stock quantity counts as zero, so the transaction's fromQty is never null
			// on this path.
			model.oldQty = stockQty.qty != null ? stockQty.qty : BigDecimal.ZERO;
			model.articleUnit = article.articleBase.articleUnit;
			uniqueArticle = article.articleBase.type == ArticleType.uniqueArticle;
			// A unique article starts with the new quantity equal to the old one and is edited
			// with a BinaryQtyFormElement.
			if (uniqueArticle) {
				model.qty = model.oldQty;
			}
		} else {
			model.oldQty = BigDecimal.ZERO; // inventory on a new place -> Stock is 0
			// With exactly one active stock it is preselected; the combo box then uses
			// NO_NULL_STRING so it offers no empty choice.
			if (getStocks().size() == 1) {
				model.stock = getStocks().get(0);
			}
			uniqueArticle = false;
		}
		return model;
	}
	
	@Override
	protected Form<InventoryModel> createForm() {
		// Eight columns of width 48; the spans fill one line in both modes: 3+2+1+1+1 = 8 with a
		// row, 4+2+1+1 = 8 without.
		Form<InventoryModel> form = new Form<>(true, 8, COLUMN_WIDTH);
		FormElementList formElementList = new FormElementList();
		if (stockQty != null) {
			formElementList.add(readonly(InventoryModel.$.article), 3);
			formElementList.add(readonly(InventoryModel.$.stock), 2);
			
			formElementList.add(readonly(InventoryModel.$.oldQty), 1);
		} else {
			formElementList.add(new ArticleRefFormElement(InventoryModel.$.article, ArticleType.article), 4);

			List<StockRef> stocks = getStocks();
			formElementList.add(new ComboBoxFormElement<>(InventoryModel.$.stock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : ""), 2);
		}
		formElementList.add(uniqueArticle ? new ArticleForm.BinaryQtyFormElement(InventoryModel.$.qty) : InventoryModel.$.qty, 1);
		formElementList.add(readonly(InventoryModel.$.articleUnit), 1);
		
		form.line(formElementList.toArray());
		
		if (stockQty == null) {
			// Picking an article rereads it from the backend to fill its unit; clearing the
			// article clears the unit.
			form.addDependency(InventoryModel.$.article, (articleRef, given1) -> {
				
				return articleRef != null ? Backend.read(Article.class, articleRef.id).articleBase.articleUnit : null;
			}, InventoryModel.$.articleUnit);
		}
		return form;
	}
	
	/**
	 * Loads the list once per editor instance, so both callers see the same stocks.
	 */
	private List<StockRef> getStocks() {
		if (stocks == null) {
			stocks = StockRef.getActives();
		}
		return stocks;
	}

	@Override
	protected InventoryModel save(InventoryModel model) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.inventory;
		// Source and target are the same article and place; for example, old 5 and counted 3 give
		// fromQty 5 and toQty 3.
		trx.fromArticle = trx.toArticle = model.article;
		trx.fromStock = trx.toStock = model.stock;
		trx.fromQty = model.oldQty;
		trx.toQty = model.qty;
		Backend.execute(trx);
		return null;
	}

	public static class InventoryModel {
		public final static InventoryModel $ = Keys.of(InventoryModel.class);
		
		@NotEmpty
		public ArticleRef article;

		@NotEmpty
		public StockRef stock;

		/**
		 * zeroAllowed lets 0 pass the not-empty check; both quantities allow up to 3 decimals.
		 */
		@NotEmpty(zeroAllowed = true)
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal oldQty;

		@NotEmpty(zeroAllowed = true)
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		public ArticleUnit articleUnit;
	}

}
