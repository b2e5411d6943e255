/*
 * Edits a weight that is stored as whole grams while the user types and reads kilograms. parse
 * shifts the decimal point three places to the right and render three places to the left. So 1500
 * is shown as 1.5, and an input of 0.25 is stored as 250.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Random;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.NumberFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Gewicht. Gespeichert wird in Gramm, angezeigt und eingegeben in kg, z.B. 1500 g als "1.5".
 */
public class WeightFormElement extends NumberFormElement<Integer> {
	/**
	 * Power of ten between kilograms and grams; it is also the largest number of decimals shown.
	 */
	private static final int GRAMS_PER_KG_SCALE = 3;

	private final NumberFormat format = createFormat();

	public WeightFormElement(Integer key) {
		this(key, true);
	}

	public WeightFormElement(Integer key, boolean editable) {
		super(Keys.getProperty(key), editable);
	}

	private static NumberFormat createFormat() {
		NumberFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(GRAMS_PER_KG_SCALE);
		format.setGroupingUsed(false);
		return format;
	}

	@Override
	public Frontend.IComponent getComponent() {
		Frontend.IComponent component = super.getComponent();
		// The placeholder is set again on every call and names the unit the user types in.
		LisheaneFrontend.setPlaceHolder(component, "kg");
		return component;
	}

	@Override
	public Integer parse(String text) {
		if (!StringUtils.isEmpty(text)) {
			try {
				BigDecimal kg = new BigDecimal(text.trim());
				// A negative weight becomes an invalid value that carries the typed text instead
				// of null.
				if (kg.signum() < 0) {
					return InvalidValues.createInvalidInteger(text);
				}
				// intValueExact throws if a fraction of a gram remains or the result exceeds the
				// int range. For example, 1.2345 gives 1234.5 and becomes invalid. Text such as
				// "1.2.3" fails earlier with NumberFormatException.
				return kg.scaleByPowerOfTen(GRAMS_PER_KG_SCALE).intValueExact();
			} catch (NumberFormatException | ArithmeticException x) {
				return InvalidValues.createInvalidInteger(text);
			}
		} else {
			return null;
		}
	}

	@Override
	public String render(Integer grams) {
		if (grams != null) {
			// For example, 1500 grams becomes 1.500, which prints as 1.5 because the minimum of
			// zero fraction digits drops trailing zeros.
			return format.format(BigDecimal.valueOf(grams).scaleByPowerOfTen(-GRAMS_PER_KG_SCALE));
		} else {
			return null;
		}
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return "0123456789.";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return 12;
	}

	/**
	 * Mock values range from 0 to 19999 grams, so always below 20 kg.
	 */
	@Override
	public void mock() {
		// zufälliges Gewicht bis 20 kg
		setValue(new Random().nextInt(20000));
	}
}
