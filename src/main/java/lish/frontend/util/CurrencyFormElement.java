/*
 * Provides form elements for choosing a currency. The plain element shows a combo box over the
 * comma-separated active currencies from the settings, and passes values straight to and from that
 * combo box. The nested selection element changes what it shows for each value it is given. With
 * fewer than two choices it shows a read-only field holding the selected currency; otherwise it
 * builds a fresh combo box over the selection's own list. Its getValue rebuilds a Selection from
 * whichever input is active plus that list.
 */
package lish.frontend.util;

import java.util.Arrays;
import java.util.List;

import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Selection;

public class CurrencyFormElement extends AbstractFormElement<String> {
	/**
	 * The split is on commas only, so "CHF,EUR" gives [CHF, EUR], and spaces around entries stay
	 * part of the codes.
	 */
	private final List<String> values = Arrays.asList(Settings.get().activeCurrencies.split(","));
	private final Frontend.Input<String> comboBox = Frontend.getInstance().createComboBox(values,
			ComboBoxFormElement.NO_NULL_STRING, listener());

	public static class CurrencySelectionFormElement extends AbstractFormElement<Selection<String>> {
		private final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
		private final Frontend.Input<String> onlyCurrency = Frontend.getInstance().createReadOnlyTextField();
		private List<String> values = Arrays.asList(Settings.get().activeCurrencies.split(","));
		private Frontend.Input<String> comboBox = Frontend.getInstance().createComboBox(values,
				ComboBoxFormElement.NO_NULL_STRING, listener());

		public CurrencySelectionFormElement(Selection<String> key) {
			super(key);
		}

		@Override
		public void setValue(Selection<String> selection) {
			values = selection.values;
			if (values.size() < 2) {
				onlyCurrency.setValue(selection.selectedValue);
				switchComponent.show(onlyCurrency);
				// Null marks single-value mode, which getValue checks to read from the read-only
				// field instead.
				comboBox = null;
			} else {
				comboBox = Frontend.getInstance().createComboBox(values, ComboBoxFormElement.NO_NULL_STRING,
						listener());
				comboBox.setValue(selection.selectedValue);
				switchComponent.show(comboBox);
			}
		}

		@Override
		public Selection<String> getValue() {
			return new Selection<>(comboBox != null ? comboBox.getValue() : onlyCurrency.getValue(), values);
		}

		@Override
		public Frontend.IComponent getComponent() {
			return switchComponent;
		}

	}

	public CurrencyFormElement(String key) {
		super(key);
	}

	@Override
	public void setValue(String value) {
		comboBox.setValue(value);
	}

	@Override
	public String getValue() {
		return comboBox.getValue();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return comboBox;
	}

}
