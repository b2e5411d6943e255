/*
 * Edits an ArticleDimensions as three side-by-side number fields for length, width and height.
 * Each field stores a whole integer in the smallest step of Settings.dimensionUnit, and accepts
 * and shows decimals scaled by that unit's scale. A change in any field fires a change of this
 * composite element. getValue builds a new ArticleDimensions from the three fields on each call.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Random;

import lish.frontend.util.LisheaneFrontend;
import lish.model.admin.Settings;
import lish.model.article.ArticleDimensions;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.NumberFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ArticleDimensionsFormElement extends AbstractFormElement<ArticleDimensions> implements Enable {
	private final ArticleDimensionFormElement lengthFormElement;
	private final ArticleDimensionFormElement widthFormElement;
	private final ArticleDimensionFormElement heightFormElement;
	private final Frontend.IComponent component;

	public ArticleDimensionsFormElement(ArticleDimensions articleDimensions, boolean editable) {
		super(articleDimensions);

		lengthFormElement = new ArticleDimensionFormElement(articleDimensions.length, editable);
		widthFormElement = new ArticleDimensionFormElement(articleDimensions.width, editable);
		heightFormElement = new ArticleDimensionFormElement(articleDimensions.height, editable);
		component = Frontend.getInstance().createHorizontalGroup(lengthFormElement.getComponent(), widthFormElement.getComponent(), heightFormElement.getComponent());
		// Only the length placeholder names the unit, since all three fields share it.
		LisheaneFrontend.setPlaceHolder(lengthFormElement.getComponent(), Resources.getString("length") + " (" + Settings.get().dimensionUnit + ")");
		LisheaneFrontend.setPlaceHolder(widthFormElement.getComponent(), Resources.getString("width"));
		LisheaneFrontend.setPlaceHolder(heightFormElement.getComponent(), Resources.getString("height"));

		// One listener serves all three fields, so any edit reports the whole dimensions as
		// changed.
		ChangeListener<FormElement<?>> listener = s -> fireChange();
		lengthFormElement.setChangeListener(listener);
		widthFormElement.setChangeListener(listener);
		heightFormElement.setChangeListener(listener);
	}

	@Override
	public void setValue(ArticleDimensions articleDimensions) {
		lengthFormElement.setValue(articleDimensions.length);
		widthFormElement.setValue(articleDimensions.width);
		heightFormElement.setValue(articleDimensions.height);
	}

	@Override
	public ArticleDimensions getValue() {
		ArticleDimensions articleDimensions = new ArticleDimensions();
		articleDimensions.length = lengthFormElement.getValue();
		articleDimensions.width = widthFormElement.getValue();
		articleDimensions.height = heightFormElement.getValue();
		return articleDimensions;
	}

	public void setEnabled(boolean enabled) {
			lengthFormElement.setEnabled(enabled);
			widthFormElement.setEnabled(enabled);
			heightFormElement.setEnabled(enabled);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}


	public static class ArticleDimensionFormElement extends NumberFormElement<Integer> {
		/**
		 * Built once per field when it is created, so render keeps the fraction digits of the unit
		 * in effect then, while parse and getAllowedCharacters read Settings on each call.
		 */
		private final NumberFormat format = createFormat();

		public ArticleDimensionFormElement(Integer key, boolean editable) {
			super(Keys.getProperty(key), editable);
		}

		protected NumberFormat createFormat() {
			NumberFormat format = new DecimalFormat();
			format.setMinimumFractionDigits(Settings.get().dimensionUnit.getMinDigits());
			format.setMaximumFractionDigits(Settings.get().dimensionUnit.getScale());
			format.setGroupingUsed(false);
			return format;
		}

		@Override
		public Integer parse(String text) {
			// Empty text means no value and yields null rather than an invalid marker.
			if (!StringUtils.isEmpty(text)) {
				try {
					BigDecimal value = new BigDecimal(text);
					// Negative sizes and unparsable text both become invalid integers that keep
					// the typed text.
					if (value.signum() < 0) {
						return InvalidValues.createInvalidInteger(text);
					}
					// With a scale of 1, "12.5" becomes 125 and "12.57" becomes 125.7, which
					// intValue truncates to 125.
					value = value.scaleByPowerOfTen(Settings.get().dimensionUnit.getScale());
					return value.intValue();
				} catch (NumberFormatException nfe) {
					return InvalidValues.createInvalidInteger(text);
				}
			} else {
				return null;
			}
		}

		@Override
		protected String getAllowedCharacters(Property property) {
			// In millimetres only whole numbers can be typed; other units also allow a decimal
			// point.
			if (Settings.get().dimensionUnit == Settings.DimensionUnit.mm) {
				return "0123456789";
			} else {
				return "0123456789.";
			}
		}

		@Override
		public String render(Integer value) {
			if (value != null) {
				BigDecimal bigDecimal = BigDecimal.valueOf(value);
				// Reverses parse: with a scale of 1, 125 becomes 12.5, cut down to the format's
				// maximum fraction digits and padded to its minimum.
				bigDecimal = bigDecimal.scaleByPowerOfTen(-Settings.get().dimensionUnit.getScale());
				bigDecimal = bigDecimal.setScale(format.getMaximumFractionDigits(), RoundingMode.DOWN);
				return format.format(bigDecimal);
			} else {
				return null;
			}
		}
		
		/**
		 * Sets a random size below 2000 in stored units.
		 */
		public void mock() {
			setValue(new Random().nextInt(2000));
		}
	}

}
