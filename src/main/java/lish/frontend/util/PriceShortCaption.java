/*
 * Wraps a decimal form element and forwards value, change listener, component, property,
 * constraint and enabling to it. Only the caption differs: it is read from the property's
 * "tableHeader" resource instead of the usual label. shrt returns a new instance typed as Object.
 */
package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.resources.Resources;

public class PriceShortCaption implements FormElement<BigDecimal>, Enable {

	private final Property property;
	private final BigDecimalFormElement formElement;

	public PriceShortCaption(BigDecimal key) {
		this.property = Keys.getProperty(key);
		// The wrapped element is created editable; setEnabled then passes enabling through to it.
		this.formElement = new BigDecimalFormElement(property, true);
	}

	public static Object shrt(BigDecimal key) {
		return new PriceShortCaption(key);
	}

	public String getCaption() {
		return Resources.getPropertyName(property, "tableHeader");
	}

	public String getDescription() {
		return null;
	}

	@Override
	public void setValue(BigDecimal object) {
		formElement.setValue(object);
	}

	@Override
	public BigDecimal getValue() {
		return formElement.getValue();
	}

	public void setChangeListener(ChangeListener<FormElement<?>> listener) {
		formElement.setChangeListener(listener);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return formElement.getComponent();
	}

	public Property getProperty() {
		return formElement.getProperty();
	}

	public FormElementConstraint getConstraint() {
		return formElement.getConstraint();
	}

	public boolean canBeEmpty() {
		return formElement.canBeEmpty();
	}

	public void setEnabled(boolean enabled) {
		formElement.setEnabled(enabled);
	}

}
