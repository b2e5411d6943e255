package lish.frontend.address;

import lish.model.address.Address;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.Keys;
import org.minimalj.util.StringUtils;

/**
 * Nur lesende, mehrzeilige Anzeige einer Adresse, die als Zeile (Address.toLine) gespeichert ist.
 */
public class AddressReadOnlyFormElement extends AbstractFormElement<String> {
	private final Frontend.Input<String> textField;
	private String addressLine;

	public AddressReadOnlyFormElement(String key) {
		super(Keys.getProperty(key));
		textField = Frontend.getInstance().createAreaField(1023, null, listener());
		textField.setEditable(false);
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}

	@Override
	public void setValue(String addressLine) {
		this.addressLine = addressLine;
		textField.setValue(!StringUtils.isEmpty(addressLine) ? Address.of(addressLine).render().toString() : null);
	}

	@Override
	public String getValue() {
		return addressLine;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}
}
