/*
 * Builds the edit form for a person or company, picking its rows from a PersonFormType so that one
 * class serves existing and new persons, customers, suppliers and the relation sub-editor. The
 * edited Person is kept from setObject so that nested elements can read its name and isCompany
 * later. Dependencies copy typed names into the main address. The relations list opens nested
 * editors. Each one builds a Person from a PersonRelationView, shows a relation-type PersonForm,
 * and writes the result back into a view before calling handleChange so the outer form sees the
 * edit.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.frontend.util.PhoneFormElement;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Code;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.SearchDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldCriteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Rows depend on the form type. For example, only non-relation forms get the contacts and
 * additional-info groups, so relation editors never nest a further relations list.
 */
public class PersonForm extends Form<Person> {
	/**
	 * Used by indicate to drop every validation message that targets the name property.
	 */
	private static final Property PROPERTY_NAME = Keys.getProperty(Person.$.name);

	/**
	 * Set only in setObject, so it is null while the constructor runs. The lambdas and inner
	 * classes read it later, when the user acts.
	 */
	private Person person;

	public PersonForm(boolean editable, final boolean newObject, PersonFormType formType) {
		this(editable, newObject, formType, null);
	}
	
	public PersonForm(boolean editable, final boolean newObject, PersonFormType formType, Person relatedPerson) {
		// Relation forms pass 83 instead of 80 as the third argument.
		super(editable, 4, 80 + (formType.isRelation() ? 3 : 0));

		// Values
		group("base");
		// Nummer: manuell oder automatisch?
		final Object number = formType.isNewPerson() ? (Numbering.custom(Numbering.NumberType.person) ? Person.$.number : "") : new TextFormElement(Person.$.number);
		
		// New records start with a company/person radio group. Listing it twice makes it span two
		// of the four cells, followed by an empty cell and the number cell.
		if (formType.isNewPerson()) {
			final RadioButtonsFormElement<Boolean> isCompanyFormElement = new RadioButtonsFormElement<>(Person.$.isCompany, "IsCompany");
			line(isCompanyFormElement, isCompanyFormElement, "", number);
		}
		
		// Only PERSON and NEW_PERSON show the checkboxes. The number goes on this row only for
		// PERSON, because new records already placed it on the radio row.
		if (formType.showCustomerOrSupplierCheckboxes()) {
			final Object isCustomer = Person.$.isCustomer;
			final Object isSupplier = Person.$.isSupplier;
			line(isCustomer, isSupplier, "", formType.isNewPerson() ? "" : number);
		}
		
		// Kontaktperson
		line(new StringSearchFormElement<>(Person.$.salutation, Salutation.class), new StringSearchFormElement<>(Person.$.title, Title.class), "", !formType.isNewPerson() && !formType.showCustomerOrSupplierCheckboxes() ? number : "");
		// The number cell was added to the salutation row above only for existing records without
		// checkboxes (customer, supplier and relation types). Across the three rows, the number
		// therefore appears at most once.
		line(notEmpty(Person.$.getLastName()), Person.$.firstName);
		// Firmenname
		line(notEmpty(Person.$.getCompanyName()), Person.$.companyAddOn);
		// Contact name fields appear only for the new-record types.
		if (formType.isNewPerson()) {
			line(Person.$.contactName, Person.$.contactFirstName);
		}

		// Telefon
		group("phoneAndEmail");
		final StringFormElement email = new StringFormElement(Person.$.email, 1);
		// The field only shows example text as a placeholder; the value stays empty until typed.
		LisheaneFrontend.setPlaceHolder(email.getComponent(), "mail1@gmail.com");
		line(new PhoneFormElement(Person.$.phone, editable), email);

		// The main address is mandatory only for NEW_CUSTOMER_WITH_ADDRESS and
		// NEW_SUPPLIER_WITH_ADDRESS. Further named addresses go into the list element on the same
		// row.
		boolean addressNotEmpty = formType.withAddress();
		line(notEmpty(new AddressObjectFormElement(Person.$.address), addressNotEmpty), new AdditionalAddressListFormElement(Person.$.addresses, editable));
		
		if (!formType.isRelation()) {
			group("contacts");
			line(new PersonRelationFormElement(Person.$.relations), "");
		
			group("additionalInfos");
			line(Person.$.mwst, Person.$.handelsregister);
			line(Person.$.dateBirth, "");

			// Leistung (Tarif)
			final LisheaneForm.LisheaneCodeFormElement<Tariff> tariff = new LisheaneForm.LisheaneCodeFormElement<>(Person.$.tariff, Resources.getString("Tariff.nullValue"));
			
			// Only prepayment and batch are offered, whatever other values PaymentType may have.
			final ComboBoxFormElement<Person.PaymentType> paymentType = new ComboBoxFormElement<>(Person.$.paymentType, List.of(Person.PaymentType.prepayment, Person.PaymentType.batch));
			final MoneyFormElement creditLimit = new MoneyFormElement(Person.$.getCreditLimit(), editable);
			line(tariff, paymentType, creditLimit, Person.$.getPaymentInDays());
			
			line(new StringFormElement(Person.$.note, 4), "");
		} else {
			group("relation");
			
			// The filter runs at search time, so it reads the person set by setObject. It also
			// needs relatedPerson, which must be non-null for every relation form type. Forbidden
			// types, and types not valid for this company/person pairing, are hidden.
			final Predicate<PersonRelationType> filter = t -> !t.forbidden && t.validWith(person.isCompany, relatedPerson.isCompany);
			final StringSearchFormElement<PersonRelationType> relationDescription = new StringSearchFormElement<>(Person.$.relationDescription, PersonRelationType.class, filter);
			final String relationText = Person.$.getRelationText();
			// relationText is listed twice so that it fills the last two cells of the row.
			line(notEmpty(relationDescription), notEmpty(new ComboBoxFormElement.BooleanComboBoxFormElement(Person.$.relationIsFrom)), relationText, relationText);
			
			// Picks a direction for a newly chosen description. If the description names a known
			// type and the current direction is null or invalid for it, the updater returns true
			// when true is valid, else false when false is valid. Example: the direction is null
			// and the type is valid only with false, so the result is false. In every other case
			// the current direction is kept.
			final PropertyUpdater<String, Boolean, Person> relationIsFromUpdater = (description, person) -> {
				final Optional<PersonRelationType> personRelationType = PersonRelationType.getPersonRelationType(description); 
				if (personRelationType.isPresent()) {
					final PersonRelationType t = personRelationType.get();
					if (person.relationIsFrom == null || !t.validWith(person.relationIsFrom, person.isCompany, person.relationPersonFromIsCompany)) {
						if (t.validWith(true, person.isCompany, person.relationPersonFromIsCompany)) {
							return true;
						} else if (t.validWith(false, person.isCompany, person.relationPersonFromIsCompany)) {
							return false;
						}
					}
				}
				return person.relationIsFrom;
			};
			addDependency(Person.$.relationDescription, relationIsFromUpdater, Person.$.relationIsFrom);
		}
		
		// Only for new records: last name and company name re-check each other's notEmpty rule,
		// and each name edit rewrites the address names.
		if (newObject) {
			addDependency(Person.$.getLastName(), new Object[] {Person.$.getCompanyName()});
			addDependency(Person.$.getCompanyName(), new Object[] {Person.$.getLastName()});

			addDependency(Person.$.firstName, new FirstNameAddressUpdater(), Person.$.address);
			addDependency(Person.$.getLastName(), new LastNameAddressUpdater(), Person.$.address);
			addDependency(Person.$.getCompanyName(), new CompanyNameAddressUpdater(), Person.$.address);
		}
		// Applies to every form. Switching to a company passes null as the first name, so the
		// address keeps only salutation, title and name.
		addDependency(Person.$.isCompany, (isCompany, person) -> {
			person.address.setNames(person.salutation, person.title, isCompany ? null : person.firstName, person.name);
			return person.address;
		}, Person.$.address);
	}

