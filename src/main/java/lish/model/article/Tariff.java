/*
 * A tariff turns a given value into a price: calc multiplies it by multiplier and then rounds it
 * by centRounding and rounding. The specialPrice base instead passes the value through unchanged
 * and, through hasFormula, hides the formula fields. getFormula describes the same calculation as
 * text.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Code;

import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class Tariff extends Code implements Validation {

	public static final Tariff $ = Keys.of(Tariff.class);
	
	public Integer id;

	@NotEmpty
	public TariffBase base = TariffBase.price;

	@NotEmpty
	@Decimal(3)
	@Visible("hasFormula")
	public BigDecimal multiplier = BigDecimal.ONE;

	@NotEmpty
	@Visible("hasFormula")
	public Settings.CentRounding centRounding = Settings.CentRounding.to5Cent;

	@NotEmpty
	@Visible("hasFormula")
	public Settings.Rounding rounding = Settings.Rounding.down;

	@Size(3)
	@Visible("hasFormula")
	public String currency = null;
	
	public boolean hasFormula() {
		if (base != TariffBase.specialPrice) return true;
		else return false;
	}

	/**
	 * On the key object this declares formula as depending on base, multiplier and both roundings.
	 * A multiplier of one is left out, and toPlainString avoids exponent form. Base price,
	 * multiplier 1.2, rounding down and to5Cent give "VP * 1.2, " then the text for down and " auf
	 * 0.05".
	 */
	public String getFormula() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "formula", base, multiplier, centRounding, rounding);
		}
		if (base == TariffBase.specialPrice) {
			return Resources.getString("TariffBase.specialPrice");
		}
		StringBuilder s = new StringBuilder();
		s.append(switch (base) {
		case uvp -> "UVP";
		case price -> "VP";
		case purchasePrice -> "EKP";
		default -> "";
		});
		if (multiplier != null && multiplier.compareTo(BigDecimal.ONE) != 0) {
			s.append(" * ");
			s.append(multiplier.toPlainString());
		}
		if (rounding != null && centRounding != null) {
			s.append(", ");
			s.append(EnumUtils.getText(rounding)).append(" auf ");
			switch (centRounding) {
			case to1Cent -> s.append("0.01");
			case to5Cent -> s.append("0.05");
			case to10Cent -> s.append("0.10");
			case to100Cent -> s.append("1.00");
			default -> {}
			}
		}
		return s.toString();
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validation = new ArrayList<>();
		// Only a negative multiplier is rejected; zero passes.
		if (multiplier != null && multiplier.signum() < 0) {
			validation.add(Validation.createInvalidValidationMessage($.multiplier));
		}
		return validation;
	}

	public BigDecimal calc(BigDecimal value) {
		// A null value stays null, and multiplying before rounding makes the rounding apply to the
		// final price.
		if (value == null) return null;
		if (base == TariffBase.specialPrice) return value;
		value = Calculation.multiply(value, multiplier);
		value = Calculation.rounding(value, centRounding, rounding);
		return value;
	}

	public enum TariffBase {
		uvp, price, purchasePrice, specialPrice;
	}

}
