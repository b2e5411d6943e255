package lish.frontend.util;

import java.util.regex.Pattern;

import org.minimalj.util.StringUtils;

/**
 * Prüfung von Email Adressen. Mehrere Adressen werden durch Komma getrennt, mit oder ohne
 * Leerschlag danach.
 */
public class EmailFormat {

	/**
	 * The local part is dot-separated atoms. Domain labels must not start or end with a hyphen.
	 * The last label must have at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	private EmailFormat() {
		// nur statische Methoden
	}

	/**
	 * Ein leerer Text gilt als gültig; ob ein Wert nötig ist, prüft der Aufrufer.
	 * 
	 * @param email    eine oder (falls multiple) mehrere durch Komma getrennte Adressen
	 * @param multiple true, wenn mehrere Adressen erlaubt sind
	 * @return true, wenn alle Adressen gültig sind
	 */
	public static boolean isValid(String email, boolean multiple) {
		if (StringUtils.isBlank(email)) {
			return true;
		}
		if (multiple) {
			// An empty entry, such as one from a trailing comma, fails the pattern and makes the
			// whole text invalid.
			for (String single : email.split(",")) {
				if (!isValid(single.trim())) {
					return false;
				}
			}
			return true;
		} else {
			return isValid(email.trim());
		}
	}

	private static boolean isValid(String email) {
		// Each address may have at most 254 characters.
		return email.length() <= 254 && EMAIL.matcher(email).matches();
	}
}
