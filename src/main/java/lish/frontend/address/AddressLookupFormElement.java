package lish.frontend.address;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.properties.Property;
import org.minimalj.util.StringUtils;

/**
 * Zeigt eine Adresse mehrzeilig an. Bearbeitet wird sie in einem eigenen Dialog mit den
 * einzelnen Adressfeldern.
 *
 * @param <T> Typ des Werts: die Adresse selbst oder die Adresse als Zeile (Address.toLine)
 */
public abstract class AddressLookupFormElement<T> extends AddressTextFormElement<T> implements Enable {
	/**
	 * Shows the lookup with its actions while enabled. When disabled it shows only the read-only
	 * text field.
	 */
	private final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	private final Frontend.IComponent lookup;

	/**
	 * @param removable bietet zusätzlich eine Aktion an, welche die Adresse entfernt
	 */
	protected AddressLookupFormElement(Property property, boolean removable) {
		super(property);
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		if (removable) {
			// The remove action only exists for removable elements. It sets the value to null.
			actionGroup.add(new RemoveAddressAction());
		}
		lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		// The element starts in the enabled state.
		switchComponent.show(lookup);
	}

	/**
	 * @return die Adresse, die im Dialog bearbeitet wird (nie der Wert selbst)
	 */
	protected abstract Address createAddress();

	/**
	 * @return der Wert zur im Dialog bearbeiteten Adresse
	 */
	protected abstract T save(Address address);

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		switchComponent.show(enabled ? lookup : textField);
	}

	private class AddressEditor extends Editor<Address, T> {

		@Override
		protected Address createObject() {
			Address address = createAddress();
			// Only an empty country is replaced by the tenant's country. A country already in the
			// address is kept.
			if (StringUtils.isEmpty(address.country)) {
				address.country = Settings.get().country;
			}
			return address;
		}

		@Override
		protected Form<Address> createForm() {
			return createAddressForm();
		}

		@Override
		protected T save(Address address) {
			return AddressLookupFormElement.this.save(address);
		}

		@Override
		protected void finished(T result) {
			// The value is set before fireChange, so listeners see the edited address.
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

	/**
	 * Formular mit den einzelnen Feldern einer Adresse. Die Postleitzahl ergänzt den Ort.
	 */
	static Form<Address> createAddressForm() {
		// The country/zip/city line fills 9 columns: 1 for the country, 2 for the zip and 6 for
		// the city.
		Form<Address> form = new Form<Address>(true, 9, 20) {
			@Override
			public Frontend.FormContent getContent() {
				Frontend.FormContent content = super.getContent();
				LisheaneFrontend.setCssClass(content, "addressForm");
				return content;
			}
		};
		form.line(new StringFormElement(Address.$.names, 3));
		form.line(Address.$.street);
		FormElement<String> country = new StringFormElement(Address.$.country, 1);
		LisheaneFrontend.setCssClass(country.getComponent(), "country");
		FormElement<String> zip = new StringFormElement(Address.$.zip, 1);
		LisheaneFrontend.setCssClass(zip.getComponent(), "zip");
		// ein mehrfach aufgeführtes Element belegt mehrere Spalten
		form.line(country, zip, zip, Address.$.city, Address.$.city, Address.$.city, Address.$.city, Address.$.city, Address.$.city);
		// Every zip change passes through cityUpdater, whose result becomes the new city.
		form.addDependency(Address.$.zip, AddressObjectFormElement::cityUpdater, Address.$.city);
		return form;
	}
}
