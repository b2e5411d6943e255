package lish.frontend.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.IdUtils;

/**
 * Auswahl für ein Feld, das eine View (z.B. UserRef) auf eine kleine Tabelle enthält. Angeboten
 * werden die aktiven Einträge der Tabelle; ein bereits gesetzter inaktiver Eintrag wird trotzdem
 * angezeigt.
 *
 * @param <T> die View Klasse des Felds
 */
public class CodeViewFormElement<T> extends AbstractFormElement<T> implements Enable {
	/**
	 * A switch component, so the combo box can be replaced when setValue adds an entry.
	 */
	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private final String nullText;
	private List<T> values;
	private Frontend.Input<T> input;

	/**
	 * @param nullText Text für den leeren Eintrag; null bietet keinen leeren Eintrag an
	 */
	public CodeViewFormElement(T key, String nullText) {
		super(Keys.getProperty(key));
		this.nullText = nullText;
		// The entries are loaded once, when the element is created.
		this.values = loadValues();
		component.show(input = Frontend.getInstance().createComboBox(values, nullText, listener()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<T> loadValues() {
		Class<T> viewClass = (Class<T>) getProperty().getClazz();
		Class<?> viewedClass = ViewUtils.getViewedClass(viewClass);
		if (viewedClass == null) {
			// das Feld enthält direkt die Entität
			viewedClass = viewClass;
		}
		// Code classes come from the Codes cache. Other classes are loaded in full from the
		// backend.
		List<?> entities = Code.class.isAssignableFrom(viewedClass) ? Codes.get((Class<? extends Code>) viewedClass)
				: Backend.find((Class) viewedClass, By.ALL);
		List<T> views = new ArrayList<>();
		for (Object entity : entities) {
			// Only Dbo entries can be inactive; other entities are always offered.
			if (entity instanceof Dbo dbo && !dbo.isActive()) {
				continue;
			}
			// When the field holds a view, each entity is copied into a new view instance.
			views.add(viewClass == viewedClass ? (T) entity : ViewUtils.view(entity, CloneHelper.newInstance(viewClass)));
		}
		return views;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public void setValue(T value) {
		if (value != null) {
			Object id = IdUtils.getId(value);
			// The match is by id, so the combo box gets the instance from its own list even if the
			// passed value is a different object.
			T existing = values.stream().filter(v -> Objects.equals(id, IdUtils.getId(v))).findFirst().orElse(null);
			if (existing != null) {
				value = existing;
			} else {
				// inaktiver oder neuer Eintrag: trotzdem anbieten
				values = new ArrayList<>(values);
				values.add(value);
				component.show(input = Frontend.getInstance().createComboBox(values, nullText, listener()));
			}
		}
		input.setValue(value);
	}

	@Override
	public T getValue() {
		// Reads from the current input, which may have been replaced by setValue.
		return input.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		input.setEditable(enabled);
	}
}
