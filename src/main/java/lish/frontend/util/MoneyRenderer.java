/*
 * Renders BigDecimal table cells as amounts with exactly two decimals and apostrophe grouping,
 * aligned to the end of the column.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.minimalj.model.Column;

/**
 * Tabellenspalte für Geldbeträge: immer zwei Nachkommastellen, Tausender mit Apostroph getrennt
 * (z.B. 1'234.50), rechtsbündig.
 */
public class MoneyRenderer<ROW> extends Column<ROW, BigDecimal> {

	public MoneyRenderer(BigDecimal key) {
		super(key);
	}

	@Override
	public CharSequence render(ROW rowObject, BigDecimal value) {
		return format(value);
	}

	@Override
	public ColumnAlignment getAlignment() {
		return ColumnAlignment.end;
	}

	public static String format(BigDecimal value) {
		if (value == null) {
			return null;
		}
		// The separators are set explicitly, so the output does not depend on the default locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator('\'');
		DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
		// Rounds half up before formatting, so 1234.505 becomes 1'234.51.
		return format.format(value.setScale(2, RoundingMode.HALF_UP));
	}
}
