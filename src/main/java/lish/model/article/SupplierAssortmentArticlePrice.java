/*
 * A price in a supplier's assortment with optional criteria, a minimum quantity and an inclusive
 * date range, plus a required currency. It builds its criteria text, rendering, matching and
 * ordering the same way as ArticlePrice, but without a tariff.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class SupplierAssortmentArticlePrice implements Validation, Rendering, Comparable<SupplierAssortmentArticlePrice> {

	public static final SupplierAssortmentArticlePrice $ = Keys.of(SupplierAssortmentArticlePrice.class);

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate from;

	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate to;

	@Size(3)
	@NotEmpty
	@Comment("Falls nicht Basiswährung: nur anwendbar wenn der Auftrag in dieser Währung gestellt wird")
	public String currency;

	@Decimal(2)
	@NotEmpty
	public BigDecimal price;

	public String getCriteriaText() {
		// On the key object the property is declared as depending on minQty, from and to;
		// otherwise a minimum of exactly one is left out of the text.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "criteriaText", minQty, from, to);
		}
		List<String> parts = new ArrayList<>();
		if (minQty != null && minQty.compareTo(BigDecimal.ONE) != 0) {
			parts.add("Min. " + Rendering.render(minQty, Keys.getProperty($.minQty)));
		}
		if (from != null) {
			parts.add("Von: " + Rendering.render(from));
		}
		if (to != null) {
			parts.add("Bis: " + Rendering.render(to));
		}
		return String.join(", ", parts);
	}

	public String getPriceCcy() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "priceCcy", price, currency);
		}
		return Rendering.render(price, Keys.getProperty($.price)) + " " + currency;
	}

	@Override
	public List<ValidationMessage> validate() {
		// Only a reversed range is reported, on the to field. Unlike ArticlePrice, the currency is
		// not part of the emptiness check, so a price with neither minQty nor dates is always
		// flagged on minQty; otherwise null is returned.
		if (to != null && from != null && !InvalidValues.isInvalid(from) && !InvalidValues.isInvalid(to)) {
			if (to.isBefore(from)) {
				return List.of(Validation.createInvalidValidationMessage($.to));
			}
		}
		if (minQty == null && to == null && from == null) {
			return List.of(Validation.createEmptyValidationMessage($.minQty));
		} else {
			return null;
		}
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(getCriteriaText());
		if (!s.isEmpty()) {
			s.append(": ");
		}
		s.append(getPriceCcy());
		return s;
	}


	public boolean matches(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		// Both ends of the date range are inclusive, so a price whose to is a given day still
		// matches on that day. A null qty, date or currency skips its check.
		if (qty != null && this.minQty != null) {
			if (qty.compareTo(this.minQty) < 0) return false;
		}
		if (date != null) {
			if (from != null && date.compareTo(from) < 0) return false;
			if (to != null && date.compareTo(to) > 0) return false;
		}
		if (currency != null && !StringUtils.equals(this.currency, currency)) return false;
		return true;
	}

	@Override
	public int compareTo(SupplierAssortmentArticlePrice articlePrice) {
		// nullAsZero makes a missing minimum count as zero: null against 5 gives -(0 compared to
		// 5) = 1, so the price without a minimum sorts after.
		int result = -nullAsZero(minQty).compareTo(nullAsZero(articlePrice.minQty));
		if (result != 0) return result;

		// At equal minima a dated price comes before an undated one, and later from dates come
		// before earlier ones.
		if (articlePrice.from != null) {
			return from == null ? 1 : -this.from.compareTo(articlePrice.from);
		}

		return from != null ? -1 : 0;
	}
	
	private BigDecimal nullAsZero(BigDecimal bigDecimal) {
		return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
	}
}
