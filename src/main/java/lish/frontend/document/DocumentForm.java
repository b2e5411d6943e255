/*
 * Builds the entry and display form for a document that has a person, addresses, positions and
 * related files, and keeps the person-dependent parts in step. The layout is built once, on the
 * first call to getContent or getProperties. The runtime type of the keys object and the editable
 * flag decide which rows appear. Both setObject and the person element's change callback go
 * through personChanged. personChanged passes the person to any address elements and switches the
 * single person button between the create and edit actions. The inner action opens a person editor
 * and feeds its result back through newPerson.
 */
package lish.frontend.document;

import java.util.Collection;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.sale.ActionsFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LinkFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;

public class DocumentForm<DOCUMENT extends Document<DOCUMENT, POS>, POS extends DocumentPosition<POS, DOCUMENT>> extends LisheaneForm<DOCUMENT> {

	/**
	 * Keys object for DOCUMENT: every property handed to a form element comes from it, and its
	 * runtime class picks the rows the layout gets.
	 */
	protected final DOCUMENT $;
	
	/**
	 * Last object given to setObject; the person action and the related-file suppliers read this
	 * field when they run, not when they are created.
	 */
	protected DOCUMENT document;
	protected PersonFormElement personFormElement;
	private final Action personEditAction;
	private final Action personCreateAction;
	/**
	 * Shows one action at a time; it starts with the create action and personChanged swaps it.
	 */
	protected final ActionsFormElement personActions;

	protected DocumentAddressFormElement addressFormElement;
	/**
	 * Not assigned in this class; personChanged checks each for null, so a subclass may leave them
	 * unset.
	 */
	protected DocumentAddressFormElement delAddressFormElement, invAddressFormElement;
	
	/**
	 * Set at the end of buildForm; the lazy entry points test it and assertNotBuild throws once it
	 * is true.
	 */
	private boolean built = false;
	
	public DocumentForm(DOCUMENT keys, boolean editable) {
		this(keys, editable, 20);
	}

	/**
	 * Both person actions are created here and refer back to this form; the actions element starts
	 * on the create action until personChanged sees a valid person.
	 */
	public DocumentForm(DOCUMENT keys, boolean editable, int columnWidth) {
		super(editable, 24, columnWidth);
		$ = keys;
		personEditAction = new DocumentPersonEditAction(true);
		personCreateAction = new DocumentPersonEditAction(false);
		this.personActions = new ActionsFormElement(personCreateAction);
	}

	@Override
	public void setObject(DOCUMENT document) {
		this.document = document;
		personChanged(document.getPerson());
		super.setObject(document);
	}

	private void assertNotBuild() {
		if (built) {
			throw new IllegalStateException("Form cannot be changed");
		}
	}

	@Override
	public Frontend.FormContent getContent() {
		// Because building happens here rather than in the constructor, overridden build hooks run
		// after subclass constructors have finished.
		if (!built) {
			buildForm();
		}
		return super.getContent();
	}

	@Override
	public Collection<Property> getProperties() {
		if (!built) {
			buildForm();
		}
		return super.getProperties();
	}

	/**
	 * Groups are added in a fixed order: base, subject (editable only), position options,
	 * positions, totals, then related documents (read-only only).
	 */
	protected void buildForm() {
		assertNotBuild();
		buildGroupBase();
		if (editable) {
			buildGroupSubject();
		}
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
		buildRelatedDocuments();
		built = true;
	}
	
