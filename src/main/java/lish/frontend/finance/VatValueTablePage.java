/*
 * Table editor for VAT rate rows, each tied to a Vat, with a start date, an end date and a
 * percent. Rows load grouped by vat and ordered by start date. When a row is new, the form asks
 * for a country first. A form dependency turns that country into a choice list in vatSelection,
 * and a second dependency copies the chosen entry into vat. Existing rows show country and vat
 * read-only, so only dates and percent can change. Validation adds three checks to the base
 * checks: new rows need a vat, the end date must not come before the start date, and the percent
 * must not be negative.
 */
package lish.frontend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Vat;
import lish.model.finance.VatValue;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Mehrwertsteuer Sätze
 *
 */
public class VatValueTablePage extends SimpleTableEditorPage<VatValue> {
	
	@Override
	protected void validate(VatValue vatValue, boolean newObject, List<ValidationMessage> validationMessages) {
		// Base checks run first, and the extra checks below add to the same message list.
		super.validate(vatValue, newObject, validationMessages);
		// Ein neuer Satz zeigt statt vat die Auswahl vatSelection, die Pflichtmeldung gehört dorthin.
		if (newObject && vatValue.vat == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(VatValue.$.vatSelection));
		}
		// The order check runs only when both dates are set, so a row with no end date always
		// passes it.
		if (vatValue.from != null && vatValue.to != null) {
			if (vatValue.to.isBefore(vatValue.from)) {
				validationMessages.add(Validation.createInvalidValidationMessage(VatValue.$.to));
			}
		}
		// Only negative values are rejected, so a zero percent is accepted.
		if (vatValue.percent != null && vatValue.percent.signum() < 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(VatValue.$.percent));
		}
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] {
				VatValue.$.vat.country,
				VatValue.$.vat,
				VatValue.$.from,
				VatValue.$.to,
				VatValue.$.percent
				};
	}
	
	@Override
	protected List<VatValue> load() {
		// Sorting by vat and then by from puts each vat's rates together in start order.
		return Backend.find(VatValue.class, By.all().order(VatValue.$.vat).order(VatValue.$.from));
	}
	
	@Override
	protected VatValue createObject() {
		VatValue vatValue = new VatValue();
		// A new object gets an empty Selection, so the choice field has a value to show before any
		// country is picked.
		vatValue.vatSelection = new Selection(null, List.of());
		return vatValue;
	}
	
	@Override
	protected Form<VatValue> createForm(boolean editable, boolean newObject) {
		Form<VatValue> form = new Form<>(editable, 2, 100);
		if (newObject) {
			List<String> countries = new ArrayList<>();
			// Countries are collected in Vat id order without duplicates. For Vats with countries
			// A, B, A, the list is A, B.
			for (Vat vat : Backend.find(Vat.class, By.all().order(Vat.$.id))) {
				if (!countries.contains(vat.country)) {
					countries.add(vat.country);
				}
			}
			
			ComboBoxFormElement<String> countryFormElement = new ComboBoxFormElement<>(VatValue.$.country, countries);
			form.line(countryFormElement, VatValue.$.vatSelection);
			
			// Each country change rebuilds the list from the Vat codes whose country equals the
			// chosen one, and nothing starts out selected, so the user must pick again.
			form.addDependency(VatValue.$.country, (country, vatValue) -> new Selection(null, Codes.get(Vat.class).stream().filter(v -> StringUtils.equals(country, v.country)).toList()), VatValue.$.vatSelection);
			// The picked Vat is copied into vat, which validation and saving read. If nothing is
			// picked, vat becomes null and validate reports it on vatSelection.
			form.addDependency(VatValue.$.vatSelection, (selection, vatValue) -> (Vat) ((Selection) selection).selectedValue, VatValue.$.vat);
			
		} else {
			form.line(Form.readonly(VatValue.$.vat.country), Form.readonly(VatValue.$.vat));
		}

		form.line(VatValue.$.from, VatValue.$.to);
		form.line(VatValue.$.percent);

		return form;
	}

}