	/**
	 * Keeps a reference for the filter, the relation editors and createEntry.
	 */
	@Override
	public void setObject(Person person) {
		super.setObject(person);
		this.person = person;
	}

	/**
	 * Removes name messages from the caller's list itself before it is passed on, so they are
	 * never indicated.
	 */
	@Override
	public boolean indicate(List<ValidationMessage> validationMessages) {
		validationMessages.removeIf(m -> m.getProperty().equals(PROPERTY_NAME));
		return super.indicate(validationMessages);
	}

	/**
	 * Free-text field whose suggestions are the names of the active codes of clazz that pass the
	 * filter. Any typed text is kept, even if it matches no code.
	 */
	private static class StringSearchFormElement<T extends Code> extends AbstractFormElement<String> implements Frontend.Search<String>, Enable {
		private final Class<T> clazz;
		private final Frontend.Input<String> component;
		private final Predicate<T> filter;
		
		public StringSearchFormElement(String key, Class<T> clazz) {
			// Default filter that accepts every code.
			this(key, clazz, T -> true);
		}

		public StringSearchFormElement(String key, Class<T> clazz, Predicate<T> filter) {
			super(key);
			this.clazz = clazz;
			this.filter = filter;
			this.component = Frontend.getInstance().createTextField(AnnotationUtil.getSize(getProperty()), null, this, listener());
		}

