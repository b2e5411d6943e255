package lish.frontend.address;

import java.util.List;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Zeigt eine (inline) Adresse mehrzeilig an. Bearbeitet wird sie in einem eigenen Dialog mit den
 * einzelnen Adressfeldern.
 */
public class AddressObjectFormElement extends AbstractFormElement<Address> implements Enable {
	private final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	private final Frontend.Input<String> textField;
	private final Frontend.IComponent lookup;
	private Address address;

	public AddressObjectFormElement(Address key) {
		super(Keys.getProperty(key));
		textField = Frontend.getInstance().createAreaField(1023, null, listener());
		// Der Text wird nur über den Dialog geändert
		textField.setEditable(false);
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		switchComponent.show(lookup);
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}

	@Override
	public void setValue(Address address) {
		this.address = address;
		textField.setValue(address != null ? address.render().toString() : null);
	}

	@Override
	public Address getValue() {
		return address;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		switchComponent.show(enabled ? lookup : textField);
	}

	private class AddressEditor extends Editor<Address, Address> {

		@Override
		protected Address createObject() {
			Address edited = address != null ? CloneHelper.clone(address) : new Address();
			if (StringUtils.isEmpty(edited.country)) {
				edited.country = Settings.get().country;
			}
			return edited;
		}

		@Override
		protected Form<Address> createForm() {
			return createAddressForm();
		}

		@Override
		protected Address save(Address edited) {
			// Die Adresse ist ein inline Objekt: die Werte werden in das bestehende Objekt kopiert
			if (address != null) {
				CloneHelper.deepCopy(edited, address);
			} else {
				address = edited;
			}
			return address;
		}

		@Override
		protected void finished(Address result) {
			setValue(result);
			fireChange();
		}
	}

	/**
	 * Formular mit den einzelnen Feldern einer Adresse. Die Postleitzahl ergänzt den Ort.
	 */
	static Form<Address> createAddressForm() {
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
		form.addDependency(Address.$.zip, AddressObjectFormElement::cityUpdater, Address.$.city);
		return form;
	}

	/**
	 * Ergänzt den Ort zu einer Postleitzahl. Ein bereits erfasster Ort bleibt bestehen. Der Ort
	 * wird bei einer bereits erfassten Person mit gleicher Postleitzahl (und gleichem Land)
	 * gesucht.
	 * 
	 * @return der Ort, der in der Adresse stehen soll
	 */
	public static String cityUpdater(String zip, Address address) {
		if (StringUtils.isBlank(zip) || !StringUtils.isBlank(address.city)) {
			return address.city;
		}
		Criteria criteria = By.field(PersonView.$.address.zip, zip.trim());
		if (!StringUtils.isEmpty(address.country)) {
			criteria = criteria.and(By.field(PersonView.$.address.country, address.country));
		}
		List<PersonView> persons = Backend.find(PersonView.class, criteria.limit(5));
		return persons.stream().map(p -> p.address.city).filter(city -> !StringUtils.isBlank(city)).findFirst().orElse(address.city);
	}
}
