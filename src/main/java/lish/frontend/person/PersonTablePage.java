/*
 * Table page for persons, customers or suppliers, chosen by a PagePersonType fixed at
 * construction. The type sets the query, the filter form, the actions, the route and the form
 * type. load builds criteria from the type and filter and keeps the result, which the number
 * column passes to PersonPage for wheeling. New persons are numbered through a backend transaction
 * and saved together with their relations. PersonPage also uses the contact creator and the
 * PagePersonType enum.
 */
package lish.frontend.person;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.common.NextNumberTransaction;
import lish.backend.person.SavePersonWithRelationTransaction;
import lish.frontend.common.CodeTablePage;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class PersonTablePage extends TableEditorPage<PersonView, Person> implements Routing.Routable  {

	/**
	 * Filter state bound to the overview form; any change there reloads the table.
	 */
	private final PersonFilter filter = new PersonFilter();
	/**
	 * Last loaded list, handed to PersonPage for wheeling; null until the first load.
	 */
	private List<PersonView> personList;
	private final PagePersonType pagePersonType;

	public PersonTablePage(PagePersonType pagePersonType) {
		this.pagePersonType = Objects.requireNonNull(pagePersonType);
	}
	
	@Override
	public String getTitle() {
		return Resources.getString(pagePersonType.getNameArgument() + "TablePage");
	}
	
	@Override
	public String getRoute() {
		return "/" + pagePersonType.name().toLowerCase();
	}
	
	@Override
	protected Frontend.FormContent getOverview() {
		// Only the plain persons page offers the company and inactive filter; the other types show
		// no overview.
		if (pagePersonType == PagePersonType.persons) {
			Form<PersonFilter> form = new Form<>(2);
			form.line(PersonFilter.$.isCompany, PersonFilter.$.showInactive);
			form.setChangeListener(source -> refresh());
			form.setObject(filter);
			return form.getContent();
		} else {
			return null;
		}
	}
	
	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>(); 
		// Every number cell is a link that opens the person page with the loaded list, so the user
		// can wheel from there.
		Column<PersonView, String> numberColumn = new Column<>(PersonView.$.number) {
			@Override
			public boolean isLink(PersonView person, String value) {
				return true;
			}
			
			@Override
            public void run(PersonView person) {
				Frontend.show(new PersonPage(ViewUtils.viewed(person), personList, pagePersonType));
            };
		};
		
		columns.addAll(List.of(numberColumn, PersonView.$.getSalutationOrCompany(), PersonView.$.getName(), PersonView.$.address.street, PersonView.$.address.getZipCity(), PersonView.$.getFirstPhone(), PersonView.$.getFirstEmail(), createNoteColumn()));
		
		// The active column is added only while inactive rows are shown, judged by the filter at
		// the time getColumns is called.
		if (filter.showInactive) {
			columns.add(new Dbo.ActiveColumn(PersonView.$.active));
		}
		
		return columns.toArray();
	}

	protected Column<PersonView, String> createNoteColumn() {
		// Notes are links only when not empty.
		return new Column<>(PersonView.$.note) {
			@Override
			public boolean isLink(PersonView person, String value) {
				return !StringUtils.isEmpty(value);
			}
			
			@Override
			public CharSequence render(PersonView person, String value) {
				// A 45-character note shows its first 30 characters, trimmed, followed by three
				// dots; notes of 30 characters or fewer appear unchanged.
				if (value != null && value.length() > 30) {
					return value.substring(0, 30).trim() + "...";
				} else {
					return value;
				}
			}
			
			@Override
			public void run(PersonView person) {
				// When the note editor finishes, the table is reloaded.
				new PersonNoteEditor(person).run(result -> refresh());
			}
		};
	}

	@Override
	protected List<PersonView> load() {
		Criteria criteria;
		// The customers and suppliers pages restrict to their flag; the persons page starts from
		// all rows.
		if (pagePersonType == PagePersonType.customers) {
			criteria = By.field(Person.$.isCustomer, true);
		} else if (pagePersonType == PagePersonType.suppliers) {
			criteria = By.field(Person.$.isSupplier, true);
		} else {
			criteria = By.ALL;
		}
		// Inactive persons are left out unless showInactive is true; isCompany adds a condition
		// only when true, so false and null behave alike.
		if (!Boolean.TRUE.equals(filter.showInactive)) {
			criteria = criteria.and(Person.$.active()); 
		}
		if (Boolean.TRUE.equals(filter.isCompany)) {
			criteria = criteria.and(By.field(Person.$.isCompany, true)); 
		}
		// Sorted by number and stored in personList for the number column's links.
		personList = Backend.find(PersonView.class, criteria.order(Person.$.number));
		return personList;
	}

	@Override
	public List<Action> getTableActions() {
		ActionGroup actions = new ActionGroup(null);
		// The persons page gets separate editors for a new person and a new company plus activate
		// and deactivate; the other pages get one new-object editor and a contact creator.
		if (pagePersonType == PagePersonType.persons) {
			actions.add(new PersonTableNewObjectEditor(false));
			actions.add(new PersonTableNewObjectEditor(true));
		} else {
			actions.add(new TableNewObjectEditor());
		}
		actions.addSeparator();
		actions.add(new TableEditor());
		if (pagePersonType == PagePersonType.persons) {
			actions.add(new CodeTablePage.ActivateTableAction());
			actions.add(new CodeTablePage.DeactivateTableAction());
		}
		if (pagePersonType != PagePersonType.persons) {
			actions.addSeparator();
		}
		if (pagePersonType == PagePersonType.customers) {
			actions.add(new CustomerSaleAction());
			actions.add(new DirectSaleCreator.InvoiceCreator(true));
			actions.add(new DirectSaleCreator.ReceiptCreator(true));
		} else if (pagePersonType == PagePersonType.suppliers) {
			actions.add(new SupplierBillAction());
			actions.add(new SupplierPurchaseAction());
		}
		if (pagePersonType != PagePersonType.persons) {
			actions.add(new PersonContactCreator());
		}
		return actions.getItems();
	}
	
	@Override
	protected Person createObject() {
		Person person = new Person();
		// Flags follow the page type, and a supplier page creates a company by default.
		person.isCustomer = (pagePersonType == PagePersonType.customers);
		person.isSupplier = (pagePersonType == PagePersonType.suppliers);
		person.isCompany = (pagePersonType == PagePersonType.suppliers);
		// The number is fetched from the backend numbering when the object is created.
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person.address.country = Settings.get().country;
		person.relations = new ArrayList<>();
		return person;
	}

	@Override
	protected Person viewed(PersonView person) {
		Person p = super.viewed(person);
		// The person being edited gets its related persons loaded before the form shows it.
		p.loadRelatedPersons();
		return p;
	}

	@Override
	protected Person save(Person person) {
		// Saves the person together with its relations in one backend transaction.
		return Backend.execute(new SavePersonWithRelationTransaction(person));
	}

	@Override
	protected Form<Person> createForm(boolean editable, boolean newObject) {
		// New objects get the type's new-form variant, existing ones the regular form type.
		return new PersonForm(editable, newObject, pagePersonType.getPersonFormType(newObject));
	}

	@Override
	protected Object[] getNameArguments() {
		return new Object[] {Resources.getString(pagePersonType.getNameArgument())};
	}
	
	/**
	 * New-object editor that sets isCompany after the regular creation and names the object as
	 * company or person in its texts.
	 */
	private class PersonTableNewObjectEditor extends TableNewObjectEditor {
		private final boolean isCompany;

		public PersonTableNewObjectEditor(boolean isCompany) {
			super();
			this.isCompany = isCompany;
		}

		@Override
		protected Object[] getNameArguments() {
			return isCompany ? new Object[] { Resources.getString("company") } : new Object[] { Resources.getString("person") };
		}

		@Override
		public String getTitle() {
			return Resources.getString("PersonTableNewObjectEditor.title");
		}

		@Override
		protected Person createObject() {
			Person person = super.createObject();
			person.isCompany = isCompany;
			return person;
		}
	}
	
	public static class PersonFilter {
		/**
		 * Key object used to bind the filter fields in the overview form.
		 */
		public static final PersonFilter $ = Keys.of(PersonFilter.class);
		public Boolean isCompany;
		public Boolean showInactive = false;
	}
	
	/**
	 * Creates a contact for the selected person; it starts disabled and is enabled while the
	 * selection is a PersonView or a Person, a Person being converted to a view.
	 */
	public static class PersonContactCreator extends Editor.SimpleEditor<Contact> implements TablePage.ObjectAction<Object> {

		private PersonView person;

		public PersonContactCreator() {
			setEnabled(false);
		}

		@Override
		public void selectionChanged(Object object) {
			if (object instanceof PersonView personView) {
				this.person = personView;
			} else if (object instanceof Person person) {
				this.person = ViewUtils.view(person, new PersonView());
			} else {
				this.person = null;
			}
			setEnabled(person != null);
		}

		@Override
		protected Contact createObject() {
			Contact contact = new Contact();
			contact.date = LocalDate.now();
			// The contact is dated today and linked to the selected person.
			contact.person = person;
			return contact;
		}

		@Override
		protected Form<Contact> createForm() {
			return new ContactTablePage.ContactForm(true);
		}

		@Override
		protected Contact save(Contact contact) {
			// The contact is stored with Backend.save, and null is handed back as the editor's
			// result.
			Backend.save(contact);
			return null;
		}
	}
	
	public enum PagePersonType {
		/**
		 * Each constant holds the form types for existing and new persons and the name argument
		 * used in titles, resource keys and PersonPage routes.
		 */
		persons(PersonForm.PersonFormType.PERSON, PersonForm.PersonFormType.NEW_PERSON, "Person"),
		customers(PersonForm.PersonFormType.CUSTOMER, PersonForm.PersonFormType.NEW_CUSTOMER, "Customer"),
		suppliers(PersonForm.PersonFormType.SUPPLIER, PersonForm.PersonFormType.NEW_SUPPLIER, "Supplier");

		private final PersonForm.PersonFormType personFormType;
		private final PersonForm.PersonFormType newPersonFormType;
		private final String nameArgument;
		
		private PagePersonType(PersonForm.PersonFormType personFormType, PersonForm.PersonFormType newPersonFormType, String nameArgument) {
			this.personFormType = personFormType;
			this.newPersonFormType = newPersonFormType;
			this.nameArgument = nameArgument;
		}
		
		public PersonForm.PersonFormType getPersonFormType(boolean isNew) {
			return isNew ? newPersonFormType : personFormType;
		}
		
		public String getNameArgument() {
			return nameArgument;
		}
	}
	
	public static class CustomerSaleAction extends TablePage.AbstractObjectsAction<PersonView> {
		@Override
		public void run() {
			// accept allows exactly one selected row, so index 0 is that row.
			NewSaleMenu editor = new NewSaleMenu(getSelectedObjects().get(0));
			// Once the sale is created, its own page is shown.
			editor.setEditorFinishedListener(createdSale -> Frontend.show(createdSale.createPage(null)));
			editor.run();
		}

		@Override
		protected boolean accept(List<PersonView> selectedObjects) {
			return selectedObjects.size() == 1;
		}
	}
	
	public static class SupplierPurchaseAction extends TablePage.AbstractObjectsAction<PersonView> {
		@Override
		public void run() {
			// As with the sale action, only a single selected supplier passes accept; the created
			// purchase's page is shown afterwards.
			PurchaseEditor editor = new PurchaseEditor(getSelectedObjects().get(0));
			editor.run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}

		@Override
		protected boolean accept(List<PersonView> selectedObjects) {
			return selectedObjects.size() == 1;
		}
	}
	
	public static class SupplierBillAction extends TablePage.AbstractObjectsAction<PersonView> {
		@Override
		public void run() {
			// The bill creator gets the single selected supplier, and the created document's page
			// is shown when it finishes.
			BillCreator editor = new BillCreator(getSelectedObjects().get(0));
			editor.run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}

		@Override
		protected boolean accept(List<PersonView> selectedObjects) {
			return selectedObjects.size() == 1;
		}
	}
	
}
