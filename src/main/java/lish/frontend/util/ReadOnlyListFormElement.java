package lish.frontend.util;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

/**
 * Zeigt die Einträge einer Liste untereinander an, ohne sie bearbeiten zu lassen. Unter den
 * Einträgen folgen die Aktionen von getActions (z.B. um einen neuen Eintrag zu erfassen).
 */
public abstract class ReadOnlyListFormElement<T> extends AbstractFormElement<List<T>> {

	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private List<T> list;

	public ReadOnlyListFormElement(List<T> key) {
		super(Keys.getProperty(key));
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(1, 5);
	}

	@Override
	public void setValue(List<T> list) {
		// Every new value rebuilds the whole display. The list is kept as given.
		this.list = list;
		display();
	}

	@Override
	public List<T> getValue() {
		return list;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	private void display() {
		List<Frontend.IComponent> components = new ArrayList<>();
		// A null list shows only the actions.
		if (list != null) {
			for (T item : list) {
				components.add(render(item));
			}
		}
		// getActions is called on every display, so subclasses may return actions that depend on
		// the current list.
		for (Action action : getActions()) {
			components.add(Frontend.getInstance().createText(action));
		}
		// The group is shown inside the switch component so that the next setValue can replace it.
		component.show(Frontend.getInstance().createVerticalGroup(components.toArray(new Frontend.IComponent[0])));
	}

	/**
	 * Die Komponente für einen Eintrag. Standard ist der Text aus Rendering.
	 */
	protected Frontend.IComponent render(T item) {
		return Frontend.getInstance().createText(Rendering.toString(item));
	}

	/**
	 * Aktionen, die unter der Liste angeboten werden. Standard: keine.
	 */
	protected List<Action> getActions() {
		return List.of();
	}
}
