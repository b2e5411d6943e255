/*
 * Static BigDecimal arithmetic for document amounts: null-tolerant add, subtract, multiply and
 * divide at fixed scales, VAT conversions built by chaining them, position discounts, cash
 * rounding and spreading a rounding difference over a list of amounts. Each VAT method first turns
 * a percent into a fraction with divide100 and then combines add, multiply and divide, so it
 * inherits their null and scale rules. The class holds no state and every method is static.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class Calculation {

	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	public static BigDecimal nullAsZero(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}

	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		if (InvalidValues.isValid(dividend) && InvalidValues.isValid(divisor)) {
			// The result always has two decimals, so 10 / 3 gives 3.33; a zero divisor makes
			// BigDecimal throw ArithmeticException.
			return dividend.divide(divisor, 2, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	public static BigDecimal divideForExchangeRate(BigDecimal dividend, BigDecimal divisor) {
		if (dividend == null || divisor == null || InvalidValues.isInvalid(dividend) || InvalidValues.isInvalid(divisor)) {
			return null;
		} else {
			// Zero over zero yields zero instead of throwing; only a zero divisor with a
			// nonzero dividend still throws.
			if (dividend.signum() == 0 && divisor.signum() == 0) {
				return BigDecimal.ZERO;
			} else {
				// Six decimals keep precision for ratios, so 1 / 3 gives 0.333333.
				return dividend.divide(divisor, 6, RoundingMode.HALF_UP);
			}
		}
	}

	public static BigDecimal multiply(BigDecimal multiplicator, BigDecimal multiplicatee) {
		return multiply(multiplicator, multiplicatee, RoundingMode.HALF_UP);
	}

	public static BigDecimal multiply(BigDecimal multiplicator, BigDecimal multiplicatee, RoundingMode roundingMode) {
		if (InvalidValues.isValid(multiplicator) && InvalidValues.isValid(multiplicatee)) {
			// The product is forced to scale 2, so 1.005 * 1 with HALF_UP becomes 1.01.
			return multiplicator.multiply(multiplicatee).setScale(2, roundingMode);
		} else {
			return null;
		}
	}

	public static BigDecimal divide100(BigDecimal value) {
		if (value == null || InvalidValues.isInvalid(value)) {
			return null;
		} else {
			// Only moves the decimal point, without rounding: 7.7 becomes 0.077.
			return value.scaleByPowerOfTen(-2);
		}
	}

	public static BigDecimal add(BigDecimal value1, BigDecimal value2) {
		if (InvalidValues.isInvalid(value1) || InvalidValues.isInvalid(value2)) {
			// A null operand is skipped when the other is present; two nulls give null.
			return null;
		} else if (value1 == null) {
			return value2;
		} else if (value2 == null) {
			return value1;
		} else {
			return value1.add(value2);
		}
	}

	/**
	 * subtracts the second value from the first one. A missing value is treated as absent.
	 * @param startValue 
	 * @param subtract 
	 * 
	 * @return the difference or null if a value is invalid
	 */
	public static BigDecimal subtract(BigDecimal startValue, BigDecimal subtract) {
		if (InvalidValues.isInvalid(startValue) || InvalidValues.isInvalid(subtract)) {
			return null;
		} else if (startValue == null) {
			// A missing start value with a present subtrahend gives its negation, so (null, 5)
			// returns -5.
			return subtract != null ? subtract.negate() : null;
		} else if (subtract == null) {
			return startValue;
		} else {
			return startValue.subtract(subtract);
		}
	}
	
	public static BigDecimal negate(BigDecimal value) {
		if (value == null || InvalidValues.isInvalid(value)) {
			return null;
		} else {
			return value.negate();
		}
	}

	public static BigDecimal calcPriceExcl(BigDecimal priceIncl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// Divides by 1 + rate: 107.70 at 7.7 gives 107.70 / 1.077 = 100.00.
		return divide(priceIncl, add(BigDecimal.ONE, vatAbsolut));
	}

	/** calculates the value of the vat included in priceIncl */
	public static BigDecimal calcIncludedVat(@NotNull BigDecimal priceIncl, @NotNull BigDecimal vatPercent) {
		if (vatPercent.signum() != 0) {
			BigDecimal vatAbsolut = divide100(vatPercent);
			// Included VAT is price * r / (1 + r): 107.70 at 7.7 gives 8.2929 / 1.077 = 7.70.
			return divide(priceIncl.multiply(vatAbsolut), add(BigDecimal.ONE, vatAbsolut));
		} else {
			return BigDecimal.ZERO;
		}
	}

	public static BigDecimal calcAdditionalVat(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// 100.00 at 7.7 gives 100.00 * 0.077 = 7.70.
		return multiply(priceExcl, vatAbsolut);
	}

	public static BigDecimal calcPriceIncl(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// 100.00 at 7.7 gives 100.00 * 1.077 = 107.70.
		return multiply(priceExcl, add(BigDecimal.ONE, vatAbsolut));
	}

	public static BigDecimal calcFromVat(BigDecimal vat, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// Rebuilds the VAT-inclusive amount as vat * (1 + r) / r; the inner multiply rounds to
		// cents, so 7.70 at 7.7 gives 8.29 / 0.077 = 107.66, not 107.70.
		return divide(multiply(vat, add(BigDecimal.ONE, vatAbsolut)), vatAbsolut);
	}

	public static BigDecimal calcVatPercent(BigDecimal value, BigDecimal vat) {
		// Treats value as VAT-inclusive: 107.70 with vat 7.70 gives 7.70 / 100.00 = 0.077000,
		// times 100 = 7.70.
		BigDecimal valueExcl = subtract(value, vat);
		BigDecimal vatAsRatioOneOf = divideForExchangeRate(vat, valueExcl);
		return multiply(HUNDRED, vatAsRatioOneOf);
	}

	public static BigDecimal convertValue(BigDecimal value, BigDecimal fromVatPercent, boolean fromVatIncluded, BigDecimal toVatPercent, boolean toVatIncluded) {
		toVatPercent = toVatPercent != null ? toVatPercent : BigDecimal.ZERO;
		fromVatPercent = fromVatPercent != null ? fromVatPercent : BigDecimal.ZERO;
		// Null rates count as zero; an unchanged rate and inclusion mode returns the value as is,
		// otherwise the value goes through its VAT-exclusive amount, e.g. 107.70 incl. 7.7 to
		// exclusive gives 100.00.
		if (fromVatPercent.compareTo(toVatPercent) == 0 && fromVatIncluded == toVatIncluded) {
			return value;
		} else {
			BigDecimal exclVatValue;
			if (fromVatIncluded) { // uncalculateVat
				exclVatValue = calcPriceExcl(value, fromVatPercent);
			} else {
				exclVatValue = value;
			}
			if (toVatIncluded) {
				return calcPriceIncl(exclVatValue, toVatPercent);
			} else {
				return exclVatValue;
			}
		}
	}

	/**
	 * 3 * 19.90 = 59.70; a 10 percent discount then gives 59.70 * 0.90 = 53.73.
	 */
	public static BigDecimal calcPositionValue(BigDecimal anzahl, BigDecimal epreis, BigDecimal rabattProzent) {
		BigDecimal value = multiply(anzahl, epreis);
		return applyReduction(value, rabattProzent);
	}

	public static BigDecimal applyReduction(BigDecimal value, BigDecimal rabattProzent) {
		if (EmptyObjects.isEmpty(rabattProzent)) {
			return value;
		} else if (InvalidValues.isInvalid(rabattProzent)) {
			return value;
		} else {
			// The percent is clamped to 0..100, so 150 yields 0.00 and a negative percent leaves
			// the value unchanged apart from scale 2.
			if (rabattProzent.signum() < 0) {
				rabattProzent = BigDecimal.ZERO;
			} else if (rabattProzent.compareTo(HUNDRED) > 0) {
				rabattProzent = HUNDRED;
			}
			return multiply(value, subtract(BigDecimal.ONE, divide100(rabattProzent)));
		}
	}

	/**
	 * @return true if valueInclVat roughly matches valueExclVat plus the vat of taxRate
	 */
	public static boolean plausible(BigDecimal valueExclVat, BigDecimal taxRate, BigDecimal valueInclVat) {
		if (InvalidValues.isValid(valueExclVat) && InvalidValues.isValid(taxRate) && InvalidValues.isValid(valueInclVat)) {
			BigDecimal expectedValue = calcPriceIncl(valueExclVat, taxRate);
			
			// Amounts that differ by at most one unit pass without checking the rate.
			if (valueInclVat.subtract(valueExclVat).abs().compareTo(BigDecimal.ONE) <= 0) {
				return true;
			} else {
				// Guards the division below against a zero divisor.
				if (valueInclVat.signum() == 0) {
					return false;
				}
				// Accepts when expected / actual lies within 0.9..1.1, e.g. expected 107.70
				// against 100.00 gives 1.08.
				float relation = divide(expectedValue, valueInclVat).floatValue();
				if (relation >= 0.9 && relation <= 1.1) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// If any input is flagged invalid the check passes.
			return true;
		}
	}

	public static BigDecimal rounding(BigDecimal value, Settings.CentRounding roundingToCents, Settings.Rounding rounding) {
		switch (roundingToCents) {
		case to5Cent:
			// Divides by 5 at two decimals and scales back, so results are multiples of 0.05: 1.02
			// / 5 = 0.204, rounds to 0.20 with HALF_UP, times 5 = 1.00.
			return (value).divide(BigDecimal.valueOf(5), 2, rounding.getRoundingMode()).multiply(BigDecimal.valueOf(5));
		case to10Cent:
			// Ten cents means one decimal; a hundred cents means whole units below.
			return (value).setScale(1, rounding.getRoundingMode());
		case to100Cent:
			return (value).setScale(0, rounding.getRoundingMode());
		case to1Cent:
		default:
			return (value).setScale(2, rounding.getRoundingMode());
		}
	}

	/**
	 * Scales every entry by total / sumTotal and rounds it to cents; the largest entry absorbs
	 * whatever difference that rounding leaves, so the result adds up to total.
	 */
	public static List<BigDecimal> distributeRounding(BigDecimal total, List<BigDecimal> sum) {
		// Works on a copy, so the caller's list is not changed.
		sum = new ArrayList<>(sum);
		BigDecimal sumTotal = sum.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal totalDifferenceCentAware = total.subtract(sumTotal);
		if (totalDifferenceCentAware.signum() == 0) {
			return sum;
		} else {
			int indexMaxValue = 0;
			// An empty list with a nonzero difference fails here with IndexOutOfBoundsException.
			BigDecimal maxValue = sum.get(0);
			// Strict comparison keeps the first of equal maxima.
			for (int i = 1; i < sum.size() ; i++) {
				if (sum.get(i).compareTo(maxValue) > 0) {
					indexMaxValue = i;
					maxValue = sum.get(indexMaxValue);
				}
			}
			BigDecimal factor = total.divide(sumTotal, BusinessDocument.MATH_CONTEXT);
			BigDecimal used = BigDecimal.ZERO;
			for (int i = 0; i < sum.size() ; i++) {
				if (i == indexMaxValue) continue;
				BigDecimal value = sum.get(i);
				// The change is the scaled entry, rounded to cents by multiply, minus the entry.
				BigDecimal add = multiply(value, factor).subtract(value);
				if (add.signum() != 0) {
					sum.set(i, value.add(add));
					used = used.add(add);
				}
			}
			// Example: total 10.00 over 3.33, 3.33, 3.33 (sum 9.99); the scaled entries still
			// round to 3.33, so used stays 0 and the first entry gets the 0.01 and becomes 3.34.
			sum.set(indexMaxValue, sum.get(indexMaxValue).add(totalDifferenceCentAware.subtract(used)));
			return sum;
		}
	}
}
