package lish.frontend.document;

import lish.model.document.BusinessPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Rendering;

/**
 * Shows the position number of a row together with the actions on that row (delete, move,
 * split ...). Only the first row of a group shows the number, the following rows of the same
 * group show only the actions.
 */
public class PositionFormElement extends AbstractFormElement<Object> {
	private final boolean first;
	private final Frontend.Input<String> lookup;
	private Object position;

	public PositionFormElement(Object key, boolean first, ActionGroup actions) {
		super(key);
		this.first = first;
		// The read-only text field carries the row's actions as its lookup.
		this.lookup = Frontend.getInstance().createLookup(Frontend.getInstance().createReadOnlyTextField(), actions);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return lookup;
	}

	@Override
	public Object getValue() {
		return position;
	}

	@Override
	public void setValue(Object position) {
		this.position = position;
		// Following rows of a group get no text but keep the value and the actions.
		lookup.setValue(first ? render(position) : null);
	}

	private static String render(Object position) {
		if (position instanceof BusinessPosition<?, ?> businessPosition) {
			// Business positions give their own position text; other values use the general
			// rendering.
			return businessPosition.getPositionText();
		} else {
			return position != null ? Rendering.toString(position) : null;
		}
	}
}
