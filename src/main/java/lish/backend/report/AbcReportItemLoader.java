/*
 * Loads all invoices except cancelled and replaced ones, optionally bounded by the filter dates
 * inclusive. It then adds the quantity and value of each article or returned-article position into
 * one item per group id. The group id is the customer id, the article id, or a code id taken from
 * the article's ArticleBase, which is read once per id and cached. Returned positions count
 * negative. Items keep first-seen order, and text is set only for the customer and article
 * groupings.
 */
package lish.backend.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.document.Calculation;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.report.SaleAbcReportPage.AbcReportFilter;
import lish.report.SaleAbcReportPage.AbcReportGrouping;
import lish.report.SaleAbcReportPage.AbcReportItem;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

/**
 * Summiert Menge und Wert der Artikelpositionen aller gültigen Rechnungen (nicht storniert oder
 * ersetzt) im Zeitraum des Filters, gruppiert nach Kunde, Artikel, Artikelgruppe, Verkaufskategorie
 * oder Marke. groupId ist die Id des Kunden, Artikels bzw. Codes. Die Texte der Codes und die
 * Rangfolge setzt die SaleAbcReportPage.
 */
public record AbcReportItemLoader(AbcReportFilter filter) implements Transaction<List<AbcReportItem>> {

	@Override
	public List<AbcReportItem> execute() {
		// Without a grouping there is nothing to group by, so no invoices are loaded.
		if (filter.grouping == null) {
			return new ArrayList<>();
		}
		Criteria criteria = By.field(Invoice.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.cancelled)
				.and(By.field(Invoice.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.replaced));
		if (filter.from != null) {
			criteria = criteria.and(By.field(Invoice.$.date, FieldOperator.greaterOrEqual, filter.from));
		}
		if (filter.to != null) {
			criteria = criteria.and(By.field(Invoice.$.date, FieldOperator.lessOrEqual, filter.to));
		}
		List<Invoice> invoices = find(Invoice.class, criteria);

		Map<Integer, ArticleBase> articleBases = new HashMap<>();
		Map<Integer, AbcReportItem> itemsByGroupId = new LinkedHashMap<>();
		for (Invoice invoice : invoices) {
			for (InvoicePosition position : invoice.positions) {
				// Only article and returned-article positions are counted; every other position
				// type is skipped.
				if (position.type != BusinessPosition.PositionType.article && position.type != BusinessPosition.PositionType.articleReturned) {
					continue;
				}
				Integer groupId;
				String text = null;
				if (filter.grouping == AbcReportGrouping.customer) {
					// Invoices without a customer cannot be assigned to a group and are skipped.
					if (invoice.customer == null) {
						continue;
					}
					groupId = invoice.customer.id;
					text = Rendering.toString(invoice.customer);
				} else {
					if (position.article == null) {
						continue;
					}
					if (filter.grouping == AbcReportGrouping.article) {
						groupId = position.article.id;
						text = Rendering.toString(position.article);
					} else {
						// The cache avoids reading the same ArticleBase again for every position
						// that uses it.
						ArticleBase articleBase = position.article.articleBase != null
								? articleBases.computeIfAbsent(position.article.articleBase.id, id -> read(ArticleBase.class, id))
								: null;
						// The text stays null here; positions without a base or code get a null
						// group id and are collected in one item under the null key.
						groupId = groupId(articleBase);
					}
				}
				BigDecimal qty = position.qty;
				BigDecimal value = position.value;
				if (position.type == BusinessPosition.PositionType.articleReturned) {
					// Only positive numbers are negated, so a returned position stored as 3 counts
					// -3, while one stored as -3 stays -3.
					qty = qty != null && qty.signum() > 0 ? qty.negate() : qty;
					value = value != null && value.signum() > 0 ? value.negate() : value;
				}
				// The first position of a group creates its item with zero totals and that
				// position's text.
				AbcReportItem item = itemsByGroupId.get(groupId);
				if (item == null) {
					item = new AbcReportItem();
					item.groupId = groupId;
					item.text = text;
					item.qty = BigDecimal.ZERO;
					item.value = BigDecimal.ZERO;
					itemsByGroupId.put(groupId, item);
				}
				item.qty = Calculation.add(item.qty, qty);
				item.value = Calculation.add(item.value, value);
			}
		}
		return new ArrayList<>(itemsByGroupId.values());
	}

	/**
	 * Reached only for articleGroup, salesCategory and articleBrand, because customer and article
	 * are handled before the call.
	 */
	private Integer groupId(ArticleBase articleBase) {
		if (articleBase == null) {
			return null;
		}
		switch (filter.grouping) {
		case articleGroup: return articleBase.articleGroup != null ? articleBase.articleGroup.id : null;
		case salesCategory: return articleBase.salesCategory != null ? articleBase.salesCategory.id : null;
		case articleBrand: return articleBase.articleBrand != null ? articleBase.articleBrand.id : null;
		default: throw new IllegalArgumentException("Unexpected value: " + filter.grouping);
		}
	}
}
