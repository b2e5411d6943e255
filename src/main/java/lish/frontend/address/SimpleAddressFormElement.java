package lish.frontend.address;

import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.Keys;
import org.minimalj.util.StringUtils;

/**
 * Adresse, die als Zeile (Address.toLine) in einem String Feld gespeichert wird. Angezeigt wird
 * sie mehrzeilig, bearbeitet in einem Dialog mit den einzelnen Adressfeldern.
 */
public class SimpleAddressFormElement extends AbstractFormElement<String> implements Enable {
	private final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	private final Frontend.Input<String> textField;
	private final Frontend.IComponent lookup;
	private String addressLine;

	public SimpleAddressFormElement(String key) {
		super(Keys.getProperty(key));
		textField = Frontend.getInstance().createAreaField(1023, null, listener());
		textField.setEditable(false);
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		actionGroup.add(new RemoveAddressAction());
		lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		switchComponent.show(lookup);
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
		return switchComponent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		switchComponent.show(enabled ? lookup : textField);
	}

	private class AddressEditor extends Editor<Address, String> {

		@Override
		protected Address createObject() {
			Address address = Address.of(addressLine);
			if (StringUtils.isEmpty(address.country)) {
				address.country = Settings.get().country;
			}
			return address;
		}

		@Override
		protected Form<Address> createForm() {
			return AddressObjectFormElement.createAddressForm();
		}

		@Override
		protected String save(Address address) {
			return address.isEmpty() ? null : address.toLine();
		}

		@Override
		protected void finished(String result) {
			setValue(result);
			fireChange();
		}
	}

	private class RemoveAddressAction extends Action {
		@Override
		public void run() {
			setValue(null);
			fireChange();
		}
	}
}
