/*
 * Holds the quantity of an article, optionally of a specific stock item, on one storage place.
 * Transient fields carry display text and the position's article for its unit. The grouping
 * helpers merge entries that share a place, a charge or both by summing qty.
 * groupByArticleAndCharge adds into the input objects, while the other two work on clones and set
 * itemText for display.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import lish.model.article.Article;
import lish.model.document.BusinessPosition;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Klasse, um Mengen für Lagerplätze zu beinhalten.
 */
public class StockQty implements Rendering {
	
	public static final StockQty $ = Keys.of(StockQty.class);

	public Long id;

	@NotEmpty
	@Comment("Der spezifische Lagerplatz, nicht das Lager.")
	public Stock.StockRef stock;
	
	// Nicht @NotEmpty: die Zeilen im ArticleStockQtyEditor haben noch keinen Artikel, er wird
	// erst beim Buchen gesetzt (StockTrxTransaction)
	@Comment("Kann ein Artikel oder eine Verpackungseinheit sein")
	public Article.ArticleRef article;

	/**
	 * Optional; when set, getCharge loads it to find the charge.
	 */
	public StockItem stockItem;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Anzahl Artikel. Wenn der Artikel eine Verpackungseinheit ist wird hier die Anzahl VE angezeigt, für die Anzahl Artikel muss somit noch multipliziert werden")
	public BigDecimal qty;
	
	/**
	 * Used only by getQtyUnit to append the article unit.
	 */
	public transient BusinessPosition.PositionArticle positionArticle;
	
	@Size(63000)
	public transient String itemText;

	@Size(63000)
	public transient String itemDescription;

	/**
	 * Resolves the warehouse of the place through StockRef.getStock; null when no place is set.
	 */
	public Stock.StockRef getStock() {
		return stock != null ? stock.getStock() : null;
	}

	@Override
	public CharSequence render() {
		// Falls back to toString when no itemText was set, for example by the grouping helpers.
		return !StringUtils.isEmpty(itemText) ? itemText : toString();
	}
	
	public CharSequence renderDescription() {
		return itemDescription;
	}
	
	public String getQtyString() {
		return Rendering.render(qty, Keys.getProperty($.qty)).toString();
	}
	
	/**
	 * Quantity rendered with the qty property's decimal settings, followed by the position
	 * article's unit when present.
	 */
	public String getQtyUnit() {
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(qty, Keys.getProperty($.qty)));
		if (positionArticle != null && positionArticle.articleBase.articleUnit != null) {
			s.append(" ").append(positionArticle.articleBase.articleUnit.render());
		}
		return s.toString();
	}

	
	public String createItemText() {
		return stock.render() + " (" + getQtyString() + ")";
	}
	
	public String createItemTextFromStock() {
		String itemText = "";
		if (stock != null) {
			itemText = stock.render();
		}
		return itemText;
	}
	
	/**
	 * Charge number with quantity and unit in parentheses, such as "C1 (5 kg)"; without a charge
	 * just the quantity and unit.
	 */
	public String createItemTextFromCharge() {
		String itemText = "";
		Charge charge = getCharge();
		if (charge != null) {
			itemText = charge.number;
		}
		String availableText = getQtyUnit();
		if (itemText.isEmpty()) {
			itemText = availableText;
		} else {
			itemText = itemText + " (" + availableText + ")";
		}
		return itemText;
	}
	
	/**
	 * Place name, then ": " and the direct charge number if any, then the quantity, such as "Shelf
	 * 1: C1 (5)".
	 */
	public String createSearchText() {
		String itemText = stock.render();
		if (stockItem != null && stockItem.charge != null) {
			itemText += ": ";
			itemText += stockItem.charge.number;
		}
		itemText += " (" + getQtyString() + ")";
		return itemText;
	}

	/**
	 * Loads the stock item first; for a serialized article the charge linked to the serial is
	 * returned rather than the item's own.
	 */
	public Charge getCharge() {
		if (stockItem != null) {
			stockItem.load();
			if (stockItem.serializedArticle != null) {
				return stockItem.serializedArticle.charge;
			} else {
				return stockItem.charge;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Compares article and stock item by id.
	 */
	private boolean sameItem(StockQty s) {
		if (EqualsHelper.equalsById(this.article, s.article) && 
				EqualsHelper.equalsById(this.stockItem, s.stockItem)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares article and effective charge by id; both getCharge calls may load from the backend.
	 */
	private boolean sameCharge(StockQty s) {
		if (EqualsHelper.equalsById(this.article, s.article) && 
				EqualsHelper.equalsById(this.getCharge(), s.getCharge())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Merges entries with the same place id and the same article and charge by adding qty into the
	 * first such entry, which changes the input objects. Places 7, 7 with article A, charge C1 and
	 * qty 2 and 3 give one entry with 5. Lists with zero or one entry come back unchanged, and a
	 * null qty on a later entry is skipped.
	 */
	public static List<StockQty> groupByArticleAndCharge(List<StockQty> list) {
		if (list.size() > 1) {
			List<StockQty> result = new ArrayList<>();
			for (StockQty stockQty : list) {
				boolean added = false;
				for (StockQty s : result) {
					if (s.stock.id.equals(stockQty.stock.id)) {
						if (s.sameCharge(stockQty)) {
							if (stockQty.qty != null) {
								s.qty = s.qty.add(stockQty.qty);
							}
							added = true;
							break;
						}
					}
				}
				if (!added) {
					result.add(stockQty);
				}
			}
			return result;
		} else {
			return list;
		}
	}
	
	/**
	 * Merges across all places, then sets itemText to charge and quantity.
	 */
	public static List<StockQty> groupByCharge(List<StockQty> list) {
		List<StockQty> grouped = group(list, (s1, s2) -> s1.sameCharge(s2));
		grouped.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
		return grouped;
	}

	/**
	 * Merges by place id, then sets itemText to the place name.
	 */
	public static List<StockQty> groupByStock(List<StockQty> list) {
		List<StockQty> grouped = group(list, (s1, s2) -> s1.stock.id.equals(s2.stock.id));
		grouped.forEach(sq -> sq.itemText = sq.createItemTextFromStock());
		return grouped;
	}

	/**
	 * Clones the first entry of each group so inputs stay unchanged, then adds later matches' qty
	 * into that clone; groups keep first-seen order. A null list gives an empty immutable list.
	 */
	private static List<StockQty> group(List<StockQty> list, BiFunction<StockQty, StockQty, Boolean> groupBy) {
		if (list != null) {
			List<StockQty> result = new ArrayList<>();
			for (StockQty stockQty : list) {
				boolean added = false;
				for (StockQty s : result) {
					if (groupBy.apply(stockQty, s)) {
						s.qty = s.qty.add(stockQty.qty);
						added = true;
						break;
					}
				}
				if (!added) {
					result.add(CloneHelper.clone(stockQty));
				}
			}
			return result;
		} else {
			return List.of();
		}
	}

}
