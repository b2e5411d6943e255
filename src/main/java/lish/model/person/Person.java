/*
 * Models a business partner that is a natural person or a company and may be a customer, a
 * supplier, both or neither. The single name field serves as company name or last name depending
 * on isCompany, and @Visible conditions call the boolean helpers to choose which fields appear.
 * Transient fields carry screen-only data such as order sums, loaded relations and a relation
 * being entered, and validate checks them together with the stored fields. Credit limit and
 * payment days are entries in the attributes list, read and written through typed accessors.
 */
package lish.model.person;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.util.EmailFormat;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Attribute;
import lish.model.common.AttributeType;
import lish.model.common.Dbo;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

@Comment("Eine Person kann ein nat\u00fcrliche oder juristische Person sein. Auch kann eine Person Kunde oder Lieferant, beides oder anderes sein.")
public class Person extends Dbo implements Rendering, Validation {

	public enum PaymentType {

		checkout,
		invoice,
		prepayment,
		batch
	}

	public static final Person $ = Keys.of(Person.class);

	public Integer id;

	@NotEmpty
	public Boolean isCompany = false;

	@NotEmpty
	public Boolean isMarketplace = false;

	@NotEmpty
	public Boolean isReseller = false;

	public boolean isCmpany() {
		if (isCompany != null && isCompany == true)
			return true;
		else
			return false;
	}

	/**
	 * A null flag makes both isCmpany and isPerson false, so fields visible for either kind are
	 * hidden.
	 */
	public boolean isPerson() {
		if (isCompany != null && isCompany == false)
			return true;
		else
			return false;
	}

	@NotEmpty
	public Boolean isCustomer = false;

	@Visible("isCustomer")
	public Tariff tariff;

	@Visible("isCustomer")
	public PaymentType paymentType;

	@NotEmpty
	public Boolean isSupplier = false;

	public boolean isCustomer() {
		return Boolean.TRUE.equals(isCustomer);
	}

	public boolean isSupplier() {
		return Boolean.TRUE.equals(isSupplier);
	}

	/**
	 * Ready-made query criteria that select only suppliers or only customers.
	 */
	public static final Criteria SUPPLIER = By.field($.isSupplier, true),
			CUSTOMER = By.field($.isCustomer, true);

	@Size(32)
	@Searched
	@Width(value = 50, maxWidth = 50)
	@NotEmpty
	public String number;

