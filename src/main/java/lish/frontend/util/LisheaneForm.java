/*
 * Extends the base form so that editable code properties get a combo box limited to active codes,
 * while other properties and read-only codes use the base elements. The nested code element keeps
 * its list of offered codes inside a switch component. Setting a code that is not active appends
 * it to a copy of that list and swaps in a new combo box, so a record still shows its stored
 * value. Static helpers build money elements, one right-aligned through a CSS class, and a decimal
 * element that stays read-only even when the form enables it.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.common.Code;
import lish.model.common.Dbo;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.util.Codes;
import org.minimalj.util.IdUtils;

public class LisheaneForm<T> extends Form<T> {

	public static class LisheaneCodeFormElement<T extends Code> extends AbstractFormElement<T> implements Enable {
		private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
		private Frontend.Input<T> input;
		private List<T> values;

		public LisheaneCodeFormElement(T key) {
			this(key, "");
		}

		public LisheaneCodeFormElement(T key, String nullText) {
			this(Keys.getProperty(key), nullText);
		}

		public LisheaneCodeFormElement(Property property) {
			this(property, "");
		}

		@SuppressWarnings("unchecked")
		public LisheaneCodeFormElement(Property property, String nullText) {
			super(property);
			// The key object is used only for its runtime class, which selects the code list read
			// by Codes.get; that list is then filtered to active entries.
			Code key = (Code) Keys.of(property.getClazz());
			values = (List<T>) Codes.get(key.getClass()).stream().filter(Dbo::isActive).toList();
			component.show(this.input = Frontend.getInstance().createComboBox(values, nullText, listener()));
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}

		@Override
		public void setValue(T value) {
			if (value != null) {
				Object id = IdUtils.getId(value);
				// Matching is by id, so the list's instance with the same id replaces the passed
				// one and the combo box receives an object it already offers.
				T existing = values.stream().filter(c -> Objects.equals(id, IdUtils.getId(c))).findFirst().orElse(null);
				if (existing != null) {
					value = existing;
				} else {
					// value is not among the active codes, offer it anyway
					values = new ArrayList<>(values);
					// The list is copied before adding because Stream.toList yields an
					// unmodifiable list; the replacement combo box is built without a null text.
					values.add(value);
					component.show(input = Frontend.getInstance().createComboBox(values, listener()));
				}
			}
			input.setValue(value);
		}

		@Override
		public T getValue() {
			return input.getValue();
		}

		public void setEnabled(boolean enabled) {
			input.setEditable(enabled);
		}

	}

	public LisheaneForm() {
		super();
	}

	public LisheaneForm(boolean editable) {
		super(editable);
	}

	public LisheaneForm(int columns) {
		super(columns);
	}

	public LisheaneForm(boolean editable, int columns) {
		super(editable, columns);
	}

	public LisheaneForm(boolean editable, int columns, int columnWidth) {
		super(editable, columns, columnWidth);
	}

    @Override
    protected FormElement<?> createElement(Property property, boolean editable) {
		if (Code.class.isAssignableFrom(property.getClazz()) && editable) {
			return new LisheaneCodeFormElement<>(property);
        } else {
        	return super.createElement(property, editable);
        }
    }

    public static MoneyFormElement money(BigDecimal key) {
		return new MoneyFormElement(key, false);
    }

    public static MoneyFormElement moneyRight(BigDecimal key) {
		MoneyFormElement element = new MoneyFormElement(key, false);
		LisheaneFrontend.setCssClass(element.getComponent(), "textAlignRight");
    	return element;
    }

    public static class ReadOnlyBigDecimalTextFormElement extends BigDecimalFormElement {
    	
		public ReadOnlyBigDecimalTextFormElement(BigDecimal key) {
			super(key, true);
		}

		@Override
		public Frontend.IComponent getComponent() {
			// Read-only is set on every call rather than once, and the empty setEnabled below
			// stops an enabling form from undoing it.
			Frontend.IComponent component = super.getComponent();
			((Frontend.Input<?>) component).setEditable(false);
			return component;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// stays read only
		}

    }

}
