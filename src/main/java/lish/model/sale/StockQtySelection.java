/*
 * Builds the list of stock quantities from which a position picks its source stock and charge.
 * of() loads the article's quantities ordered by stock and groups them by article and charge. It
 * then drops picking stocks, and stocks other than the given source, and preselects the first
 * entry that covers the requested quantity. The constructor requires a single-entry list to arrive
 * preselected; of() meets this by falling back to the only item. The query methods report on the
 * offered values.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.model.document.BusinessPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

public class StockQtySelection extends Selection<StockQty> {

	public StockQtySelection() {
		// Null values skip the single-entry check.
		this(null, null);
	}
	
	public StockQtySelection(StockQty selectedValue, List<StockQty> values) {
		super(selectedValue, values);
		
		// This is an identity comparison, so the sole entry object itself must be the selected
		// one.
		if (values != null && values.size() == 1 && selectedValue != values.get(0)) {
			throw new IllegalArgumentException("Bei nur einem Lagerplatz muss dieser vorselektiert sein");
		}
	}
	
	public static StockQtySelection of(BusinessPosition.PositionArticle article, Stock.StockRef fromStock, BigDecimal qty) {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).order(StockQty.$.stock));
		stockQtys = StockQty.groupByArticleAndCharge(stockQtys);
		StockQty selectedValue = null;
		List<StockQty> items = new ArrayList<>();
		
		for (StockQty stockQty : stockQtys) {
			if (fromStock != null && !EqualsHelper.equalsById(stockQty.getStock(), fromStock)) {
				continue;
			}
			if (stockQty.stock.type == Stock.StockType.picking) {
				continue;
			}
			// Each kept entry is tagged with the article it was offered for.
			stockQty.positionArticle = article;
			items.add(stockQty);
			// The first fit in stock order wins. For qty 5 and entries holding 3, 8 and 10, the
			// entry with 8 is selected.
			if (selectedValue == null && qty != null) {
				if (stockQty.qty.compareTo(qty) >= 0) {
					selectedValue = stockQty;
				}
			}
		}
		// A lone candidate is selected even if it holds less than qty, which keeps the constructor
		// check from throwing.
		if (selectedValue == null && items.size() == 1) {
			selectedValue = items.get(0);
		}
		
		return new StockQtySelection(selectedValue, items);
	}
	
	public Stock.StockRef getStock() {
		return selectedValue != null ? selectedValue.stock : null;
	}
	
	public boolean stockQtyEmpty() {
		return values.isEmpty();
	}

	public boolean exactOne() {
		if (values.size() == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every stock id is compared with the first entry's; any difference means several stocks.
	 */
	public boolean moreThanOneStock() {
		Stock.StockRef stock = null;
		for (StockQty stockQty : values) {
			if (stock == null) {
				stock = stockQty.stock;
			} else {
				if (!stock.id.equals(stockQty.stock.id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean moreThanOneChargeForStock() {
		// For each stock id the first stock item seen is kept, and a different item on the same
		// stock returns true. Entries without a stock item are ignored.
		Map<Integer, StockItem> chargeByStockId = new HashMap<>();
		for (StockQty stockQty : values) {
			if (stockQty.stockItem != null) {
				if (!chargeByStockId.containsKey(stockQty.stock.id)) {
					chargeByStockId.put(stockQty.stock.id, stockQty.stockItem);
				} else {
					if (!chargeByStockId.get(stockQty.stock.id).id.equals(stockQty.stockItem.id)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
