package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.model.properties.Property;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.util.ChangeListener;

/**
 * Form element that holds no value and shows a fixed action. As link it is styled like the
 * other action links of the forms, otherwise it is shown like plain text that can be clicked.
 */
public class ActionFormElement implements FormElement<Void> {
	private final Frontend.IComponent component;
	private final String caption;
	private final String description;

	public ActionFormElement(Action action) {
		this(action, null, true);
	}

	public ActionFormElement(Action action, String caption, boolean link) {
		this.component = Frontend.getInstance().createText(action);
		this.caption = caption;
		this.description = action.getDescription();
		if (link) {
			LisheaneFrontend.setCssClass(component, "formElementActionLink");
		}
		// Ohne Caption wird im JSON Frontend auch kein leerer Platz dafür reserviert
		if (caption == null && component instanceof JsonComponent jsonComponent) {
			jsonComponent.setNoCaption();
		}
	}

	@Override
	public void setValue(Void object) {
		// kein Wert
	}

	@Override
	public Void getValue() {
		return null;
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> listener) {
		// ändert sich nie
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public Property getProperty() {
		return new DummyProperty();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return null;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean canBeEmpty() {
		return false;
	}

	private static class DummyProperty extends VirtualProperty {

		@Override
		public String getName() {
			return "";
		}

		@Override
		public Class<?> getClazz() {
			return Object.class;
		}

		@Override
		public Object getValue(Object object) {
			return null;
		}

		@Override
		public void setValue(Object object, Object value) {
			// wird nicht benötigt
		}
	}
}
