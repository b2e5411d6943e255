package lish.model.hr;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Sozialversicherungsnummer (AHV-Nummer, "Versichertennummer" VN). 13 Ziffern, beginnend mit
 * 756, die letzte Ziffer ist eine Prüfziffer nach EAN-13. Angezeigt als 756.1234.5678.97.
 */
public class Vn implements Rendering, Validation {
	public static final Vn $ = Keys.of(Vn.class);

	@Size(16)
	@Comment("z.B. 756.1234.5678.97")
	public String number;

	/**
	 * @return nur die Ziffern der Nummer
	 */
	public static String digits(String number) {
		// Null input and input with no digits both give an empty string.
		StringBuilder s = new StringBuilder();
		if (number != null) {
			for (char c : number.toCharArray()) {
				if (Character.isDigit(c)) {
					s.append(c);
				}
			}
		}
		return s.toString();
	}

	public static boolean isValid(String number) {
		String digits = digits(number);
		if (digits.length() != 13 || !digits.startsWith("756")) {
			return false;
		}
		// EAN-13: von rechts (ohne Prüfziffer) abwechselnd mit 3 und 1 gewichtet
		int sum = 0;
		// The first 12 digits are weighted 1,3,1,3 from the left. Because there are 12 of them,
		// this matches weights of 3 and 1 counted from the right.
		for (int i = 0; i < 12; i++) {
			int digit = digits.charAt(i) - '0';
			sum += (i % 2 == 0) ? digit : digit * 3;
		}
		// The outer % 10 turns a sum that ends in 0 into check digit 0 rather than 10. For
		// example, 756.1234.5678.97 has a weighted sum of 123, so (10 - 3) % 10 = 7, which equals
		// its last digit.
		int checkDigit = (10 - (sum % 10)) % 10;
		return checkDigit == digits.charAt(12) - '0';
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// A blank number passes, so the field is optional.
		if (!StringUtils.isBlank(number)) {
			// auch Zeichen ausser Ziffern und Punkten sind ungültig
			String allowed = number.replace(".", "").replace(" ", "");
			if (!allowed.chars().allMatch(Character::isDigit) || !isValid(number)) {
				messages.add(Validation.createInvalidValidationMessage($.number));
			}
		}
		return messages;
	}

	@Override
	public CharSequence render() {
		String digits = digits(number);
		// Only a 13-digit value is regrouped, whatever separators it had. For example,
		// 7561234567897 becomes 756.1234.5678.97.
		if (digits.length() == 13) {
			return digits.substring(0, 3) + "." + digits.substring(3, 7) + "." + digits.substring(7, 11) + "." + digits.substring(11);
		}
		return number != null ? number : "";
	}
}