		@Override
		public List<String> search(String query) {
			boolean noFilter = StringUtils.isEmpty(query);
			final String q = noFilter ? "" : query.toLowerCase();
			return Codes.get(clazz).stream().filter(c -> c.isActive()).filter(filter).map(s -> s.name).filter(s -> noFilter || (s != null && s.toLowerCase().contains(q))).toList();
		}

		@Override
		public void setValue(String object) {
			component.setValue(object);
		}

		@Override
		public String getValue() {
			return component.getValue();
		}

		/**
		 * Disabling also clears the value, so a disabled field never keeps stale text.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			component.setEditable(enabled);
			if (!enabled) {
				setValue(null);
			}
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
	}

	/**
	 * Edits the person's relations. createForm returns null because entries are added and edited
	 * through the editors below, not through a list form.
	 */
	public class PersonRelationFormElement extends ListFormElement<PersonRelationView> {
		public PersonRelationFormElement(List<PersonRelationView> key) {
			super(key);
		}

		@Override
		protected Action[] getActions() {
			// Three ways to add an entry: link an existing person, link an existing company, or
			// create a new person.
			return new Action[] {new SearchPersonRelationAction(), new SearchCompanyRelationAction(), new AddPersonRelationEditor()};
		}

		@Override
		protected Form<PersonRelationView> createForm(boolean newObject) {
			return null;
		}

		@Override
		protected List<Action> getActions(PersonRelationView personRelationView) {
			List<Action> list = new ArrayList<>();
			list.add(new PersonRelationViewEditor(personRelationView));
			list.add(new RemoveEntryAction(personRelationView));
			return list;
		}

		/**
		 * Edits one relation entry in place. The Person shown is only a carrier for the relation
		 * fields.
		 */
		public class PersonRelationViewEditor extends Editor.SimpleEditor<Person> {
			private final PersonRelationView personRelationView;
			
			public PersonRelationViewEditor(PersonRelationView personRelationView) {
				this.personRelationView = Objects.requireNonNull(personRelationView);
			}
			
			@Override
			protected Person createObject() {
				Person person;
				if (personRelationView.personView.id != null) {
					person = ViewUtils.viewed(personRelationView.personView);
				} else {
					person = new Person();
					person.isCompany = personRelationView.personView.isCompany;
					person.number = personRelationView.personView.number;
					person.salutation = personRelationView.personView.salutation;
					person.firstName = personRelationView.personView.firstName;
					person.name = personRelationView.personView.name;
					CloneHelper.deepCopy(personRelationView.personView.address, person.address);
					person.phone = personRelationView.personView.phone;
					person.email = personRelationView.personView.email;
				}
				person.relationDescription = personRelationView.description;
				person.relationIsFrom = personRelationView.from;
				person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
				person.relationFromPersonName = PersonForm.this.person.name;
				return person;
			}

			@Override
			protected Form<Person> createForm() {
				// Uses the RELATION type, not a new-record type, so the number is read-only and no
				// name-to-address dependencies are added.
				return new PersonForm(true, false, PersonFormType.RELATION, PersonForm.this.person);
			}
			
