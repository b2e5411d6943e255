/*
 * Edits the global settings on a clone, in a three-column form grouped into base, basics and sale
 * sections, plus a technical section that only one application receives, and saves the result
 * through the backend. Two form dependencies copy the settings country and name into the postal
 * address, so the address shown follows those fields as they change. AddressSettingsEditor reduces
 * the form to an explanatory note and the postal address, and treats cancelling like finishing.
 */
package lish.frontend.admin;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.CountryFormElement;
import lish.frontend.util.UidFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.util.CloneHelper;

public class SettingsEditor extends Editor.SimpleEditor<Settings> {

	@Override
	protected Settings createObject() {
		Settings settings = Settings.get();
		// The clone keeps edits away from the shared settings until save; cancelling simply drops
		// it.
		return CloneHelper.clone(settings);
	}
	
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(3);
		
		form.group("base");
		
		AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
		// Repeating a key in a line makes that field span two of the three columns.
		form.line(Settings.$.name, Settings.$.name, new CountryFormElement(Settings.$.country));
		form.line(address, address, Settings.$.language);
		form.line(Settings.$.email, Settings.$.email, new UidFormElement(Settings.$.uid));

		form.group("basics");
		
		form.line(Form.readonly(Settings.$.currency), new StringFormElement(Settings.$.activeCurrencies, 1));
		form.line(Form.noNull(Settings.$.dimensionUnit), new StringFormElement(Settings.$.activeUnits, 1));
		form.line(Settings.$.barcodeNotEmpty, Settings.$.emailNotEmpty);
		
		form.group("sale");
		
		form.line(Form.noNull(Settings.$.defaultVatType), Form.noNull(Settings.$.centRounding), Form.noNull(Settings.$.rounding));
		form.line(Settings.$.saleCustomerAddressNotEmpty, Settings.$.salePositionArticleNotEmpty, Settings.$.deliveryDateWithTime);
		// The empty string leaves the third column blank.
		form.line(Form.noNull(Settings.$.saleCreateStatus), new EnumFormElement(Settings.$.purchaseCreateStatus, false), "");
		
		// technical settings are only offered in the application named "Lish"
		if (Application.getInstance().getClass().getSimpleName().equals("Lish")) {
			form.group("technical");
			
			form.line(Settings.$.geminiApiKey, Settings.$.geminiApiKey, "");
			
		}
		
		// When the country changes, it is written into the postal address, and returning postal
		// makes the form redisplay it.
		form.addDependency(Settings.$.country, (Object country, Settings object) -> {
			object.postal.country = (String) country;
			return object.postal;
		}, Settings.$.postal);
		
		// The company name is copied into the postal address names in the same way.
		form.addDependency(Settings.$.name, (String name, Settings object) -> {
			object.postal.names = name;
			return object.postal;
		}, Settings.$.postal);

		return form;
	}

	@Override
	protected Settings save(Settings settings) {
		return Backend.save(settings);
	}
	
    public static class AddressSettingsEditor extends SettingsEditor {
    	
    	@Override
    	protected Form<Settings> createForm() {
    		Form<Settings> form = new Form<>(2);
    		// Captions are switched off only for the note line and switched back on so the address
    		// element keeps its caption.
    		form.setIgnoreCaption(true);
            // The German note asks users to enter their own company's address, which appears on
            // all printed documents and can later be changed under settings.
            form.line("Für Ihre Belege sollten Sie eine gültige Adresse hinterlegen.\n" +
                    "Diese erscheint später auf allen Drucksachen.\n" +
                    "Die Adresse kann jederzeit unter \"Einstellungen\" geändert werden.\n" +
                    "(Es geht hier um Ihre eigene Firma, nicht um einen Kunden oder Lieferanten)");
    		form.setIgnoreCaption(false);
    		AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
    		form.line(address);
    		return form;
    	}
    	
    	@Override
    	protected void cancel() {
    		super.cancel();
    		// Cancelling still calls finished with the current object, so whatever runs after
    		// finishing also runs when the user cancels.
    		finished(getObject());
    	}
    	
    }
}
