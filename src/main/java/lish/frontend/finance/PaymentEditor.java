/*
 * Books a payment against an invoice or bill picked in a table, or against a sale's invoice.
 * selectionChanged stores the selection and enables the action only when a payment is possible.
 * run refuses sales with more than one open invoice before opening the editor. createObject
 * resolves the selection to one financial document and prefills the model from it. validate and
 * save both read the financialDocument field that createObject sets, so they need createObject to
 * have run first.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class PaymentEditor extends Editor<PaymentEditor.PaymentEditModel, Void> implements TablePage.ObjectAction<Object> {

	/**
	 * Last object passed to selectionChanged; getSelectedDocument and run resolve it again each
	 * time.
	 */
	private Object selectedObject;
	/**
	 * Document the payment is booked on, resolved in createObject; validate compares against its
	 * currency and open value, and save passes it to the PaymentTransaction.
	 */
	private FinancialDocument<?, ?> financialDocument;
	
	public PaymentEditor() {
		super();
		// Stays disabled until a selection qualifies through selectionChanged.
		setEnabled(false);
	}
	
	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		if (selectedObject instanceof FinancialDocument) {
			FinancialDocument<?, ?> document = (FinancialDocument<?, ?>) selectedObject;
			setEnabled(accept(document.getDocumentStatus()));
		} else if (selectedObject instanceof Sale) {
			Sale sale = (Sale) selectedObject;
			// A sale qualifies only when both its open value and its invoiced value are non-empty
			// under EmptyObjects, so a sale with nothing invoiced yet keeps the action disabled.
			setEnabled(!EmptyObjects.isEmpty(sale.getValueOpen()) && !EmptyObjects.isEmpty(sale.valueInvoiced));
		} else if (selectedObject instanceof DocumentView) {
			DocumentView documentView = (DocumentView) selectedObject;
			// Views of invoices and bills use the same open-or-partly status rule as loaded
			// financial documents; a sale view uses the same value checks as a Sale, and any other
			// view type disables the action.
			if (documentView.documentType == DocumentView.DocumentType.Invoice || documentView.documentType == DocumentView.DocumentType.Bill) {
				setEnabled(accept(documentView.status));
			} else if (documentView.documentType == DocumentView.DocumentType.Sale) {
				setEnabled(!EmptyObjects.isEmpty(documentView.getValueOpen()) && !EmptyObjects.isEmpty(documentView.valueInvoiced));
			} else {
				setEnabled(false);
			}
		}
	}

	/**
	 * For a sale, the first open or partly paid invoice returned by DocumentLoader is used, else
	 * the first invoice. An empty invoice list
	 * makes get(0) throw. Any other selection type throws IllegalArgumentException.
	 */
	public FinancialDocument<?, ?> getSelectedDocument() {
		if (selectedObject instanceof DocumentView) {
			DocumentView documentView = (DocumentView) selectedObject;
			@SuppressWarnings("rawtypes")
			Document<?, ?> document = (Document) Backend.read(documentView.documentType.getClazz(), documentView.id);
			if (document instanceof FinancialDocument) {
				return (FinancialDocument<?, ?>) document;
			} else if (document instanceof Sale){
				return invoiceOf((Sale) document);
			} else {
				throw new IllegalArgumentException(selectedObject.toString());
			}
		} else if (selectedObject instanceof FinancialDocument) { 
			FinancialDocument<?, ?> invoiceOrBill = (FinancialDocument<?, ?>) selectedObject;
			return invoiceOrBill;
		} else if (selectedObject instanceof Sale){
			return invoiceOf((Sale) selectedObject);
		} else {
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	private Invoice invoiceOf(Sale sale) {
		List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
		// orElse takes an already evaluated argument, so invoices.get(0) runs even when an open
		// invoice is found.
		return Backend.read(Invoice.class, invoices.stream().filter(i -> accept(i.status)).findFirst().orElse(invoices.get(0)).id);
	}
	
	/**
	 * Only open and partly paid documents can take a payment; every other status, null included,
	 * is rejected.
	 */
	protected boolean accept(DocumentStatus status) {
		if (status != DocumentStatus.open && status != DocumentStatus.partly) {
			return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		Sale sale = null;
		// Only sales need the check below; invoices and bills go straight to the editor.
		if (selectedObject instanceof DocumentView && ((DocumentView) selectedObject).documentType == DocumentView.DocumentType.Sale) {
			DocumentView documentView = (DocumentView) selectedObject;
			sale = Backend.read(Sale.class, documentView.id);
		} else if (selectedObject instanceof Sale) {
			sale = (Sale) selectedObject;
		}
		if (sale != null) {
			List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
			// Only open or partly paid invoices count here. getSelectedDocument takes the first
			// open invoice, so with several open invoices the user is told to book each invoice
			// separately.
			long openInvoiceCount = invoices.stream().filter(i -> i.status == DocumentStatus.open || i.status == DocumentStatus.partly).count();
			if (openInvoiceCount > 1) {
				Frontend.showMessage("Es existieren mehr als eine Rechnung zu diesem Auftrag.\nBitte erfassen Sie die Zahlung pro Rechnung");
				return;
			}
		}
		// Reached for every non-sale selection and for sales with at most one open invoice.
		super.run();
	}

	@Override
	protected PaymentEditModel createObject() {
		financialDocument = getSelectedDocument();
		PaymentEditModel payment = new PaymentEditModel();
		payment.number = financialDocument.number;
		payment.date = LocalDate.now();
		payment.person = financialDocument.getPerson();
		payment.value = financialDocument.value;
		// The amount defaults to the full open value, so accepting the form pays off the rest; for
		// example, value 1000 with 400 open prefills amount 400.
		payment.amount = payment.valueOpen = financialDocument.getValueOpen();
		// The document's account is prefilled only when it is one of the liquid accounts, matched
		// by id, the same list the combo box offers; otherwise the user must pick one, since
		// account is NotEmpty.
		if (financialDocument.account != null) {
			if (Account.get().liquide().stream().anyMatch(a -> a.id.equals(financialDocument.account.id))) {
				payment.account = financialDocument.account;
			}
		}
		return payment;
	}
	
	protected Form<PaymentEditModel> createForm() {
		// Number and person are shown read-only; value and open value are built with false and
		// amount with true.
		Form<PaymentEditModel> form = new Form<>(2);
		form.line(Form.readonly(PaymentEditModel.$.number), PaymentEditModel.$.date);
		form.line(Form.readonly(PaymentEditModel.$.person));
		form.line(new MoneyFormElement(PaymentEditModel.$.value, false), new MoneyFormElement(PaymentEditModel.$.valueOpen, false));
		form.line(new MoneyFormElement(PaymentEditModel.$.amount, true), new ComboBoxFormElement<>(PaymentEditModel.$.account, Account.get().liquide()));
		form.line(PaymentEditModel.$.description);
		return form;
	}

	@Override
	protected void validate(PaymentEditModel payment, List<ValidationMessage> validationMessages) {
		// A chosen account must have the same currency as the document being paid.
		if (payment.account != null && !StringUtils.equals(payment.account.currency, financialDocument.currency)) {
			validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.account));
		}
		// The amount must lie between zero and the document's open value; with 400 open, 0 and 400
		// pass while -1 and 400.01 are marked invalid. A null amount is not checked here.
		if (payment.amount != null && (payment.amount.signum() < 0 || payment.amount.compareTo(financialDocument.getValueOpen()) > 0)) {
			validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.amount));
		}
	}

	@Override
	protected Void save(PaymentEditModel payment) {
		// The whole booking is left to PaymentTransaction, which receives the document resolved in
		// createObject and the amount as entered.
		return Backend.execute(new PaymentTransaction(payment.account, payment.date, payment.description, financialDocument, payment.amount));
	}

	/**
	 * Form model for one payment; number, person, value and valueOpen come from the document and
	 * only show context.
	 */
	public static class PaymentEditModel {
		/**
		 * Key object whose fields the form and validation messages use to name properties.
		 */
		public static final PaymentEditModel $ = Keys.of(PaymentEditModel.class);

		@Size(32)
		public String number;

		public LocalDate date;
		
		public PersonView person;
		
		@Decimal(2)
		public BigDecimal value;

		@Decimal(2)
		public BigDecimal valueOpen;

		@Decimal(2)
		public BigDecimal amount;

		@NotEmpty
		public Account account;

		@Size(255)
		public String description;
	}
}