			@Override
			protected void validate(Person object, List<ValidationMessage> validationMessages) {
				Validation.validateNotEmpty(object, validationMessages, Person.$.relationDescription);
			}
			
			@Override
			public Person save(Person person) {
				// Overwrites the existing view object in the list rather than adding a new one.
				// Returning null stores nothing through the backend, and finished then calls
				// handleChange so the outer form picks up the change.
				personRelationView.personView = ViewUtils.view(person, new PersonView());
				personRelationView.description = person.relationDescription;
				personRelationView.from = person.relationIsFrom;
				return null;
			}
			
			@Override
			protected void finished(Person result) {
				handleChange();
			}
		}
		
		/**
		 * Searches active persons ordered by number and opens a relation editor for the chosen
		 * one. The subclass reuses everything and only changes the form type.
		 */
		public class SearchPersonRelationAction extends Action implements Frontend.Search<PersonView>, Frontend.TableActionListener<PersonView> {
			private SearchDialog<PersonView> dialog;
			
			@Override
			public void run() {
				// The dialog is kept so that action can close it once a row is chosen.
				dialog = new SearchDialog<>(this, "Kontakt suchen", PersonFormElement.PERSON_COLUMNS, false, this, List.of());
				Frontend.showDialog(dialog);
			}

			@Override
			public List<PersonView> search(String searchText) {
				// The criterion is isCompany == false for NEW_RELATION_EXISTING_PERSON. For the
				// company subclass it is true, so only companies are listed.
				FieldCriteria isCompany = By.field(PersonView.$.isCompany, getPersonFormType() != PersonFormType.NEW_RELATION_EXISTING_PERSON);
				return Backend.find(PersonView.class, By.search(searchText).and(Person.$.active()).and(isCompany).order(PersonView.$.number));
			}

			protected PersonFormType getPersonFormType() {
				return PersonFormType.NEW_RELATION_EXISTING_PERSON;
			}
			
			@Override
			public void action(PersonView personView) {
				Frontend.closeDialog(dialog);
				new AddPersonRelationEditor() {
					@Override
					protected Person createObject() {
						Person person = ViewUtils.viewed(personView);
						person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
						person.relationFromPersonName = PersonForm.this.person.name;
						return person;
					}

					@Override
					protected Form<Person> createForm() {
						return new PersonForm(true, true, getPersonFormType(), PersonForm.this.person);
					}
				}.run();
			}
		}

		public class SearchCompanyRelationAction extends SearchPersonRelationAction {
			@Override
			protected PersonFormType getPersonFormType() {
				return PersonFormType.NEW_RELATION_EXISTING_COMPANY;
			}
		}
		
		/**
		 * Creates a relation to a new person. The next person number is fetched from the backend
		 * as soon as the editor builds its object.
		 */
		public class AddPersonRelationEditor extends Editor.SimpleEditor<Person> {
			@Override
			protected Person createObject() {
				Person person = new Person();
				person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
				person.relationFromPersonName = PersonForm.this.person.name;
				return person;
			}

			@Override
			protected Form<Person> createForm() {
				return new PersonForm(true, true, PersonFormType.NEW_RELATION_NEW_PERSON, PersonForm.this.person);
			}

			@Override
			protected void validate(Person object, List<ValidationMessage> validationMessages) {
				Validation.validateNotEmpty(object, validationMessages, Person.$.relationDescription);
			}
			
			@Override
			public Person save(Person person) {
				// Builds a fresh view from the edited person and appends it with addEntry.
				// finished then notifies the outer form.
				PersonRelationView personRelationView = new PersonRelationView();
				personRelationView.from = true;
				personRelationView.personView = ViewUtils.view(person, new PersonView());
				personRelationView.description = person.relationDescription;
				personRelationView.from = person.relationIsFrom;
				addEntry(personRelationView);
				return person;
			}
			
			@Override
			protected void finished(Person result) {
				handleChange();
			}
		}
	}

