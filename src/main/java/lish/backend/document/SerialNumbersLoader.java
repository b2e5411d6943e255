/*
 * Lists the serial numbers of an article's serialized items through its stock quantities,
 * optionally limited to one stock. One SQL query joins the serialized articles to the stock
 * quantities, and the stock filter adds a second placeholder.
 */
package lish.backend.document;

import java.util.List;

import lish.model.stock.SerializedArticle;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;

public record SerialNumbersLoader(Integer articleId, Stock.StockRef stock) implements Transaction<List<String>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> execute() {
		String query = "SELECT " + $(SerializedArticle.$.serialNumber) + " FROM " + $(SerializedArticle.class) + " s, " + $(StockQty.class) + " sq" + " WHERE sq."
				+ $(StockQty.$.stockItem) + " = s.id" + " AND sq." + $(StockQty.$.article) + " = ?";

		if (stock != null) {
			query += " AND sq." + $(StockQty.$.stock) + " = ?";
			// Arguments follow placeholder order, article id then stock id; at most 10000 rows are
			// returned.
			return sqlRepository().find(String.class, query, 10000, articleId, stock.id);
		} else {
			return sqlRepository().find(String.class, query, 10000, articleId);
		}

	}

}
