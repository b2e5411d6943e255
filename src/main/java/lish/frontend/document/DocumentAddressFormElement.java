/*
 * Form element for a document address stored as a single line string: it shows the formatted
 * address in a read-only text area inside a lookup whose actions open an address editor, pick one
 * of the person's addresses or, for a secondary address, clear the value. setPerson, the pick and
 * clear actions and the editor's finished callback all go through setValue, which re-renders the
 * text and rebuilds the lookup through update only when the line changes. The form gets a switch
 * component whose content update replaces each time.
 */
package lish.frontend.document;

import java.util.List;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.person.Person;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class DocumentAddressFormElement extends AbstractFormElement<String> {
	/**
	 * When true, setPerson leaves the value empty, an empty value shows a placeholder text from
	 * the resources and a clearing action is offered.
	 */
	private final boolean secondaryAddress;
	private final Frontend.SwitchComponent switchComponent;
	private final Frontend.Input<String> textField;
	private Person person;
	private String addressLine;
	/**
	 * Makes the editor report an empty address as missing names, street, zip and city.
	 */
	private boolean addressNotEmpty;
	
	/**
	 * Edits a structured Address built from the current line and returns it as a line through save
	 * and finished.
	 */
	private class AddressEditor extends Editor<Address, String> {

		@Override
		protected Address createObject() {
			Address address = new Address();
			// An existing line is parsed; otherwise names come from the person and the country
			// from the settings.
			if (!StringUtils.isEmpty(getValue())) {
				address.fromLine(getValue());
			} else {
				if (person != null) {
					address.setNames(person.salutation, person.title, person.firstName, person.getLastName());
				}
				address.country = Settings.get().country;
			}
			return address;
		}

		@Override
		protected Form<Address> createForm() {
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
			// Elements that are repeated take more columns, so zip is wider than country and city
			// is widest.
			form.line(country, zip, zip, Address.$.city, Address.$.city, Address.$.city, Address.$.city, Address.$.city, Address.$.city);

			form.addDependency(Address.$.zip, AddressObjectFormElement::cityUpdater, Address.$.city);
			return form;
		}
		

		@Override
		protected void validate(Address address, List<ValidationMessage> validationMessages) {
			// Only with addressNotEmpty set does an empty address produce a message on each of the
			// four fields.
			if (DocumentAddressFormElement.this.addressNotEmpty && address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.names));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.street));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.zip));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.city));
			}
		}

		@Override
		protected String save(Address address) {
			return address.toLine();
		}

		@Override
		protected void finished(String addressLine) {
			setAddressLine(addressLine);
		}
	}

	public DocumentAddressFormElement(String key) {
		this(key, false);
	}
	
	public DocumentAddressFormElement(String key, boolean secondaryAddress) {
		super(key);
		this.secondaryAddress = secondaryAddress;

		// The text area length comes from the size annotation of the property.
		int maxLength = AnnotationUtil.getSize(getProperty());
		textField = Frontend.getInstance().createAreaField(maxLength, null, listener());
		// Read-only, so the value changes only through the lookup actions.
		textField.setEditable(false);
		switchComponent = Frontend.getInstance().createSwitchComponent();
		LisheaneFrontend.setCssClass(textField, "documentAddressFormElement");
		// Builds the first lookup before any value is set.
		update();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}
	
	public void setAddressNotEmpty(boolean addressNotEmpty) {
		this.addressNotEmpty = addressNotEmpty;
	}

	public void setPerson(Person person) {
		this.person = person;
		// The primary element takes the person's main address; a secondary one is cleared.
		if (person != null && !secondaryAddress) {
			setValue(person.address.toLine());
		} else {
			setValue(null);
		}
		// Runs even when setValue returned early on an unchanged line, so the actions for the new
		// person's addresses still appear.
		update();
		fireChange();
	}
	
	public void setAddressLine(String addressLine) {
		setValue(addressLine);
		fireChange();
	}
	
	private void update() {
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		if (secondaryAddress) {
			actionGroup.add(new DocumentAddressAction());
		}
		if (person != null) {
			// Only addresses that differ from the current line get an action, so the one already
			// chosen is not offered again.
			if (!person.address.isEmpty() && !StringUtils.equals(person.address.toLine(), addressLine)) {
				actionGroup.add(new AddressAction(person.address));
			}
			for (NamedAddress address : person.addresses) {
				if (!StringUtils.equals(address.address.toLine(), addressLine)) {
					actionGroup.add(new AddressAction(address.address));
				}
			}
		}
		// A fresh lookup replaces the previous one in the switch component.
		Frontend.IComponent lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		switchComponent.show(lookup);
	}

	@Override
	public void setValue(String addressLine) {
		// Equal lines return early and skip the re-render and update.
		if (!StringUtils.equals(this.addressLine, addressLine)) {
			this.addressLine = addressLine;
			if (!StringUtils.isEmpty(addressLine)) {
				textField.setValue(Address.of(addressLine).render().toString());
			} else {
				if (secondaryAddress) {
					textField.setValue(Resources.getString("documentAddress"));
				} else {
					textField.setValue(null);
				}
			}
			
			update();
		}
	}

	@Override
	public String getValue() {
		return addressLine;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}
	
	private class DocumentAddressAction extends Action {
		@Override
		public void run() {
			setAddressLine(null);
		}
		
	}
	
	private class AddressAction extends Action {
		private final Address address;

		public AddressAction(Address address) {
			// The action label is the address rendered on one line.
			super(address.renderAsLine());
			this.address = address;
		}
		
		@Override
		public void run() {
			setAddressLine(address.toLine());
		}
		
	}
}
