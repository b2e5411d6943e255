package lish.model.admin;

import java.util.List;
import java.util.regex.Pattern;

import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Unternehmens-Identifikationsnummer (UID) der Schweiz und Liechtensteins: CHE und 9 Ziffern,
 * gespeichert ohne Trennzeichen (CHE123456789), angezeigt als CHE-123.456.789. Die letzte Ziffer
 * ist eine Prüfziffer (Modulo 11).
 */
public class UidUtils {

	private static final Pattern PATTERN = Pattern.compile("^CHE[0-9]{9}$");
	private static final int[] WEIGHTS = { 5, 4, 3, 2, 7, 6, 5, 4 };

	private UidUtils() {
		//
	}

	/**
	 * Eine leere UID wird hier nicht gemeldet, das prüft der Aufrufer. Nur für die Schweiz und
	 * Liechtenstein ist das Format bekannt; ausländische Nummern werden nicht geprüft.
	 */
	public static void validate(Object key, String uid, boolean swissOrLichtenstein, List<ValidationMessage> messages) {
		// An empty UID and non-Swiss numbers return without adding a message.
		if (StringUtils.isEmpty(uid) || !swissOrLichtenstein) {
			return;
		}
		if (!isValidSwissUid(uid)) {
			messages.add(Validation.createInvalidValidationMessage(key));
		}
	}

	private static boolean isValidSwissUid(String uid) {
		// Spaces, dots and hyphens are removed and letters converted to upper case, so both stored
		// and displayed forms are accepted.
		String s = uid.replaceAll("[\\s.\\-]", "").toUpperCase();
		if (!PATTERN.matcher(s).matches()) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < WEIGHTS.length; i++) {
			// Only the first eight digits are weighted. The character at index 11 is the check
			// digit.
			sum += (s.charAt(3 + i) - '0') * WEIGHTS[i];
		}
		int checkDigit = 11 - (sum % 11);
		// A remainder of 0 gives 11, which counts as check digit 0. For example, CHE123456788
		// passes.
		if (checkDigit == 11) {
			checkDigit = 0;
		} else if (checkDigit == 10) {
			// für diese Nummern wird keine UID vergeben
			return false;
		}
		return checkDigit == s.charAt(11) - '0';
	}
}
