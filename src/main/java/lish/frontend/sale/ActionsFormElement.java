/*
 * Wraps one action in a switch component so a form can show it as a clickable text link in a row
 * of its own. The element holds no value, so its value, listener, constraint, caption and
 * description methods do nothing or return null, and getProperty returns a placeholder property
 * with an empty name. setAction can be called again at any time to replace the shown link or, with
 * null, to clear it.
 */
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
import org.minimalj.util.StringUtils;

public class ActionsFormElement implements FormElement<Void> {
	/**
	 * The form holds this component, and show swaps its content, so a new link replaces the old
	 * one without the form layout changing.
	 */
	public final Frontend.SwitchComponent switchComponent;
	
	public ActionsFormElement(Action action) {
		super();
		this.switchComponent = Frontend.getInstance().createSwitchComponent();
		
		setAction(action);
	}
	
	public void setAction(Action action) {
		if (action != null) {
			Frontend.IComponent actionLink = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(actionLink, "formElementActionLink");
			// Only a JSON frontend component gets its caption suppressed and the description
			// attached as an extra entry; on other frontends the link is shown as created.
			if (actionLink instanceof JsonComponent include) {
				include.setNoCaption();
				String description = action.getDescription();
				if (!StringUtils.isEmpty(description)) {
					include.put("description", description);
				}
			}
			switchComponent.show(actionLink);
		} else {
			// Showing null empties the switch, so no earlier link stays visible.
			switchComponent.show(null);
		}
	}
	
	@Override
	public void setValue(Void object) {
	}
	
	@Override
	public Void getValue() {
		return null;
	}

	public void setChangeListener(ChangeListener<FormElement<?>> listener) {
	}
	
	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	public Property getProperty() {
		return new DummyProperty();
	}

	public FormElementConstraint getConstraint() {
		return null;
	}

	public String getCaption() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public boolean canBeEmpty() {
		return false;
	}
	
    /**
     * Returned by getProperty so callers get a non-null property; reading it yields null and
     * writing it does nothing.
     */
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
