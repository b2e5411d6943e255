/*
 * Holds a postal address as five strings, converts it to and from a single comma-separated line,
 * renders it as multi-line or one-line text, and validates how country, zip and city fit together.
 * toLine escapes backslash and comma with a backslash, and fromLine undoes this through read, so
 * field text that contains commas survives a round trip. render and getZipCity consult the tenant
 * Settings so a country code equal to the own country is left out. validate runs the country, zip
 * and city checks in turn, and each check adds to one shared message list.
 */
package lish.model.address;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.model.admin.Settings;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

@Comment("Angelehnt an bmecat 2005")
public class Address implements Validation, Rendering {

	/**
	 * Key object used to name properties in validation messages; getZipCity also recognizes it to
	 * return a method key instead of a value.
	 */
	public static final Address $ = Keys.of(Address.class);

	@Size(255)
	@Comment("Maximal 4 Linien")
	public String names;

	@Size(50)
	@Width(value = 150, maxWidth = 250)
	public String street;

	@Size(2)
	public String country;

	@Size(value = 20)
	@Width(70)
	public String zip;

	@Size(50)
	public String city;

	/**
	 * Writes the fields in the fixed order names, street, country, zip, city, with a comma after
	 * each but the last. Example: names "A, B", street null, country "CH", zip "8000", city "Bern"
	 * gives "A\, B,,CH,8000,Bern". A null field writes nothing, so fromLine reads it back as ""
	 * rather than null.
	 */
	public String toLine() {
		StringBuilder s = new StringBuilder();
		append(s, names, true);
		append(s, street, true);
		append(s, country, true);
		append(s, zip, true);
		append(s, city, false);
		return s.toString();
	}

	public static void append(StringBuilder s, String t, boolean notLast) {
		if (t != null) {
			for (int i = 0; i<t.length(); i++) {
				char c = t.charAt(i);
				// Escaping the separator and the escape character itself lets read tell field text
				// apart from field boundaries.
				if (c == '\\' || c == ',') {
					s.append("\\");
				}
				s.append(c);
			}
		}
		if (notLast) {
			s.append(',');
		}
	}

	/**
	 * A null or empty line sets every field to null. Otherwise the five fields are read in order
	 * from one shared cursor, and fields missing from a short line come back as "".
	 */
	public void fromLine(String line) {
		if (!StringUtils.isEmpty(line)) {
			// AtomicInteger serves only as a mutable cursor that each read call advances for the
			// next one.
			AtomicInteger pos = new AtomicInteger(0);
			names = read(line, pos);
			street = read(line, pos);
			country = read(line, pos);
			zip = read(line, pos);
			city = read(line, pos);
		} else {
			names = null;
			street = null;
			country = null;
			zip = null;
			city = null;
		}
	}

	public static Address of(String line) {
		Address address = new Address();
		address.fromLine(line);
		return address;
	}

	/**
	 * Collects characters up to the next unescaped comma; after a backslash the following
	 * character is taken literally, so "a\,b" yields "a,b".
	 */
	private String read(String line, AtomicInteger pos) {
		StringBuilder s = new StringBuilder();
		while (pos.get() < line.length() && line.charAt(pos.get()) != ',') {
			char c = line.charAt(pos.get());
			pos.incrementAndGet();
			if (c == '\\') {
				c = line.charAt(pos.get());
				pos.incrementAndGet();
			}
			s.append(c);
		}
		// Skips the separating comma so the next read starts on the next field; once the end is
		// reached the cursor stays there and later reads return "".
		if (pos.get() < line.length()) {
			pos.incrementAndGet();
		}
		return s.toString();
	}

	public boolean isSwissOrLichtenstein() {
		return StringUtils.equals(country, "CH", "LI");
	}

