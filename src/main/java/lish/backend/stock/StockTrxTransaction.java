/*
 * Records one stock movement and keeps the stored quantities consistent with it. execute copies
 * the editor-filled public fields into a new StockTrx. Before that, it resolves a stock item that
 * is not yet stored, then links the document position that matches the type and validates. A
 * normal movement is inserted, and the StockQty rows of its to and from stock are then recomputed.
 * An inventory first marks earlier matching transactions as no longer relevant, so the counted
 * quantity replaces them. Quantities are recomputed from sums over the relevant transactions
 * rather than adjusted by the moved amount, and the article total is recomputed last.
 */
package lish.backend.stock;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.document.BusinessPosition;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Charge;
import lish.model.stock.RelocationPosition;
import lish.model.stock.SerializedArticle;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;
import lish.repository.LisheaneRepository;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	public StockTrxType type;
	
	/**
	 * Either side may be null: a movement with only a to side changes only the to stock, and one
	 * with only a from side changes only the from stock.
	 */
	public ArticleRef fromArticle;
	public BigDecimal fromQty;
	public StockRef fromStock;
	public StockItem stockItem;
	public ArticleRef toArticle;
	public BigDecimal toQty;
	public StockRef toStock;
	
	// documents
	public IntakePosition intakePosition;
	public DeliveryPosition deliveryPosition;
	public RelocationPosition relocationPosition;
	
	public SalePosition salePosition;
	public PurchasePosition purchasePosition;
	// For adding positions while consumation or delivery
	public Sale project; 
	
	/**
	 * Prefills an inventory for the same stock, article and item, with toQty set to the stored
	 * quantity and fromQty set to zero, so the recount starts from the current amount.
	 */
	public static StockTrxTransaction from(StockQty stockQty) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.inventory;
		trx.fromStock = trx.toStock = stockQty.stock;
		trx.fromArticle = trx.toArticle = stockQty.article;
		trx.stockItem = stockQty.stockItem;
		trx.fromQty = BigDecimal.ZERO;
		trx.toQty = stockQty.qty;
		return trx;
	}

	/**
	 * Returns the property name of a key object from the model, such as StockTrx.$.toQty.
	 */
	public static String name(Object key) {
		return Keys.getProperty(key).getName();
	}
	
	@Override
	public StockTrx execute() {
		// A stock item entered in an editor (charge or serial number, not stored yet) is looked up
		// or created first, for the article the charge or serial number names.
		if (stockItem != null && stockItem.id == null) {
			Charge charge = stockItem.charge;
			SerializedArticle serializedArticle = stockItem.serializedArticle;
			// The article of the stock item comes from the charge, else from the serialized
			// article, else from toArticle, else from fromArticle.
			ArticleRef article = charge != null && charge.article != null ? charge.article : serializedArticle != null && serializedArticle.article != null ? serializedArticle.article : toArticle != null ? toArticle : fromArticle;
			// The expiry date comes only from a charge; a serial number alone gives null.
			stockItem = StockItem.getOrCreate(repository(), article, charge != null ? charge.number : null, serializedArticle != null ? serializedArticle.serialNumber : null, charge != null ? charge.expiryDate : null);
		}

		StockTrx trx = new StockTrx();
		trx.type = type;
		
		trx.fromArticle = fromArticle;
		trx.fromQty = fromQty;
		trx.fromStock = fromStock;
		
		trx.stockItem = stockItem;
		
		trx.toArticle = toArticle;
		trx.toQty = toQty;
		trx.toStock = toStock;
		
		// These two flags decide whether the transaction counts in the sums of updateQty and
		// updateArticleQty.
		trx.fromStockRelevant = trx.type.isFromStockRelevant();
		trx.toStockRelevant = trx.type.hasTo();
		
		// Links only the position whose kind matches the type; other types such as inventory leave
		// documentPosition null.
		if (type == StockTrxType.intake) {
			trx.documentPosition = intakePosition != null ? intakePosition.id : null;
		} else if (type == StockTrxType.purchase) {
			trx.documentPosition = purchasePosition != null ? purchasePosition.id : null;
		} else if (type == StockTrxType.delivery || type == StockTrxType.picking) {
			trx.documentPosition = deliveryPosition != null ? deliveryPosition.id : null;
		} else if (type == StockTrxType.sale) {
			trx.documentPosition = salePosition != null ? salePosition.id : null;
		} else if (type == StockTrxType.relocation) {
			trx.documentPosition = relocationPosition != null ? relocationPosition.id : null;
		}
		
		// For a consumation or a delivery with a project, a new sale position is added to the
		// project, and its id replaces any delivery position set above.
		if ((type == StockTrxType.consumation || type == StockTrxType.delivery) && project != null) {
			trx.documentPosition = addPosition(project, fromArticle, fromQty, stockItem).id;
		}
				
		// Validation runs before the transaction is inserted. Each message key and text are joined
		// into the exception text, for example "toQty: ..., type: ...".
		List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			throw new IllegalArgumentException(validationMessages.stream().map(a -> a.getKey() + ": " + a.getFormattedText()).collect(Collectors.joining(", ")));
		}

		if (trx.type == StockTrxType.inventory) {
			executeInventory(trx);
		} else {
			// The insert comes first, so that the sums in updateQty include this transaction.
			trx.id = (Long) repository().insert(trx);
			if (trx.toStock != null) {
				updateQty(trx.toStock, trx.toArticle, stockItem);
			}
			if (trx.fromStock != null) {
				updateQty(trx.fromStock, trx.fromArticle, stockItem);
			}
		}
		// Article totals are recomputed after the stock rows. The second call is skipped when both
		// sides name the same article id, because one recount covers it.
		if (fromArticle != null) {
			updateArticleQty(fromArticle);
		}
		if (toArticle != null && !EqualsHelper.equalsById(fromArticle, toArticle)) {
			updateArticleQty(toArticle);
		}
		return trx;
	}
	
	/**
	 * The order matters: earlier transactions are marked irrelevant before the insert, so the new
	 * one keeps its flags. Only the to stock is then recomputed.
	 */
	void executeInventory(StockTrx trx) {
		setPreviousTrxToNotStockRelevant(trx.toArticle, trx.toStock, trx.stockItem);
		trx.id = (Long) repository().insert(trx);
		updateQty(trx.toStock, trx.toArticle, trx.stockItem);
	}
	
	/**
	 * Clears toStockRelevant on earlier transactions that moved this article into this stock for
	 * the same item, and fromStockRelevant on those that moved it out. With an SQL repository this
	 * is done by two bulk UPDATEs; otherwise each match is found and updated.
	 */
	void setPreviousTrxToNotStockRelevant(ArticleRef article, StockRef stock, StockItem stockItem) {
		Repository repository;
		if ((repository = repository()) instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository;
			
			// Parameters are ordered as new value false, matched value true, article id, stock id,
			// then item id. Without an item, the IS NULL clause takes no parameter, so the array
			// has four entries.
			Serializable[] parameters = stockItem != null ?
				new Serializable[] {Boolean.FALSE, Boolean.TRUE, article.id, stock.id, stockItem.id} :
				new Serializable[] {Boolean.FALSE, Boolean.TRUE, article.id, stock.id};

			String sql = "UPDATE " + $(StockTrx.class)
					+ " SET " + $(StockTrx.$.toStockRelevant) + " = ?"
					+ " WHERE " + $(StockTrx.$.toStockRelevant) + " = ?"
					+ " AND " + $(StockTrx.$.toArticle) + " = ?"
					+ " AND " + $(StockTrx.$.toStock) + " = ?"
					+ " AND " + $(StockTrx.$.stockItem) + (stockItem != null ? " = ?" : " IS NULL")
					;
			sqlRepository.execute(sql, parameters);
			
			sql = "UPDATE " + $(StockTrx.class)
				+ " SET " + $(StockTrx.$.fromStockRelevant) + " = ?"
				+ " WHERE " + $(StockTrx.$.fromStockRelevant) + " = ?"
				+ " AND " + $(StockTrx.$.fromArticle) + " = ?"
				+ " AND " + $(StockTrx.$.fromStock) + " = ?"
				+ " AND " + $(StockTrx.$.stockItem) + (stockItem != null ? " = ?" : " IS NULL")
				;
			// The same parameter array fits, because the second statement has its placeholders in
			// the same order.
			sqlRepository.execute(sql, parameters);
			
		} else {
			// A null item id is passed when there is no item, matching the IS NULL condition of
			// the SQL path.
			List<StockTrx> stockTrxs = repository().find(StockTrx.class, 
					By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, article.id)).and(By.field(StockTrx.$.toStock.id, stock.id)).and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
			stockTrxs.forEach(s -> {
				s.toStockRelevant = false; repository().update(s);
			});
			stockTrxs = repository().find(StockTrx.class, 
					By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, article.id)).and(By.field(StockTrx.$.fromStock.id, stock.id)).and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
			stockTrxs.forEach(s -> {
				s.fromStockRelevant = false; repository().update(s);
			});
		}
	}
	
	/**
	 * The quantity is the relevant toQty into this stock minus the relevant fromQty out of it, for
	 * one article and item. For example, an intake of 10 and a delivery of 3 give 7. A zero result
	 * deletes the StockQty row or creates none, so rows exist only for non-zero quantities.
	 */
	void updateQty(StockRef stock, ArticleRef article, StockItem stockItem) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, article.id)).and(By.field(StockTrx.$.toStock.id, stock.id)).and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, article.id)).and(By.field(StockTrx.$.fromStock.id, stock.id)).and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);
		
		boolean qtyZero = qty.signum() == 0;
		List<StockQty> stockQtyList = repository().find(StockQty.class, By.field(StockQty.$.stock, stock).and(By.field(StockQty.$.article, article).and(By.field(StockQty.$.stockItem, stockItem))));
		if (!stockQtyList.isEmpty()) {
			// Only the first matching row is used.
			StockQty stockQty = stockQtyList.get(0);
			if (!qtyZero)  {
				stockQty.qty = qty;
				repository().update(stockQty);
			} else {
				repository().delete(stockQty);
			}
		} else {
			if (!qtyZero) {
				StockQty stockQty = new StockQty();
				stockQty.article = article;
				stockQty.stock = stock;
				stockQty.stockItem = stockItem;
				stockQty.qty = qty;
				repository().insert(stockQty);
			}
		}
	}
	
	/**
	 * Same sums as updateQty, but over every stock and item of the article. The result is written
	 * to Article.qty, directly by SQL when possible.
	 */
	void updateArticleQty(ArticleRef articleRef) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, articleRef.id)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, articleRef.id)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);
		
		Repository repository;
		if ((repository = repository()) instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository;
				String sql = "UPDATE " + $(Article.class)
						+ " SET " + $(Article.$.qty) + " =  ?"
						+ " WHERE id = ?";
				sqlRepository.execute(sql, new Serializable[] {qty, articleRef.id});
		} else {
			Article article = repository().read(Article.class, articleRef.id);
			article.qty = qty;
			repository().update(article);
		}
	}
	
	/**
	 * Rereads the sale to get its current positions. The new position has qtyDone equal to qty and
	 * carries the stock item. After the sale is saved, it is reread, and its last position is
	 * returned as the stored one with its id.
	 */
	private SalePosition addPosition(Sale sale, ArticleRef articleRef, BigDecimal qty, StockItem stockItem) {
		sale = repository().read(Sale.class, sale.id);
		SalePosition position = new SalePosition();
		position.sale = sale;
		Article article = repository().read(Article.class, articleRef.id);
		position.setArticle(article, qty);
		position.qtyDone = qty;
		position.stockItem = stockItem;
		BusinessPosition.addPosition(sale.positions, position);
		new SaveDocumentTransaction<>(sale).execute();
		
		sale = repository().read(Sale.class, sale.id);
		return sale.positions.get(sale.positions.size()-1);
	}

}
