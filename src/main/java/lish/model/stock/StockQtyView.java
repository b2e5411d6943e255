/*
 * Read view of a stock quantity flattened with columns for warehouse, place, article, unit and
 * charge. It turns quantity, part quantity and unit into display text, with an empty quantity
 * shown as "0".
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.article.ArticleUnit;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.sql.EmptyObjects;

public class StockQtyView implements View<StockQty> {

	public static final StockQtyView $ = Keys.of(StockQtyView.class);

	public Long id;

	public Integer stockId;
	/**
	 * Lager oder Lagerplatzbezeichnung für den dieser Bestand gilt.
	 */
	public String stockName;

	public Integer stockPlaceId;
	
	public String stockPlaceName;
	
	public Integer articleId;
	
	@Width(70)
	public String barcode;
	
	@Width(70)
	public String number;
	
	/**
	 * Artikelbezeichnung für den Lagerplatz.
	 */
	@Width(250)
	public String name;
	
	@Width(70)
	public String variant;

	public ArticleUnit articleUnit;
	
	public BigDecimal partQty;
	
	public Long chargeId;
	
	public LocalDate expiryDate;

	public LocalDate entryDate;
	
	public String chargeNumber;

	public String serialNumber;
	
	/**
	 * Anzahl auf diesem Lagerplatz.
	 */
	public BigDecimal qty;

	/**
	 * Qty 3 with partQty 10 and a unit gives "3 x 10 " followed by the unit's rendering.
	 */
	@Width(70)
	public StringBuilder getQtyUnit() {
		if (Keys.isKeyObject(this)) return (StringBuilder) Keys.methodOf(this, "qtyUnit");
		else {
			StringBuilder s = new StringBuilder();
			s.append(!EmptyObjects.isEmpty(qty) ? Rendering.render(qty, Keys.getProperty(StockQty.$.qty)) : "0");
			addUnit(s);
			return s;
		}
	}

	public String getUnit() {
		StringBuilder s = new StringBuilder();
		addUnit(s);
		return s.toString();
	}
	
	/**
	 * compareTo ignores scale, so a partQty of 1.000 counts as 1 and is not shown; null is skipped
	 * as well.
	 */
	public void addUnit(StringBuilder s) {
		if (partQty != null && partQty.compareTo(BigDecimal.ONE) != 0) {
			s.append(" x ").append(Rendering.render(partQty, Keys.getProperty($.partQty)));
		}
		if (articleUnit != null) {
			s.append(" ").append(articleUnit.render());
		}
	}
	
}