	@Width(value = 150, maxWidth = 200)
	public String getZipCity() {
		// For the key object a method key is returned, so the computed property can be referenced
		// like a field; real instances use the current Settings.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity");
		} else {
			return getZipCity(Settings.get());
		}
	}

	public String getZipCity(Settings settings) {
		StringBuilder s = new StringBuilder();
		// The country is dropped when it equals the settings country, so with settings country
		// "CH" an address in CH, 8000, Bern yields just zip and city; trim removes surrounding
		// whitespace.
		String country = StringUtils.equals(this.country, settings.country) ? "" : this.country;
		StringUtils.appendLine(s, country, zip, city);

		return s.toString().trim();
	}

	public void setNames(String firstName, String lastName) {
		names = concat(firstName, lastName, ' ');
	}

	/**
	 * Empty parts are skipped and the delimiter is only placed between two non-empty parts, e.g.
	 * concat("", "Muster", ' ') gives "Muster" with no leading space.
	 */
	public static String concat(String a, String b, char delimiter) {
		StringBuilder s = new StringBuilder();
		if (!StringUtils.isEmpty(a)) {
			s.append(a);
		}
		if (!StringUtils.isEmpty(b)) {
			if (!s.isEmpty()) {
				s.append(delimiter);
			}
			s.append(b);
		}
		return s.toString();
	}

	public void setNames(String salutation, String title, String firstName, String lastName) {
		// Salutation and title form the first line and first and last name the second; the newline
		// only appears when both groups are non-empty.
		names = concat(concat(salutation, title, ' '), concat(firstName, lastName, ' '), '\n');
	}
	
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		render(s);
		return s;
	}
	
	public void render(StringBuilder s) {
		StringUtils.appendLine(s, names);
		StringUtils.appendLine(s, street);
		// The zip/city line is written only when a city is set; the country is prefixed only when
		// it is set and differs from the tenant country.
		if (!StringUtils.isEmpty(city)) {
			if (StringUtils.isBlank(country) || StringUtils.equals(country, Settings.get().country)) {
				StringUtils.appendLine(s, zip, city);
			} else {
				StringUtils.appendLine(s, country, zip, city);
			}
		}
		// Removes trailing whitespace one character at a time until the last character is not
		// whitespace or the text is empty.
		while (!s.isEmpty() && Character.isWhitespace(s.charAt(s.length() - 1))) {
			s = s.delete(s.length() - 1, s.length());
		}
	}

	public String renderAsLine() {
		return renderAsLine(Settings.get());
	}

	/**
	 * Joins the non-empty parts among names, street and the zip/city text with ", ".
	 */
	public String renderAsLine(Settings settings) {
		StringBuilder s = new StringBuilder();

		if (!StringUtils.isEmpty(names)) {
			s.append(names);
		}
		if (!StringUtils.isEmpty(street)) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append(street);
		}
		String zipAndCity = getZipCity(settings);
		if (!StringUtils.isEmpty(zipAndCity)) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			// getZipCity already prefixes a foreign country
			s.append(zipAndCity);
		}
		return s.toString();
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		validateCountry(messages);
		validateZip(messages);
		validateCity(messages);

		return messages;
	}

	protected void validateCountry(List<ValidationMessage> messages) {
		// Country is required only once a zip or city is entered.
		if (StringUtils.isEmpty(country)) {
			if (!StringUtils.isEmpty(zip) || !StringUtils.isEmpty(city)) {
				messages.add(Validation.createEmptyValidationMessage($.country));
			}
		}
	}

	protected void validateZip(List<ValidationMessage> messages) {
		// For CH and LI the zip must parse as an integer from 1000 to 9999, so "800" and "80a0"
		// are both invalid; for other countries only its presence with a city is checked.
		if (isSwissOrLichtenstein()) {
			if (!StringUtils.isEmpty(zip)) {
				try {
					Integer zipNumber = Integer.parseInt(zip);
					if (zipNumber < 1000 || zipNumber > 9999) {
						messages.add(Validation.createInvalidValidationMessage($.zip));
					}
				} catch (NumberFormatException x) {
					messages.add(Validation.createInvalidValidationMessage($.zip));
				}
			} else {
				if (!StringUtils.isEmpty(city)) {
					messages.add(Validation.createEmptyValidationMessage($.zip));
				}
			}
		} else {
			if (StringUtils.isEmpty(zip) && !StringUtils.isEmpty(city)) {
				messages.add(Validation.createEmptyValidationMessage($.zip));
			}
		}
	}

	protected void validateCity(List<ValidationMessage> messages) {
		// City is required when a zip is present, mirroring the zip-with-city rule.
		if (StringUtils.isEmpty(city) && !StringUtils.isEmpty(zip)) {
			messages.add(Validation.createEmptyValidationMessage($.city));
		}
	}

	/**
	 * keyObject supplies the property keys, so the five empty messages point at the fields of the
	 * address as the caller names them.
	 */
	public void validateNotEmpty(List<ValidationMessage> validationMessages, Address keyObject) {
		if (isEmpty()) {
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.names));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.street));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.country));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.zip));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.city));
		}
	}

	public boolean isEmpty() {
		// Country is not considered, so an address that has only a country counts as empty.
		if (StringUtils.isEmpty(names) && StringUtils.isEmpty(street) && StringUtils.isEmpty(zip) && StringUtils.isEmpty(city)) {
			return true;
		} else {
			return false;
		}
	}

}