	public void buildGroupBase() {
		group("base");
		
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBaseReadOnly();
		}
	}
	
	protected void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		// The element's change callback goes straight to personChanged, so addresses and the
		// button follow every selection.
		personFormElement = new PersonFormElement($.getPerson(),  $.getPersonCriteria(), o -> personChanged(o));
		b.add(personFormElement, 3);
		b.add(personActions);
		// Choosing a person copies their email into the document, and clearing the person clears
		// the email. For business documents the tariff follows the person, but keeps the
		// document's own tariff when the person is cleared.
		addDependency($.getPerson(), (person, doc) -> {
			return person != null ? person.getEmail() : null;
		}, $.email);
		if ($ instanceof BusinessDocument) {
			BusinessDocument<?,?> businessDocument = (BusinessDocument<?,?>) $;
			addDependency(businessDocument.getPerson(), (person, doc) -> {
				return person != null ? person.tariff : ((BusinessDocument<?,?>) doc).tariff;
			}, businessDocument.tariff);
		}
		b.add("", 4);
		// The department chooser only appears when the user has more than one department;
		// otherwise an empty cell keeps the later cells in their columns.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new LisheaneCodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		b.add(createStatusElement());
		line(b.toArray());
		
		b = new FormElementList();
		b.add($.email, 4);
		b.add("", 8);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new DocumentAddressFormElement($.address);
		// Form.notEmpty makes the address a required entry.
		b.add(Form.notEmpty(addressFormElement));
		b.add("", 2);
		line(b.toArray());
	}

	/**
	 * Hook so subclasses can show something other than the plain status property.
	 */
	protected Object createStatusElement() {
		return $.getDocumentStatus();
	}
	
	/**
	 * Three rows in read-only mode. Each branch is a chain of instanceof tests taken in order, so
	 * a type matching an earlier branch never reaches a later one.
	 */
	public final void buildGroupBaseReadOnly() {
		FormElementList b = new FormElementList();
		b = new FormElementList();
		// Documents without a person (relocation) have no person key and get an empty cell.
		b.add($.getPerson() != null ? new LinkFormElement($.getPerson(), $.getPersonCriteria()) : "", 4);
		b.add("");
		if ($ instanceof BusinessDocument) {
			BusinessDocument<?,?> businessDocument = (BusinessDocument<?,?>) $;
			b.add(businessDocument.yourReference);
			b.add(businessDocument.ourReference);
		} else {
			b.add("", 2);
		}
		// The department or a blank spans two cells either way, so the date cells do not shift.
		b.add(LisheaneAuthentication.getDepartments().size() > 1 ? $.department : "", 2);
		// Invoices fill the two cells with date and due date; other documents put a blank first
		// and the date second.
		if ($ instanceof Invoice) {
			Invoice invoice = (Invoice) $;
			b.add($.date);
			b.add(invoice.dueDate);
		} else {
			b.add("");
			b.add($.date);
		}
		b.add(createStatusElement());
		line(b.toArray());
		
		b = new FormElementList();
		b.add($.email, 4);
		// Every branch pads the row to eight cells after the four-cell email. For example, Sale
		// gives 4 + 1 + 1 + 1 + 1 and Intake gives 3 + 3 + 2.
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			b.add("", 4);
			b.add(sale.paymentType, 1);
			b.add(sale.paymentInDays, 1);
			b.add(money(sale.valueInvoiced), 1);
			b.add(money(sale.valuePaid), 1);
		} else if ($ instanceof Delivery) {
			Delivery delivery = (Delivery) $;
			b.add("", 5);
			b.add("", 3);
		} else if ($ instanceof Intake) {
			Intake intake = (Intake) $;
			b.add("", 3);
			b.add(intake.toStock, 3);
			b.add("", 2);
		} else if ($ instanceof FinancialDocument) {
			FinancialDocument<?,?> financialDocument = (FinancialDocument<?,?>) $;
			b.add("", 5);
			b.add(money(financialDocument.value), 1);
			b.add(money(financialDocument.valuePaid), 1);
			b.add(money(financialDocument.getValueOpen()), 1);
		} else {
			b.add("", 8);
		}
		line(b.toArray());

		b = new FormElementList();
		// Cells total twelve in both cases. A Sale gives 2 + 2 + 2 + 2 + 4, and other documents
		// give 2 + 4 + 2 + 4.
		b.add(new AddressReadOnlyFormElement($.getAddressDisplay()), 2);
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			AddressReadOnlyFormElement deliveryAddress = new AddressReadOnlyFormElement(sale.getDeliveryAddress());
			b.add(deliveryAddress, 2);
			b.add(new AddressReadOnlyFormElement(sale.invAddress), 2);
		} else {
			b.add("", 4);
		}
		b.add($ instanceof Delivery ? ((Delivery) $).fromStock : "", 2);
		b.add($.note, 4);
		line(b.toArray());
	}

	/**
	 * Only built when editable; the note sits in the third cell after two blanks.
	 */
	protected void buildGroupSubject() {
		group("subject");
		line("", "", $.note);
	}

	protected void buildGroupPositionOptions() {
		// must be overriden if needed
	}

	protected void buildGroupPositions() {
		group("positions");
	}

	protected void buildTotals() {
		// do nothing. if needed - override
	}

	/**
	 * Only for documents with texts. The footer is an editable string element when editable and
	 * plain text otherwise, and its value comes from the keys object.
	 */
	protected void buildGroupFooter() {
		if ($ instanceof Document.DocumentWithTexts) {
			Document.DocumentWithTexts documentWithTexts = (Document.DocumentWithTexts) $;
			group("footer");
			String footerText = documentWithTexts.getDocumentTexts().footer;
			line( editable ? new StringFormElement(footerText, 3) : new TextFormElement(footerText), "");
		}
	}

	/**
	 * Caption suppression is switched on before the group. Both tables get suppliers that read the
	 * document field on demand, so they show the object set last.
	 */
	protected void buildRelatedDocuments() {
		if (!editable) {
			setIgnoreCaption(true);
			group("relatedDocuments");
			RelatedFilesTableFormFactory relatedFilesTableFormFactory = new RelatedFilesTableFormFactory(null, () -> document.relatedFiles);
			line(new TableFormElement($.getRelatedFiles(), relatedFilesTableFormFactory, false));
			RelatedDocumentTableFormFactory relatedDocumentTableFormFactory = new RelatedDocumentTableFormFactory(null, () -> document.relatedDocuments);
			line(new TableFormElement($.getRelatedDocuments(), relatedDocumentTableFormFactory, false));
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void init(Person person) {
		person.address.country = Settings.get().country;
		if ($.getPersonCriteria() == Person.CUSTOMER) {
			person.isCustomer = true;
		} else {
			person.isSupplier = true;
		}
		if ($ instanceof Purchase || $ instanceof Bill) {
			person.isCompany = true;
		}
	}

	/**
	 * Receives the editor's result, puts it into the person element, then updates the dependent
	 * elements the same way a selection would.
	 */
	protected void newPerson(Person person) {
		personFormElement.setPerson(person);
		personChanged(person);
	}

	/**
	 * Unwraps the view with ViewUtils.viewed so both entry points share one update path.
	 */
	protected void personChanged(PersonView personView) {
		personChanged(ViewUtils.viewed(personView));
	}

	protected void personChanged(Person person) {
		if (addressFormElement != null) {
			addressFormElement.setPerson(person);
		}
		if (delAddressFormElement != null) {
			delAddressFormElement.setPerson(person);
		}
		if (invAddressFormElement != null) {
			invAddressFormElement.setPerson(person);
		}
		// A null person, or one whose name holds an invalid value, is treated as not yet created,
		// so the create action is offered.
		if (person != null && !InvalidValues.isInvalid(person.name)) {
			personActions.setAction(personEditAction);
		} else {
			personActions.setAction(personCreateAction);
		}
	}

	/**
	 * One class serves both buttons; isEdit selects the resource name, description and behaviour.
	 */
	public class DocumentPersonEditAction extends Action {
		private final boolean isEdit;

		public DocumentPersonEditAction(boolean isEdit) {
			this.isEdit = isEdit;
		}

		protected String getResourceName() {
			return isEdit ? "DocumentPersonEditAction" : "DocumentPersonCreateAction";
		}
		
		@Override
		public String getDescription() {
			// Criteria other than customer or supplier get no description.
			if ($.getPersonCriteria() == Person.CUSTOMER) {
				return isEdit ? "Den aktuell ausgewählten Kunden bearbeiten" : "Einen neuen Kunden erfassen";
			} else if ($.getPersonCriteria() == Person.SUPPLIER) {
				return isEdit ? "Den aktuell ausgewählten Lieferanten bearbeiten" : "Einen neuen Lieferanten erfassen";
			} else {
				return null;
			}
		}
		
		@Override
		public void run() {
			// Same existence test as personChanged, applied to the document at the moment the
			// action runs.
			if (document.getPerson() != null && !InvalidValues.isInvalid(document.getPerson().name)) {
				new PersonEditor(ViewUtils.viewed(document.getPerson()), PersonForm.PersonFormType.PERSON).run(result -> newPerson(result));
			} else {
				Person person = new Person();
				// The new person gets the next person number from the backend before the editor
				// opens.
				person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				init(person);
				// Carries the text held as the person's invalid name over as the new person's
				// name.
				if (document.getPerson() != null) person.name = InvalidValues.getInvalidValue(document.getPerson().name);
				boolean addressNotEmpty = true;
				PersonForm.PersonFormType personFormType = PersonForm.PersonFormType.NEW_PERSON;
				// The form type defaults by criteria; a Sale or a Bill then overrides it and
				// forces the matching customer or supplier flag.
				if ($.getPersonCriteria() == Person.CUSTOMER) {
					personFormType = PersonForm.PersonFormType.NEW_CUSTOMER;
				} else if ($.getPersonCriteria() == Person.SUPPLIER) {
					personFormType = PersonForm.PersonFormType.NEW_SUPPLIER;
				}
				if (document instanceof Sale) {
					Sale sale = (Sale) document;
					// A sale needs an address when the settings demand it or it is a delivery. A
					// bill needs one unless it is paid; for example, a paid bill gets
					// NEW_SUPPLIER.
					addressNotEmpty = Settings.get().saleCustomerAddressNotEmpty || sale.saleType == Sale.SaleType.delivery;
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_CUSTOMER;
					person.isCustomer = true;
				} else if (document instanceof Bill) {
					Bill bill = (Bill) document;
					addressNotEmpty = bill.status != Invoice.InvoiceStatus.paid;
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_SUPPLIER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_SUPPLIER;
					person.isSupplier = true;
				}
				new PersonEditor(person, personFormType).run(DocumentForm.this::newPerson);
			}
		}
	}

}
