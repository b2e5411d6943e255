package lish.frontend.address;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.properties.Property;

/**
 * Zeigt eine Adresse mehrzeilig in einem Textfeld an, das nicht direkt bearbeitet werden kann.
 * Gemeinsame Basis der Adress Elemente.
 *
 * @param <T> Typ des Werts: die Adresse selbst oder die Adresse als Zeile (Address.toLine)
 */
public abstract class AddressTextFormElement<T> extends AbstractFormElement<T> {
	/**
	 * Never editable directly. Changes come only through setValue.
	 */
	protected final Frontend.Input<String> textField;
	/**
	 * Stored separately because the text field holds only the rendered text, not the value itself.
	 */
	private T value;

	protected AddressTextFormElement(Property property) {
		super(property);
		// The area field allows at most 1023 characters of rendered text.
		textField = Frontend.getInstance().createAreaField(1023, null, listener());
		// Der Text wird nur über den Dialog geändert
		textField.setEditable(false);
	}

	/**
	 * @return der mehrzeilige Text zum Wert, null für einen leeren Wert
	 */
	protected abstract String render(T value);

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}

	@Override
	public void setValue(T value) {
		this.value = value;
		textField.setValue(render(value));
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}
}
