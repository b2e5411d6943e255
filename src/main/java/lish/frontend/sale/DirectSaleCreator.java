/*
 * Creates direct sales from a NewSaleEditModel and shows the resulting PDF. The payment type
 * chosen in the model sets the sale's payment type and account selection, and saving passes the
 * sale and its selected account to a DirectSaleTransaction. After saving, the PDF of the invoice
 * is shown if exactly one invoice is found for the sale, and the sale's own PDF otherwise.
 * InvoiceCreator and ReceiptCreator preset the model in their constructors. They can also be
 * limited to a selected person, whose view becomes the customer before the sale is initialized.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.DocumentLoader;
import lish.frontend.sale.NewSaleMenu.NewSaleEditModel;
import lish.frontend.sale.NewSaleMenu.NewSaleEditModel.NewSalePaymentType;
import lish.model.admin.Settings;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class DirectSaleCreator extends SaleCreator {

	public DirectSaleCreator(NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
	}

	/**
	 * Direct sales do not depend on the selection, so the action is enabled whatever object, class
	 * or status is passed.
	 */
	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		setEnabled(true);
	}
	
	@Override
	public String getTitle() {
		return Resources.getString(this.getClass());
	}
	
	@Override
	protected void validateDocument(Sale object, List<ValidationMessage> validationMessages) {
		// Customer and invoice address are required when paying by invoice, or when no payment
		// type is set (the menu's none choice maps to null). They are also required when the
		// settings demand an address; a null setting counts as false, so a checkout sale then
		// needs neither.
		if (object.paymentType == Person.PaymentType.invoice || object.paymentType == null || Boolean.TRUE.equals(Settings.get().saleCustomerAddressNotEmpty)) {
			validatePersonNotEmpty(object, validationMessages);
			validateAddressNotEmpty(object, Sale.$.invAddress, validationMessages);
		}
	}

	@Override
	protected void initializeObject(Sale object, boolean isNew) {
		super.initializeObject(object, isNew);
		// Runs after the inherited initialization. Checkout and invoice map to the person payment
		// types and none maps to null; the account selection is then derived from that value.
		object.paymentType = newSaleEditModel.paymentType.getPaymentType();
		object.account = Sale.getAccountSelection(object.paymentType);
	}

	@Override
	protected Sale save(Sale sale) {
		// Whatever value is selected in the account selection is passed to the transaction.
		return Backend.execute(new DirectSaleTransaction(sale, sale.account.selectedValue));
	}

	@Override
	protected void finished(Sale sale) {
		// Only when exactly one invoice view comes back is that invoice read in full; with zero or
		// several results the sale's own PDF is shown instead.
		List<DocumentView> result = Backend.execute(new DocumentLoader(Invoice.class, sale));
		if (result.size() == 1) {
			Invoice invoice = Backend.read(Invoice.class, result.get(0).id);
			Document.DocumentPdfAction.show(invoice);
		} else {
			Document.DocumentPdfAction.show(sale);
		}
	}

	public static class InvoiceCreator extends DirectSaleCreator {
		/**
		 * When true, the action is meant for a person list and is enabled only while a Person or
		 * PersonView is selected.
		 */
		private final boolean onPerson;

		public InvoiceCreator() {
			this(false);
		}

		public InvoiceCreator(boolean onPerson) {
			super(new NewSaleEditModel());
			this.onPerson = onPerson;
			// The person variant starts disabled until updateEnabled sees a person.
			// initializeNewSaleEditModel runs last, so a subclass override can replace the preset
			// values.
			setEnabled(!onPerson);
			initializeNewSaleEditModel();
		}

		@Override
		protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
			setEnabled(!onPerson || selectedObject instanceof Person || selectedObject instanceof PersonView);
		}

		protected void initializeNewSaleEditModel() {
			newSaleEditModel.newSaleType = Sale.SaleType.direct;
			newSaleEditModel.deliveryClosed = true;
			newSaleEditModel.paymentType = NewSalePaymentType.invoice;
		}
		
		@Override
		protected void initializeObject(Sale object, boolean isNew) {
			// setCustomer runs first, so the model already holds the selected customer when the
			// inherited initialization runs.
			setCustomer();
			super.initializeObject(object, isNew);
			object.paymentTypes = null;
		}

		private void setCustomer() {
			Object o;
			// A full Person is reduced to a PersonView and a selected PersonView is used as is.
			// Any other selection leaves the model's customer unchanged.
			if ((o = getSelectedObject()) instanceof Person) {
				Person person = (Person) o;
				newSaleEditModel.customer = ViewUtils.view(person, new PersonView());
			} else if ((o = getSelectedObject()) instanceof PersonView) {
				PersonView personView = (PersonView) o;
				newSaleEditModel.customer = personView;
			}
		}
	}

	public static class ReceiptCreator extends InvoiceCreator {

		public ReceiptCreator() {
			this(false);
		}

		public ReceiptCreator(boolean onPerson) {
			super(onPerson);
		}
		
		@Override
		protected void initializeNewSaleEditModel() {
			super.initializeNewSaleEditModel();
			// Same preset as the invoice variant but paid at checkout. validateDocument therefore
			// asks for customer and address only if the settings require them.
			newSaleEditModel.paymentType = NewSalePaymentType.checkout;
		}

	}

}
