/*
 * Shows one person as a read-only page with a form and toolbar actions, and lets the user step to
 * neighbouring persons of the list it was opened from. Each setObject call first loads missing
 * relations, order and invoice sums and related documents from the backend. It then pushes the
 * person into the form and the action group, if those already exist. The form is built on the
 * first getContent and the action group anew on each getActions, so a setObject before them only
 * sets state. Editors started from the toolbar call refresh when they finish, which clears the
 * loaded data so it is fetched again.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lish.backend.person.PersonAdditionalDataLoader;
import lish.backend.person.PersonDocumentLoader;
import lish.backend.sync.opentrans.BmeImportTransaction;
import lish.frontend.document.RelatedDocumentTableFormFactory;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.OfferEditor;
import lish.model.address.NamedAddress;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Offer;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.StringUtils;

public class PersonPage implements Page.WheelPage, Routing.Routable {

	/**
	 * Created on the first getContent call and null before that, which is why setObject checks it
	 * before updating.
	 */
	private Form<Person> form;
	private Person person;
	/**
	 * Persons the page can wheel through; the constructors replace a missing list with an empty
	 * one.
	 */
	private List<PersonView> personList;
	/**
	 * Decides the route prefix and whether getPersonId returns an id.
	 */
	private PersonTablePage.PagePersonType pagePersonType;

	/**
	 * Replaced on every getActions call; setObject retargets it when present.
	 */
	private ObjectActionGroup<Person> actions;

	/**
	 * Read-only element that lists a person's relations as clickable texts; clicking one makes the
	 * related person the page's person. It is an inner class so its actions can reach the
	 * enclosing page.
	 */
	public class PersonRelationReadOnlyFormElement extends AbstractFormElement<List<PersonRelationView>> {

		private final Frontend.SwitchComponent switchComponent;

		public PersonRelationReadOnlyFormElement(List<PersonRelationView> key) {
			super(key);
			this.switchComponent = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public void setValue(List<PersonRelationView> relations) {
			// One text component per relation is built on each setValue and swapped into the
			// switch component; an empty list shows an empty group.
			Frontend.IComponent[] components = new Frontend.IComponent[relations.size()];
			for (int i = 0; i < components.length; i++) {
				components[i] = Frontend.getInstance().createText(new PersonAction(relations.get(i)));
			}
			switchComponent.show(Frontend.getInstance().createVerticalGroup(components));
		}

		@Override
		public List<PersonRelationView> getValue() {
			return null;
		}

		@Override
		public Frontend.IComponent getComponent() {
			return switchComponent;
		}

		private class PersonAction extends Action {
			private final PersonRelationView relation;

			public PersonAction(PersonRelationView relation) {
				super(getActionName(relation));
				this.relation = relation;
			}

			@Override
			public void run() {
				// Converts the related view to a full person through setObject, which also loads
				// that person's missing data.
				PersonPage.this.setObject(relation.personView);
			}
		}

		/**
		 * The label is the rendered relation plus the phone in parentheses, or the email when the
		 * phone is empty; with no phone and email x it becomes the rendered text followed by "
		 * (x)", and with neither it is the rendered text alone.
		 */
		public static String getActionName(PersonRelationView relation) {
			StringBuilder s = new StringBuilder();
			s.append(relation.render());
			if (!StringUtils.isEmpty(relation.personView.phone)) {
				s.append(" (").append(relation.personView.phone).append(")");
			} else if (!StringUtils.isEmpty(relation.personView.email)) {
				s.append(" (").append(relation.personView.email).append(")");
			}
			return s.toString();
		}
	}
	
	// aus der Toolbar
	private class PersonEditorAction extends Action implements Consumer<Person> {
		
		@Override
		public void run() {
			// Opens the person editor for the current person and passes this action as the finish
			// callback, so accept receives the saved person.
			new PersonEditor(person, PersonForm.PersonFormType.PERSON).run(this);
		}

		@Override
		public void accept(Person person) {
			// Loads and shows the saved person, then shows this page again so title and content
			// are current.
			setObject(person);
			Frontend.show(PersonPage.this);
		}		
	}

	/**
	 * Read-only element that renders each named address as a text line, stacked vertically in a
	 * switch component.
	 */
	public static class AddressesFormElement extends AbstractFormElement<List<NamedAddress>> {

		private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();

		public AddressesFormElement(List<NamedAddress> key) {
			super(key);
		}

		@Override
		public void setValue(List<NamedAddress> namedAddresses) {
			List<Frontend.IComponent> items = new ArrayList<>();
			for (NamedAddress namedAddress : namedAddresses) {
				items.add(Frontend.getInstance().createText(namedAddress));
			}
			Frontend.IComponent verticalGroup = Frontend.getInstance().createVerticalGroup(items.toArray(new Frontend.IComponent[0]));
			component.show(verticalGroup);
		}

		@Override
		public List<NamedAddress> getValue() {
			return null;
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
	}
	
	public PersonPage(Person person) {
		// Opened without a wheel list, under the persons type.
		this(person, List.of(), PersonTablePage.PagePersonType.persons);
	}
	
	public PersonPage(PersonView person) {
		this(person, PersonTablePage.PagePersonType.persons);
	}

	public PersonPage(PersonView person, PersonTablePage.PagePersonType pagePersonType) {
		// setObject runs before personList and pagePersonType are assigned; it reads neither of
		// them, so the order does not matter.
		setObject(person);
		this.personList = Collections.emptyList();
		this.pagePersonType = pagePersonType;
	}
	
	public PersonPage(Person person, List<PersonView> personList, PersonTablePage.PagePersonType pagePersonType) {
		setObject(person);
		// A null list becomes an empty one, so wheel, getCurrentWheelIndex and getMaxIndex can use
		// it directly.
		this.personList = personList != null ? personList : Collections.emptyList();
		this.pagePersonType = pagePersonType;
	}

	@Override
	public String getRoute() {
		// Built from the lowercased name argument and the id, e.g. customers and id 42 give
		// /customer/42.
		return "/" + pagePersonType.getNameArgument().toLowerCase() + "/" + person.id; 
	}

	@Override
	public String getNavigationRoute() {
		// Uses the enum constant's name, e.g. /customers, the same route PersonTablePage gives
		// that type.
		return "/" + pagePersonType;
	}

	private void setObject(PersonView person) {
		// A view is turned into a full person before the regular setObject runs.
		setObject(ViewUtils.viewed(person));
	}

	public void setObject(Person person) {
		// initialize runs before the form gets the person, so relations, sums and documents are
		// filled when the form shows them.
		this.person = Objects.requireNonNull(person);
		initialize(person);
		
		if (form != null) {
			form.setObject(person);
		}
		if (actions != null) {
			actions.setObject(person);
		}
	}

	public String getPersonId(PersonTablePage.PagePersonType pagePersonType) {
		// Returns the id only when this page was opened for the given person type, otherwise null.
		return this.pagePersonType == pagePersonType ? person.id.toString() : null;
	}

	public void refresh() {
		// Clearing both fields makes initialize load relations, sums and related documents again
		// in the following setObject.
		person.relations = null;
		person.relatedDocuments = null;
		setObject(person);
	}

	@Override
	public String getTitle() {
		return person.getName();
	}

	@Override
	public Frontend.IContent getContent() {
		// The form is created only once; later person changes reach it through setObject.
		if (form == null) {
			form = createForm();
			form.setObject(person);
		}
		return form.getContent();
	}
	
	protected Form<Person> createForm() {
		Form<Person> form = new Form<>(false, 6, 100);
		form.group("person");
		form.line(Person.$.number, Person.$.getName(), "", "", "", "");
		form.line(Person.$.phone, Person.$.phone, Person.$.email, Person.$.email, Person.$.dateBirth, "");
		form.line(Person.$.tariff, Person.$.paymentType, Person.$.getCreditLimit(), Person.$.getPaymentInDays(), Person.$.sumOrders, Person.$.sumOpenInvoices);
		form.line(new AddressesFormElement(Person.$.getAllAddresses()), new TextFormElement(Person.$.note, 3), new PersonRelationReadOnlyFormElement(Person.$.relations));
		form.group("relatedDocuments");
		// The table factory gets a supplier that reads person.relatedDocuments each time it is
		// called, so it sees the list of whichever person is current.
		form.line(new TableFormElement<DocumentView>(Person.$.relatedDocuments, new RelatedDocumentTableFormFactory(this, () -> person.relatedDocuments), false));
		return form;
	}
	
	@Override
	public void wheel(int amount) {
		// Example: with five persons and the current one at index 2, amount 1 moves to index 3; a
		// step past either end leaves the page unchanged.
		int index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < personList.size()) {
			setObject(personList.get(index));
		}
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int index = 0;
		// Linear search by id; if the person is not in the list the result equals the list size,
		// so with three persons wheel(-1) then moves to index 2, the last one.
		while (index < personList.size() && !personList.get(index).id.equals(person.id)) {
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return personList.size();
	}

	protected void initialize(Person person) {
		// A null relations field marks that relations and both sums still have to be loaded
		// together.
		if (person.relations == null) {
			PersonAdditionalDataLoader.PersonAdditionalData data = Backend.execute(new PersonAdditionalDataLoader(person));
			person.relations = data.relations;
			person.sumOrders = data.sumOrders;
			person.sumOpenInvoices = data.sumOpenInvoices;
		}
		if (person.relatedDocuments == null) {
			person.relatedDocuments = Backend.execute(new PersonDocumentLoader(person));
		}
	}

	@Override
	public List<Action> getActions() {
		// A fresh group is made on each call and kept in the field so setObject can retarget it.
		actions = new ObjectActionGroup<>(person);
		actions.add(new PersonEditorAction());
		// Sale actions are added for customers and purchase and assortment actions for suppliers;
		// a person who is both gets both sets.
		if (person.isCustomer()) {
			actions.add(new CustomerOfferAction());
			actions.add(new CustomerSaleAction());
			actions.add(new DirectSaleCreator.InvoiceCreator(true));
			actions.add(new DirectSaleCreator.ReceiptCreator(true));
		}
		if (person.isSupplier()) {
			actions.add(new SupplierPurchaseAction());
			actions.add(new SupplierAssortmentTablePage(person));
			actions.add(new SupplierBmeImportAction());
		}
		actions.addSeparator();
		actions.add(new PersonTablePage.PersonContactCreator());
		// When any action in the group finishes, refresh reloads the person's data.
		actions.setFinishedListener(this::finished);
		return actions.getItems();
	}
	
	public void finished(Object result) {
        refresh();
    }
	
	public class CustomerOfferAction extends Action {
		@Override
		public void run() {
			Offer offer = new Offer();
			// The new offer is initialised from the person, and refresh runs after the editor
			// finishes so the related documents are loaded again.
			offer.init(person);
			new OfferEditor().from(offer).run(result -> refresh());
		}
	}

	public class CustomerSaleAction extends Action {
		
		@Override
		public void run() {
			// The sale menu is given a view copy of the person, not the person itself.
			NewSaleMenu editor = new NewSaleMenu(ViewUtils.view(person, new PersonView()));
			editor.setEditorFinishedListener(createdSale -> refresh());
			editor.run();
		}
	}
	
	public class SupplierPurchaseAction extends Action {
		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init(person);
			new PurchaseEditor().from(purchase).run(result -> refresh());
		}
	}

	public class SupplierBmeImportAction extends Action {
		@Override
		public void run() {
			// The import runs in the backend before the supplier's assortment page is shown.
			Backend.execute(new BmeImportTransaction(person));
			Frontend.show(new SupplierAssortmentTablePage(person));
		}
	}
}
