/*
 * Lets a form pick a country from a combo box while the form model holds only the two-letter
 * country code. The constructor builds the country list once and shows it in a switch component.
 * setValue maps a code to its Country entry, and getValue maps the selected entry back to its
 * code. On both sides, null means no selection.
 */
package lish.frontend.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

/**
 * Auswahl eines Landes. Gespeichert wird der zweistellige ISO Code (z.B. CH), angezeigt der
 * deutsche Name des Landes. Die Schweiz, Liechtenstein und die Nachbarländer stehen zuoberst.
 */
public class CountryFormElement extends AbstractFormElement<String> implements Enable {
	/**
	 * Codes listed here appear first and in exactly this order. Every other ISO code follows,
	 * sorted by its German name.
	 */
	private static final List<String> PREFERRED = List.of("CH", "LI", "DE", "AT", "FR", "IT");

	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private final List<Country> countries;
	private Frontend.Input<Country> comboBox;

	public static class Country implements Rendering {
		public final String code;
		private final String name;

		public Country(String code) {
			this.code = code;
			// A Locale with an empty language and the code as region yields the German country
			// name. If none is known, the code itself is shown, so an entry never renders empty.
			String displayName = new Locale("", code).getDisplayCountry(Locale.GERMAN);
			this.name = displayName != null && !displayName.isEmpty() ? displayName : code;
		}

		@Override
		public CharSequence render() {
			return name;
		}

		@Override
		public CharSequence renderDescription() {
			return code;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash use only the code, so two entries built separately for the same
			// code are interchangeable.
			return obj instanceof Country other && Objects.equals(code, other.code);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(code);
		}
	}

	public CountryFormElement(String key) {
		super(Keys.getProperty(key));
		countries = createCountries();
		// The comboBox field is kept because setValue, getValue and setEnabled all work through
		// it.
		component.show(comboBox = Frontend.getInstance().createComboBox(countries, ComboBoxFormElement.EMPTY_NULL_STRING, listener()));
	}

	private static List<Country> createCountries() {
		List<Country> preferred = new ArrayList<>();
		PREFERRED.forEach(code -> preferred.add(new Country(code)));
		List<Country> others = new ArrayList<>();
		for (String code : Locale.getISOCountries()) {
			// Skipping the preferred codes keeps each country in the list only once.
			if (!PREFERRED.contains(code)) {
				others.add(new Country(code));
			}
		}
		// A German Collator orders names by German rules, so accented initials sort next to their
		// base letter instead of by raw character value.
		Collator collator = Collator.getInstance(Locale.GERMAN);
		others.sort(Comparator.comparing(c -> c.name, collator));
		List<Country> countries = new ArrayList<>(preferred);
		countries.addAll(others);
		return countries;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public void setValue(String code) {
		if (code == null) {
			comboBox.setValue(null);
		} else {
			// Codes are matched upper-cased, so a stored "ch" selects the same entry as "CH".
			String upperCode = code.toUpperCase();
			Country country = countries.stream().filter(c -> c.code.equals(upperCode)).findFirst().orElse(null);
			if (country == null) {
				// unbekannter Code (z.B. von einem Import), trotzdem anzeigen
				country = new Country(upperCode);
				// An unknown code is appended to the end of the list. A new combo box is then
				// built and shown, because the old one was created with the previous list. The
				// field is replaced, so later calls use the new box.
				countries.add(country);
				component.show(comboBox = Frontend.getInstance().createComboBox(countries, ComboBoxFormElement.EMPTY_NULL_STRING, listener()));
			}
			comboBox.setValue(country);
		}
	}

	@Override
	public String getValue() {
		Country country = comboBox.getValue();
		// Returns the code rather than the Country object, so the model receives, for example,
		// "CH".
		return country != null ? country.code : null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		comboBox.setEditable(enabled);
	}
}
