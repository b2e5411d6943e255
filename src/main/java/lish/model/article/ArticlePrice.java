/*
 * Holds one selling price of an article plus the criteria limiting when it applies: minimum
 * quantity, inclusive date range, tariff and currency. matches tests a request against those
 * criteria, and compareTo puts higher minimums and then later start dates first. render joins the
 * criteria text and the price with its currency into one line.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class ArticlePrice implements Validation, Rendering, Comparable<ArticlePrice> {

	public static final ArticlePrice $ = Keys.of(ArticlePrice.class);

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate from;

	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate to;
	
	@Comment("Gilt nur für diesen Tarif")
	public Tariff tariff;

	@Size(3)
	@NotEmpty
	@Comment("Falls nicht Basiswährung: nur anwendbar wenn der Auftrag in dieser Währung gestellt wird")
	public String currency;

	@Decimal(2)
	@NotEmpty
	public BigDecimal price;

	@NotEmpty
	@Comment("Gilt dieser Preis auch für alle Varianten die den Artikel als Prototyp haben?")
	public Boolean prototype = true;

	/**
	 * On the Keys key object this only declares criteriaText as depending on minQty, from, to and
	 * tariff. Otherwise it lists just the criteria that are set and skips a minimum of exactly
	 * one, so minQty 10 with only a start date gives "Min. 10, Von: " followed by the date.
	 */
	public String getCriteriaText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "criteriaText", minQty, from, to, tariff);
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
		if (tariff != null) {
			parts.add("Tarif: " + tariff.render());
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
		// A to date before from is reported alone, on the to field; dates that InvalidValues
		// rejects skip this check.
		if (to != null && from != null && InvalidValues.isValid(from) && InvalidValues.isValid(to)) {
			if (to.isBefore(from)) {
				return List.of(Validation.createInvalidValidationMessage($.to));
			}
		}
		// With no criterion and no currency set, the price is flagged on minQty; otherwise the
		// result is null rather than an empty list.
		if (minQty == null && to == null && from == null && tariff == null && currency == null) {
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

	public static class $ {
		public static final String minQty = "minQty";
	}

	public static void main(String[] args) {
		System.out.println($.minQty);
	}
	
	/**
	 * A null qty or date skips that check, and both ends of the range are inclusive. A price bound
	 * to a tariff fails when no tariff is given or the ids differ, while a price without a tariff
	 * accepts any.
	 */
	public boolean matches(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		if (qty != null && this.minQty != null) {
			if (qty.compareTo(this.minQty) < 0) return false;
		}
		if (date != null) {
			if (from != null && date.compareTo(from) < 0) return false;
			if (to != null && date.compareTo(to) > 0) return false;
		}
		if (this.tariff != null) {
			if (tariff == null || !EqualsHelper.equalsById(tariff, this.tariff)) return false;
		}
		if (currency != null && !StringUtils.equals(this.currency, currency)) return false;
		return true;
	}

	@Override
	public int compareTo(ArticlePrice articlePrice) {
		// Negated, so the larger minimum sorts first; at equal minima a set from comes before a
		// null one, and later dates come before earlier ones.
		int result = -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(articlePrice.minQty));
		if (result != 0) return result;
		
		if (articlePrice.from != null) {
			return from == null ? 1 : -this.from.compareTo(articlePrice.from);
		}
		
		return from != null ? -1 : 0;
	}

}
