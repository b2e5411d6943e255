package lish.frontend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;

/**
 * Feld für Geldbeträge: zeigt mindestens zwei Nachkommastellen (auch bei ganzen Beträgen), soweit
 * das Feld Nachkommastellen hat, und rundet kaufmännisch auf die erlaubten Nachkommastellen.
 */
public class MoneyFormElement extends BigDecimalFormElement {

	/**
	 * The minimum number of decimals shown, capped by the field's own decimal places.
	 */
	private static final int MONEY_DECIMALS = 2;

	private NumberFormat moneyFormat;

	public MoneyFormElement(BigDecimal key, boolean editable) {
		this(Keys.getProperty(key), editable);
	}

	public MoneyFormElement(Property property, boolean editable) {
		super(property, editable);
	}

	@Override
	protected NumberFormat createFormat(Property property) {
		// decimalPlaces is already set by the NumberFormElement constructor. Without decimal
		// places no point may be shown, since the input does not accept one.
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(decimalPlaces);
		// With 4 decimal places, 5 shows as "5.00" and 5.12345 as "5.1235". With 0 decimal places,
		// no point is shown at all.
		format.setMinimumFractionDigits(Math.min(MONEY_DECIMALS, decimalPlaces));
		format.setGroupingUsed(false);
		return format;
	}

	private NumberFormat getMoneyFormat() {
		// Built on first use and reused for every render.
		if (moneyFormat == null) {
			moneyFormat = createFormat(getProperty());
		}
		return moneyFormat;
	}

	@Override
	public String render(BigDecimal number) {
		if (InvalidValues.isInvalid(number)) {
			return InvalidValues.getInvalidValue(number);
		} else if (number != null) {
			NumberFormat format = getMoneyFormat();
			// Rounds half up before formatting. For example, with 2 places 1.005 becomes "1.01"
			// rather than relying on the format's own rounding.
			BigDecimal rounded = number.setScale(format.getMaximumFractionDigits(), RoundingMode.HALF_UP);
			return format.format(rounded);
		} else {
			return null;
		}
	}

}
