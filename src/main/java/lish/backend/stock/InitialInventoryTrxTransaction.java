/*
 * Records an opening stock for an article at a stock. It writes an inventory StockTrx that goes
 * from zero to qty, a StockQty row holding qty, and sets the article's qty column directly with
 * SQL. The relevance flags come from the transaction type before validation, and a failed
 * validation throws before anything is written.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class InitialInventoryTrxTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	public Article.ArticleRef article;
	@NotEmpty(zeroAllowed = true)
	public BigDecimal qty;
	@NotEmpty
	public Stock.StockRef stock;
	public StockItem stockItem;

	public InitialInventoryTrxTransaction() {
	}

	@Override
	public Void execute() {
		execute(sqlRepository());

		return null;
	}

	/**
	 * This overload takes an explicit SqlRepository and returns the inserted transaction.
	 */
	public StockTrx execute(SqlRepository repository) {
		StockTrx trx = new StockTrx();
		trx.type = StockTrxType.inventory;
		trx.fromArticle = article;
		trx.fromQty = BigDecimal.ZERO;
		trx.fromStock = stock;
		trx.stockItem = stockItem;
		trx.toArticle = article;
		trx.toQty = qty;
		trx.toStock = stock;
		
		trx.fromStockRelevant = trx.type.isFromStockRelevant();
		trx.toStockRelevant = trx.type.hasTo();
		
		List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			// All messages are joined into one exception text, in the form "key: text, key: text".
			throw new IllegalArgumentException(validationMessages.stream().map(a -> a.getKey() + ": " + a.getFormattedText()).collect(Collectors.joining(", ")));
		}
		repository.insert(trx);		
		
		StockQty stockQty = new StockQty();
		stockQty.article = article;
		stockQty.stock = stock;
		stockQty.stockItem = stockItem;
		stockQty.qty = qty;
		repository.insert(stockQty);
		
		// The article quantity is overwritten with qty, not increased by it.
		String sql = "UPDATE " + $(Article.class) + " SET " + $(Article.$.qty) + " =  ? WHERE id = ?";
		repository.execute(sql, qty, article.id);
		
		return trx;
	}
}
