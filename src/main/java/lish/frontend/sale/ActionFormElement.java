package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.impl.json.JsonComponent;

/**
 * Form element that holds no value and shows a fixed action. As link it is styled like the
 * other action links of the forms, otherwise it is shown like plain text that can be clicked.
 * Value, property, caption and description come from Minimal-J's ActionFormElement.
 */
public class ActionFormElement extends org.minimalj.frontend.form.element.ActionFormElement {

	public ActionFormElement(Action action) {
		// Without a caption and shown as a link.
		this(action, null, true);
	}

	public ActionFormElement(Action action, String caption, boolean link) {
		super(action, caption, link);
		if (link) {
			// Only links get the action link style; otherwise the element looks like plain text.
			LisheaneFrontend.setCssClass(component, "formElementActionLink");
		}
		// Ohne Caption wird im JSON Frontend auch kein leerer Platz dafür reserviert
		if (caption == null && component instanceof JsonComponent jsonComponent) {
			jsonComponent.setNoCaption();
		}
	}
}
