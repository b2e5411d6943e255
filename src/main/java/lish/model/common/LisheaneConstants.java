package lish.model.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Gemeinsame Formate für Texte auf Dokumenten.
 */
public class LisheaneConstants {

	private LisheaneConstants() {
		//
	}

	/**
	 * MwSt-Satz mit mindestens einer und höchstens zwei Nachkommastellen, z.B. 8.1 oder 2.6.
	 */
	public static String vatFormat(BigDecimal vatPercent) {
		// Null gives an empty text, so a missing rate prints nothing.
		if (vatPercent == null) {
			return "";
		}
		// Example: 8.1 becomes 8.10 and prints as "8.1"; 2.555 rounds to 2.56.
		return format("0.0#", vatPercent.setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * Betrag mit zwei Nachkommastellen, ohne Tausendertrennzeichen, z.B. 1234.50.
	 */
	public static String moneyFormat(BigDecimal value) {
		if (value == null) {
			return "";
		}
		// Example: 1234.5 prints as "1234.50"; 0.005 rounds half up to "0.01".
		return format("0.00", value.setScale(2, RoundingMode.HALF_UP));
	}

	private static String format(String pattern, BigDecimal value) {
		// DecimalFormat ist nicht threadsicher, darum jedes Mal neu
		DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}
}
