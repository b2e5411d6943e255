/*
 * Builds and runs one SQL query listing stock quantities with article data, the stock place, its
 * parent stock and, optionally, charge details. It runs either for a filter from the stock
 * quantity page or for a single article id together with the package articles that contain it.
 * With charges shown, each stock quantity row is listed; otherwise quantities are summed per
 * article, stock and place. The nested transaction reports whether any stock quantity refers to a
 * variant article.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.article.StockQtyTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class StockQtyViewLoader implements Transaction<List<StockQtyView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Exactly one of filter and id is set, depending on which constructor was used.
	 */
	private final StockQtyTablePage.StockQtyFilter filter;
	private final Integer id;
	
	public static class HasStockQtyWithVariantTransaction implements Transaction<Boolean> {
		private static final long serialVersionUID = 1L;

		@Override
		public Boolean execute() {
			String query = "SELECT a.id AS " + $(StockQtyView.$.articleId) + " FROM " + $(StockQty.class) + " q"
					+ " LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id"
					+ " WHERE a." + $(Article.$.variant) + " IS NOT NULL";
			// A limit of one row suffices because only existence matters.
			List<StockQtyView> stockQtyWithVariants = sqlRepository().find(StockQtyView.class, query, 1);
			return !stockQtyWithVariants.isEmpty();
		}
	}

	public StockQtyViewLoader(StockQtyTablePage.StockQtyFilter filter) {
		this.id = null;
		this.filter = filter;
	}

	public StockQtyViewLoader(int id) {
		this.id = id;
		this.filter = null;
	}

	@Override
	public List<StockQtyView> execute() {
		// The id constructor leaves filter null, so per-article lists always include charge rows.
		boolean charges = filter == null || filter.charges;
		List<Object> parameters = new ArrayList<>();
		
		// In grouped mode MIN(q.id) gives each summed row a stable id.
		String select = (charges ? "q.id" : "MIN(q.id)") + " AS id, a.id AS " + $(StockQtyView.$.articleId) + ", s.id AS " + $(StockQtyView.$.stockId) + ", sp.id AS " + $(StockQtyView.$.stockPlaceId)
				+ ", sp." + $(Stock.$.name) + " AS " + $(StockQtyView.$.stockPlaceName) + ", COALESCE(s." + $(Stock.$.name) + ", sp." + $(Stock.$.name) + ") AS " + $(StockQtyView.$.stockName)
				+ ", a." + $(Article.$.barcode) + ", a." + $(Article.$.number) + ", a." + $(Article.$.name) + ", a." + $(Article.$.variant)
				+ ", b." + $(ArticleBase.$.articleUnit) + ", p." + $(ArticlePart.$.qty) + " AS " + $(StockQtyView.$.partQty)
				+ ", ";
		String qtySelect = "q." + $(StockQty.$.qty);
		if (charges) {
			select += qtySelect + ", c.id AS " + $(StockQtyView.$.chargeId) + ", c." + $(Charge.$.number) + " AS " + $(StockQtyView.$.chargeNumber)
				+ ", c." + $(Charge.$.expiryDate)
				+ ", c." + $(Charge.$.entryDate);		
		} else {
			select += "SUM(" + qtySelect + ")" + " AS " + $(StockQtyView.$.qty);
		}
		
		String query = "SELECT " + select
				+ " FROM " + $(StockQty.class) + " q"
				+ " LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id"
				+ " LEFT JOIN " + $(ArticleBase.class) + " b ON a." + $(Article.$.articleBase) + " = b.id"
				+ " LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ?"
				+ " LEFT JOIN " + $(Stock.class) + " sp ON q." + $(StockQty.$.stock) + " = sp.id"
				+ " LEFT JOIN " + $(Stock.class) + " s ON sp." + $(Stock.$.stock) + " = s.id ";
		if (charges) {
			query += "LEFT JOIN " + $(Charge.class) + " c ON q." + $(StockQty.$.stockItem) + " = c.id ";
		}
		// The always-true condition lets each optional filter start with AND.
		query += "WHERE 1 = 1";
		parameters.add(true);

		if (filter != null)  {
			String v = filter.article;
			if (!StringUtils.isEmpty(v)) {
				// A value without % is wrapped to match anywhere, for example bolt becomes %bolt%;
				// a value containing % is used as given. The same value fills all four ilike
				// placeholders.
				if (!v.contains("%")) {
					v = "%" + v + "%";
				}
				query += " AND (a." + $(Article.$.number) + " ilike ?" + " OR a." + $(Article.$.name) + " ilike ?" + " OR a." + $(Article.$.barcode) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
				parameters.add(v);
				parameters.add(v);
				parameters.add(v);
				parameters.add(v);
			}
			// The filter matches the parent stock, not the stock place; quantities directly in the
			// stock have no parent stock and match the place itself.
			if (filter.stock != null) {
				query += " AND COALESCE(s.id, sp.id) = ?";
				parameters.add(filter.stock.id);
			}
		}

		if (id != null) {
			// Matches the article itself or any package whose part is this article. For id 7,
			// packages with a part row pointing at 7 are listed too; the parameters are bound in
			// the order id, true, id.
			query += " AND (a.id = ? OR a.id IN (SELECT pa.id FROM " + $(ArticlePart.class) + " pa WHERE pa." + $(ArticlePart.$.isPackage) + " = ? AND pa." + $(ArticlePart.$.part) + " = ?))";
			parameters.add(id);
			parameters.add(true);
			parameters.add(id);
		}
		
		if (!charges) {
			// Grouping runs only without charges, and the non-aggregated columns used by the sum
			// are grouped along with the ids.
			query += " GROUP BY " + $(StockQtyView.$.articleId) + ", " + $(StockQtyView.$.stockId) + ", " + $(StockQtyView.$.stockPlaceId) + ", b." + $(ArticleBase.$.articleUnit) + ", p." + $(ArticlePart.$.qty);
		}

		query += " ORDER BY " + $(StockQtyView.$.stockName) + ", " + $(StockQtyView.$.stockPlaceName) + ", " + $(StockQtyView.$.number);
		
		// At most 10000 rows are returned.
		return sqlRepository().find(StockQtyView.class, query, 10000, parameters.toArray());
	}
}
