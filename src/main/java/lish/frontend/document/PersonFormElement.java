/*
 * Provides a lookup form field for choosing one person view, narrowed by a criteria that is
 * combined with every query together with an active-person filter and ordering by person number.
 * Typed text is parsed into the single matching person, or into a placeholder person whose name
 * marks the text as invalid. Suggestions and the lookup search use the same filters. A chosen
 * person is rendered back into the input, each fired change is passed to an optional listener, and
 * validation messages are shown as one message on the component.
 */
package lish.frontend.document;

import java.text.MessageFormat;
import java.util.List;

import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class PersonFormElement extends LookupFormElement.LookupSearchFormElement<PersonView> implements AbstractLookupFormElement.LookupParser, Indication {

	/**
	 * Columns of the lookup table: number, salutation or company, name, street, and zip with city.
	 */
	public static final Object[] PERSON_COLUMNS = new Object[] {
		PersonView.$.number, PersonView.$.getSalutationOrCompany(), PersonView.$.getName(),
		PersonView.$.address.street, PersonView.$.address.getZipCity()
	};

	/**
	 * Compared by identity with Person.CUSTOMER and Person.SUPPLIER to choose captions and titles;
	 * any other criteria object gets the generic wording.
	 */
	private final Criteria criteria;
	/**
	 * May be null, in which case fireChange only notifies the superclass.
	 */
	private final ChangeListener<PersonView> changeListener;

	public PersonFormElement(PersonView key, Criteria criteria) {
		this(key, criteria, null);
	}

	public PersonFormElement(PersonView key, Criteria criteria, ChangeListener<PersonView> changeListener) {
		super(key, PERSON_COLUMNS);
		this.criteria = criteria;
		this.changeListener = changeListener;
	}

	@Override
	public String getCaption() {
		// A field declared on Bill keeps its own property caption, even when the criteria is
		// customer or supplier.
		if (getProperty().getDeclaringClass() == Bill.class) {
			return super.getCaption();
		}
		if (criteria == Person.CUSTOMER) {
			return Resources.getString("Customer");
		} else if (criteria == Person.SUPPLIER) {
			return Resources.getString("Supplier");
		} else {
			return super.getCaption();
		}
	}

	/**
	 * Empty text gives null. Text of two or more characters is searched, and exactly one hit is
	 * returned. Anything else gives a new PersonView whose name holds an invalid-string marker
	 * built from the text, so validation can flag it. For example, "A" is never searched, and "Mü"
	 * with three hits also becomes invalid.
	 */
	public Object parse(String text) {
		if (!StringUtils.isEmpty(text)) {
			if (text.length() >= 2) {
				List<PersonView> persons = Backend.find(PersonView.class, By.search(text).and(criteria).and(Person.$.active()).order(Person.$.number));
				if (persons.size() == 1) {
					return persons.get(0);
				}
			}
			PersonView invalidPerson = new PersonView();
			invalidPerson.name = InvalidValues.createInvalidString(text);
			return invalidPerson;
		} else {
			return null;
		}
	}

	@Override
	protected String render(PersonView person) {
		if (person != null) {
			CharSequence rendered = person.render();
			return rendered != null ? rendered.toString() : null;
		}
		return null;
	}

	@Override
	public void inputChanged(Frontend.IComponent selectedComponent) {
		super.inputChanged(selectedComponent);
		PersonView person = getValue();

		// Replaces the typed search text with the full rendering of the selected person; the cast
		// needs the selected component to be a string input.
		if (person != null) {
			((Frontend.Input<String>) selectedComponent).setValue(render(person));
		}
	}

	protected String getDialogTitle() {
		String personType;
		if (criteria == Person.CUSTOMER) {
			personType = Resources.getString("Customer");
		} else if (criteria == Person.SUPPLIER) {
			personType = Resources.getString("Supplier");
		} else {
			personType = Resources.getString("person");
		}
		// The localized person type fills the placeholder of this format resource through
		// MessageFormat.
		String format = Resources.getString("PersonFormElement.dialog");
		return MessageFormat.format(format, personType);
	}

	public void setPerson(PersonView person) {
		// An identical instance is not set again; a PersonView built by the Person overload is
		// always a new object, so it is always set.
		if (person != getValue()) {
			setValueInternal(person);
		}
	}

	public void setPerson(Person person) {
		setPerson(ViewUtils.view(person, new PersonView()));
	}

	public boolean changeOnFocus() {
		return false;
	}

	public List<PersonView> search(String searchText) {
		return Backend.find(PersonView.class, Person.$.active().and(By.search(searchText).and(criteria)).order(Person.$.number));
	}

	protected Frontend.Search<String> getSuggestionSearch() {
		return (searchText) -> {
			// Stops at ten persons. Names are then deduplicated, so two persons with the same name
			// give a single suggestion.
			List<PersonView> persons = Backend.find(PersonView.class, Person.$.active().and(By.search(searchText).and(criteria)).order(Person.$.number).limit(10));
			return persons.stream().map(person -> person.name).distinct().toList();
		};
	}

	@Override
	protected void fireChange() {
		super.fireChange();
		if (changeListener != null) {
			changeListener.changed(getValue());
		}
	}

	protected String getLookupDescription() {
		return getDialogTitle() + " aus bestehenden Daten";
	}

	public void setValidationMessages(List<ValidationMessage> validationMessages, Frontend.FormContent formContent) {
		// Only the first message counts. If its property path ends with "name", as with the
		// invalid name from parse, a fixed text replaces it. Otherwise its formatted text is
		// shown, and an empty list clears the component.
		if (!validationMessages.isEmpty() && Keys.getProperty(validationMessages.get(0).getKey()).getPath().endsWith("name")) {
			formContent.setValidationMessages(getComponent(), List.of("Es existiert keine erfasste Person oder Firma mit diesen Angaben"));
		} else if (!validationMessages.isEmpty()) {
			formContent.setValidationMessages(getComponent(), List.of(validationMessages.get(0).getFormattedText()));
		} else {
			formContent.setValidationMessages(getComponent(), List.of());
		}
	}
}