	/**
	 * Selects which rows and dependencies the form shows.
	 */
	public enum PersonFormType {
		PERSON, CUSTOMER, SUPPLIER, NEW_PERSON, NEW_CUSTOMER, NEW_CUSTOMER_WITH_ADDRESS, NEW_SUPPLIER, NEW_SUPPLIER_WITH_ADDRESS, RELATION, NEW_RELATION_NEW_PERSON, NEW_RELATION_EXISTING_PERSON, NEW_RELATION_EXISTING_COMPANY;

		public boolean isRelation() {
			return this == RELATION || this == NEW_RELATION_NEW_PERSON || this == NEW_RELATION_EXISTING_PERSON || this == NEW_RELATION_EXISTING_COMPANY;
		}

		/**
		 * NEW_RELATION_NEW_PERSON counts as new, but the EXISTING relation types do not, so they
		 * show the number read-only.
		 */
		public boolean isNewPerson() {
			return this == NEW_PERSON || this == NEW_CUSTOMER || this == NEW_CUSTOMER_WITH_ADDRESS || this == NEW_SUPPLIER || this == NEW_SUPPLIER_WITH_ADDRESS || this == NEW_RELATION_NEW_PERSON;
		}
		
		public boolean withAddress() {
			return this == NEW_CUSTOMER_WITH_ADDRESS || this == NEW_SUPPLIER_WITH_ADDRESS;
		}

		public boolean showCustomerOrSupplierCheckboxes() {
			return this == NEW_PERSON || this == PERSON;  
		}
	}
	
	/**
	 * Each updater substitutes the changed value, because the person's own field may still hold
	 * the old one. Each returns the same address object it changed.
	 */
	private static class LastNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String lastName, Person person) {
			person.address.setNames(person.salutation, person.title, person.firstName, lastName);
			return person.address;
		}
	}
	
	private static class FirstNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String firstName, Person person) {
			person.address.setNames(person.salutation, person.title, firstName, person.name);
			return person.address;
		}
	}

	private static class CompanyNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String companyName, Person person) {
			// For companies, the company name takes the first-name position and the last name is
			// null.
			person.address.setNames(person.salutation, person.title, companyName, null);
			return person.address;
		}
	}

	/**
	 * Extra named addresses of the person, each edited in its own small form.
	 */
	protected class AdditionalAddressListFormElement extends ListFormElement<NamedAddress> {
		public AdditionalAddressListFormElement(List<NamedAddress> key, boolean editable) {
			super(key, editable);
		}

		@Override
		protected NamedAddress createEntry() {
			NamedAddress namedAddress = new NamedAddress();
			if (person.isPerson()) {
				namedAddress.address.setNames(person.salutation, person.title, person.firstName, person.name);
			} else {
				namedAddress.address.names = person.name;
			}
			namedAddress.address.country = Settings.get().country;
			return namedAddress;
		}

		@Override
		protected Form<NamedAddress> createForm(boolean newObject) {
			// In a form with nine columns, repeating zip twice and city six times gives country,
			// zip and city a 1:2:6 width split.
			final Form<NamedAddress> form = new Form<>(true, 9, 20) {
				@Override
				public Frontend.FormContent getContent() {
					Frontend.FormContent content = super.getContent();
					LisheaneFrontend.setCssClass(content, "addressForm");
					return content;
				}
			};
			
			form.line(NamedAddress.$.addressName);
			form.line(new StringFormElement(NamedAddress.$.address.names, 3));
			form.line(NamedAddress.$.address.street);

			final FormElement<String> country = new StringFormElement(NamedAddress.$.address.country, 1);
			LisheaneFrontend.setCssClass(country.getComponent(), "country");
			final FormElement<String> zip = new StringFormElement(NamedAddress.$.address.zip, 1);
			LisheaneFrontend.setCssClass(zip.getComponent(), "zip");
			final Object city = NamedAddress.$.address.city;
			form.line(country, zip, zip, city, city, city, city, city, city);

			// Changing the zip lets cityUpdater derive the city of the same address.
			form.addDependency(NamedAddress.$.address.zip,
					(z, namedAddress) -> AddressObjectFormElement.cityUpdater(z, namedAddress.address),
					NamedAddress.$.address.city);
			
			return form;
		}
	}
}
