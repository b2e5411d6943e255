/*
 * Shows a PersonView read-only inside a form, either as plain text or as a link that opens the
 * person's page. setValue stores the value and swaps the displayed text inside a switch component.
 * The criteria given at construction are compared by identity with Person.CUSTOMER and
 * Person.SUPPLIER to choose both the caption and the kind of page the link opens.
 */
package lish.frontend.util;

import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

/**
 * Nur lesende Anzeige einer Person als Link. Ein Klick öffnet die Seite der Person. Die Criteria
 * (Person.CUSTOMER oder Person.SUPPLIER) bestimmen Beschriftung und die Art der Personenseite.
 */
public class LinkFormElement extends AbstractFormElement<PersonView> {
	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private final Criteria criteria;
	private PersonView person;

	public LinkFormElement(PersonView key, Criteria criteria) {
		super(Keys.getProperty(key));
		this.criteria = criteria;
	}

	@Override
	public String getCaption() {
		// wie PersonFormElement: nur die Konstanten erhalten die besondere Beschriftung
		if (criteria == Person.CUSTOMER) {
			return Resources.getString("Customer");
		} else if (criteria == Person.SUPPLIER) {
			return Resources.getString("Supplier");
		} else {
			return super.getCaption();
		}
	}

	/**
	 * Uses the same identity checks as getCaption. Any other criteria, including null, lead to the
	 * general persons page.
	 */
	private PersonTablePage.PagePersonType getPagePersonType() {
		if (criteria == Person.CUSTOMER) {
			return PersonTablePage.PagePersonType.customers;
		} else if (criteria == Person.SUPPLIER) {
			return PersonTablePage.PagePersonType.suppliers;
		} else {
			return PersonTablePage.PagePersonType.persons;
		}
	}

	@Override
	public void setValue(PersonView person) {
		this.person = person;
		if (person == null) {
			// An empty text is shown for null, so the previous person's link disappears.
			component.show(Frontend.getInstance().createText(""));
		} else if (person.id == null || InvalidValues.isInvalid(person.name)) {
			// noch nicht gespeicherte Person: nur der Name, kein Link
			String name = InvalidValues.isInvalid(person.name) ? InvalidValues.getInvalidValue(person.name) : Rendering.toString(person);
			// An invalid name shows the raw invalid input. A person without an id shows its
			// rendering as text, since there is no saved page to open.
			component.show(Frontend.getInstance().createText(name));
		} else {
			// Only a person with an id and a valid name gets a clickable link.
			component.show(Frontend.getInstance().createText(new PersonLinkAction(person)));
		}
	}

	@Override
	public PersonView getValue() {
		return person;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	private class PersonLinkAction extends Action {
		private final PersonView person;

		public PersonLinkAction(PersonView person) {
			super(Rendering.toString(person));
			this.person = person;
		}

		@Override
		public void run() {
			// The page type is taken at click time from the outer element's criteria.
			Frontend.show(new PersonPage(person, getPagePersonType()));
		}
	}
}