	@Size(100)
	@Searched
	@NotEmpty
	@Comment("Bei nat\u00fcrlicher Person: Nachname, bei Firma: Firmenname")
	public String name;

	
	/**
	 * Exposes name as the company name and reports name as its dependency, so this property and
	 * lastName edit the same value.
	 */
	@Size(100)
	@Visible("isCmpany")
	public String getCompanyName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "companyName", name);
		} else {
			return name;
		}
	}
	public void setCompanyName(String name) {
		this.name = name;
	}
	
	@Size(100)
	@Visible("isPerson")
	public String getLastName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "lastName", name);
		} else {
			return name;
		}
	}
	
	public void setLastName(String name) {
		this.name = name;
	}


	@Size(60)
	@Visible("isCmpany")
	@Searched
	public String companyAddOn;

	@Size(255)
	@Visible("isPerson")
	public String salutation;

	@Size(50)
	@Visible("isPerson")
	public String title;

	@Size(60)
	@Visible("isPerson")
	@Searched
	public String firstName;

	/**
	 * Being transient, it is kept only while the form is filled in; validate requires it whenever
	 * a contact first name is given.
	 */
	@Size(100)
	@Visible("isCmpany")
	@Comment("Nur bei Neuerfassung")
	public transient String contactName;

	@Size(100)
	@Visible("isCmpany")
	@Comment("Nur bei Neuerfassung")
	public transient String contactFirstName;

	@Size(1)
	public String sex;

	@Size(255)
	@Width(70)
	@Comment("Telefonnummern werden im internationalen Format gespeichert (+41 76 123 45 67) aber im Format des Settings Landes angezeigt. Mehrere Nummer k\u00f6nnten mit Komma separiert eingegeben werden.")
	public String phone;

	/**
	 * Splits on commas without trimming, so "a, b" yields a second entry that starts with a space;
	 * a null or empty phone gives an empty array.
	 */
	public String[] getPhones() {
		return !StringUtils.isEmpty(phone) ? phone.split(",") : new String[0];
	}

	public void setPhones(String... phones) {
		this.phone = concatNotEmpty(phones);
	}

	/**
	 * Joins the non-empty arguments with commas and skips null and empty ones: ("", "x", null,
	 * "y") gives "x,y", and with no usable entry the result is an empty string.
	 */
	public String concatNotEmpty(String... strings) {
		ArrayList<String> stringList = new ArrayList<String>(strings.length);

		for (String s : strings) {
			if (!StringUtils.isEmpty(s)) {
				stringList.add(s);
			}
		}
		return String.join(",", stringList.toArray(new String[0]));
	}

	@Size(255)
	@Width(70)
	@Comment("Mehrere Email-Adressen k\u00f6nnen durch Komma getrennt eingegeben werden, mit oder ohne Leerschlag danach. Alle Adresses m\u00fcssen g\u00fcltig sein. In Settings kann bestimmt werden ob NotEmpty")
	public String email;

	@Visible("isPerson")
	public LocalDate dateBirth;

	@Size(3)
	@Visible("!isPerson")
	public String currency;

	@Decimal(2)
	public transient BigDecimal sumOrders;

	@Decimal(2)
	public transient BigDecimal sumOpenInvoices;

	/**
	 * Stays null until loadRelatedPersons fills it.
	 */
	public transient List<PersonRelationView> relations;

	@Comment("Zumindest der Name muss bei der Adresse gesetzt sein. Es muss nicht unbedingt der Personen- oder Firmennamen sein, aber er muss gesetzt sein.")
	public final Address address = new Address();

	public List<NamedAddress> addresses = new ArrayList<>();

	public final List<Attribute> attributes = new ArrayList<>();

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	@Visible("isCmpany")
	@Size(13)
	@Comment("Fr\u00fcher iln genannt, oder ean")
	public Long gln;

	@Visible("isCmpany")
	@Size(60)
	public String mwst;

	@Visible("isCmpany")
	@Size(60)
	public String handelsregister;

	@Size(1023)
	@Comment("Kurze Bemerkung. Wird in Tabellen\u00fcbersichten angezeigt. Ohne Zeitangabe.")
	public String note;

	/**
	 * Only the names line of the main address decides this; validate requires the same line.
	 */
	public boolean hasAddress() {
		return !StringUtils.isEmpty(address.names);
	}

	/**
	 * Gives the fixed text Firma for companies, otherwise the stored salutation, which may be
	 * null.
	 */
	@Width(value = 50, maxWidth = 50)
	public String getSalutationOrCompany() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "salutationOrCompany");
		} else {
			if (this.isCmpany())
				return "Firma";
			else
				return salutation;
		}
	}

	@Width(value = 100, maxWidth = 250)
	public String getName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name");
		} else {
			return render().toString();
		}
	}

	/**
	 * Builds a new list on each call. A fresh NamedAddress that receives a copy of the main
	 * address comes first, followed by the entries of addresses as the same objects.
	 */
	public List<NamedAddress> getAllAddresses() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "allAddresses");
		}

		List<NamedAddress> namedAddresses = new ArrayList<NamedAddress>();
		NamedAddress mainAddress = new NamedAddress();
		CloneHelper.deepCopy(address, mainAddress.address);
		namedAddresses.add(mainAddress);
		namedAddresses.addAll(addresses);
		return namedAddresses;
	}

	/**
	 * Transient fields that describe a relation to another person while it is being entered; the
	 * relationPersonFromIsCompany and relationFromPersonName fields describe that other person.
	 */
	@Size(255)
	public transient String relationDescription;

	public transient Boolean relationIsFrom;

	public transient Boolean relationPersonFromIsCompany;

	@Size(255)
	public transient String relationFromPersonName;

	/**
	 * Visible only while relationDefined is true; PersonRelationView builds the text from both
	 * names, the direction and the description.
	 */
	@Visible("relationDefined")
	public String getRelationText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "relationText", relationIsFrom,
					relationDescription, $.getLastName(), $.getCompanyName());
		} else {
			return PersonRelationView.render(relationFromPersonName,
					relationIsFrom, relationDescription, name);
		}
	}

	public boolean relationDefined() {
		if (relationIsFrom != null && !StringUtils.isBlank(relationDescription))
			return true;
		else
			return false;
	}

	/**
	 * Collects every problem instead of stopping at the first one; an empty list means the person
	 * passed.
	 */
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		// Checks the name through the property that is visible for the current kind, so the
		// message lands on the shown field.
		if (isCmpany()) {
			Validation.validateNotEmpty(this, messages, $.getCompanyName());
		} else {
			Validation.validateNotEmpty(this, messages, $.getLastName());
		}
		if (StringUtils.isEmpty(address.names))
			messages.add(Validation.createEmptyValidationMessage($.address.names));
		// Email is required only for customers, and only when the settings ask for it.
		if (Settings.get().emailNotEmpty == true
				&& Boolean.TRUE.equals(isCustomer))
			Validation.validateNotEmpty(this, messages, $.email);
		// Checked only for customers, the only case in which these fields are visible.
		if (isCustomer()) {
			Validation.validateNotInvalid(this, $.getCreditLimit(), messages);
			Validation.validateNotInvalid(this, $.getPaymentInDays(), messages);
		}

		if (EmailFormat.isValid(email, true) == false)
			messages.add(Validation.createInvalidValidationMessage($.email));
		// A relation description needs a direction. When the description names an active
		// PersonRelationType, that type's rules also apply; an unknown description adds no further
		// message.
		if (!StringUtils.isEmpty(relationDescription)) {
			if (relationIsFrom == null)
				messages.add(Validation.createInvalidValidationMessage($.relationIsFrom));
			Optional<PersonRelationType> personRelationType = PersonRelationType
					.getPersonRelationType(relationDescription);
			personRelationType.ifPresent(t -> {
				// A forbidden type is rejected only while id is null. Otherwise, once a direction
				// is set, the type's from and to restrictions are checked against both company
				// flags.
				if (t.forbidden == true && this.id == null) {
					messages.add(Validation.createInvalidValidationMessage($.relationDescription));
				} else {
					if (this.relationIsFrom != null) {
					boolean invalid = !t.validWith(relationIsFrom, this.isCompany,
							relationPersonFromIsCompany);
					if (invalid)
						messages.add(Validation.createInvalidValidationMessage($.relationDescription));
					}
				}
			});
		}
		// A contact first name without a contact last name is reported on the last name field.
		if (!StringUtils.isBlank(contactFirstName)
				&& StringUtils.isBlank(contactName))
			messages.add(Validation.createEmptyValidationMessage($.contactName));
		return messages;
	}

	@Override
	public CharSequence render() {
		// A null isCompany flag is treated as not a company, as in isCmpany.
		if (isCmpany()) {
			return name;
		} else {
			// Appends ", firstName" only when firstName is not empty; for example "A" and "B" give
			// "A, B".
			return name
					+ (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
		}
	}

	public transient List<DocumentView> relatedDocuments;

	/**
	 * Returns the first of several comma-separated addresses, or null when the field is null or
	 * empty.
	 */
	public String getEmail() {
		return !StringUtils.isEmpty(email) ? email.split(",")[0] : null;
	}

	public String[] getEmails() {
		return !StringUtils.isEmpty(email) ? email.split(",") : new String[0];
	}

	public void setEmails(String... emails) {
		this.email = concatNotEmpty(emails);
	}

	/**
	 * Replaces relations with a new list: first the relations where this person is personView1,
	 * marked true, then those where it is personView2, marked false. Each call queries the backend
	 * twice.
	 */
	public void loadRelatedPersons() {
		relations = new ArrayList<>();
		Backend.find(PersonRelation.class,
				By.field(PersonRelation.$.personView1, this)).forEach(r -> {
					this.relations.add(PersonRelationView.from(r, true));
				});
		Backend.find(PersonRelation.class,
				By.field(PersonRelation.$.personView2, this)).forEach(r -> {
					this.relations.add(PersonRelationView.from(r, false));
				});
	}

	/**
	 * On a real object this returns the value of the first creditLimit attribute, or null when
	 * there is none.
	 */
	@Decimal(2)
	@Visible("isCustomer")
	public BigDecimal getCreditLimit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "creditLimit");
		} else {
			Optional<BigDecimal> value = attributes.stream()
					.filter(a -> a.attributeType == AttributeType.creditLimit)
					.map(a -> a.getBigDecimal()).findFirst();
			return value.orElse(null);
		}
	}

	/**
	 * Delegates to Attribute.set, which keeps the value in attributes under the creditLimit type.
	 */
	public void setCreditLimit(BigDecimal value) {
		Attribute.set(attributes, AttributeType.creditLimit, value);
	}

	@Visible("isCustomer")
	public Integer getPaymentInDays() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "paymentInDays");
		} else {
			return getPaymentInDaysOptional().orElse(null);
		}
	}

	/**
	 * Returns an empty Optional when no paymentInDays attribute exists; getPaymentInDays turns
	 * that into null.
	 */
	public Optional<Integer> getPaymentInDaysOptional() {
		Optional<Integer> value = attributes.stream()
				.filter(a -> a.attributeType == AttributeType.paymentInDays)
				.map(a -> a.getInteger()).findFirst();
		return value;
	}

	public void setPaymentInDays(Integer value) {
		Attribute.set(attributes, AttributeType.paymentInDays, value);
	}

	public Optional<Attribute> getAttribute(AttributeType attributeType) {
		return attributes.stream().filter(a -> a.attributeType == attributeType)
				.findFirst();

	}
}
