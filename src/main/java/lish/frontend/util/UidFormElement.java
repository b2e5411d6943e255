package lish.frontend.util;

import java.util.Random;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Eingabe der Unternehmens-Identifikationsnummer (UID). Gespeichert wird die kompakte Form ohne
 * Trennzeichen (CHE123456789), angezeigt wird CHE-123.456.789. Die Prüfung der Nummer selbst
 * geschieht in UidUtils.
 */
public class UidFormElement extends FormatFormElement<String> {

	private static final String EXAMPLE = "CHE-123.456.789";
	/**
	 * Weights for the eight digits before the check digit. UidUtils uses the same weights.
	 */
	private static final int[] MOCK_WEIGHTS = { 5, 4, 3, 2, 7, 6, 5, 4 };

	public UidFormElement(String key) {
		this(key, true);
	}

	public UidFormElement(String key, boolean editable) {
		super(Keys.getProperty(key), editable);
		LisheaneFrontend.setPlaceHolder(getComponent(), EXAMPLE);
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		// Lower case letters and separators are accepted while typing. parse removes the
		// separators and converts to upper case.
		return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-. ";
	}

	@Override
	protected int getAllowedSize(Property property) {
		// Platz für die Trennzeichen der angezeigten Form
		return Math.max(AnnotationUtil.getSize(property), EXAMPLE.length());
	}

	@Override
	protected String parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String compact = compact(text);
		// The size is checked on the compact form, so separators do not count. Text that is too
		// long is kept as an invalid value.
		if (compact.length() > AnnotationUtil.getSize(getProperty())) {
			return InvalidValues.createInvalidString(text);
		}
		return compact;
	}

	@Override
	public void mock() {
		// zufällige, gültige Schweizer UID (Prüfziffer Modulo 11, Rest 10 wird nicht vergeben)
		Random random = new Random();
		int checkDigit;
		StringBuilder digits;
		do {
			digits = new StringBuilder();
			int sum = 0;
			for (int i = 0; i < MOCK_WEIGHTS.length; i++) {
				int digit = random.nextInt(10);
				digits.append(digit);
				sum += digit * MOCK_WEIGHTS[i];
			}
			// For digits 12345678 the sum is 168. Since 168 % 11 = 3, the check digit is 8. The
			// outer % 11 turns 11 into 0.
			checkDigit = (11 - (sum % 11)) % 11;
		} while (checkDigit == 10);
		// A remainder of 10 is drawn again, so the stored value always has exactly nine digits.
		setValue("CHE" + digits + checkDigit);
	}

	@Override
	protected String render(String value) {
		return format(value);
	}

	/**
	 * Entfernt Leerzeichen, Punkte und Bindestriche und setzt die Buchstaben gross.
	 */
	public static String compact(String text) {
		// Does not validate its input, and expects non-null text.
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c != ' ' && c != '.' && c != '-') {
				s.append(Character.toUpperCase(c));
			}
		}
		return s.toString();
	}

	/**
	 * Formatiert eine kompakte UID mit drei Buchstaben und neun Ziffern als CHE-123.456.789.
	 * Andere Werte werden unverändert zurückgegeben.
	 */
	public static String format(String value) {
		// For example, "CHE123456789" becomes "CHE-123.456.789". Lengths other than 12 are
		// returned unchanged.
		if (value == null || value.length() != 12) {
			return value;
		}
		String prefix = value.substring(0, 3);
		String digits = value.substring(3);
		if (!prefix.chars().allMatch(Character::isLetter) || !digits.chars().allMatch(Character::isDigit)) {
			return value;
		}
		return prefix + "-" + digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 9);
	}
}
