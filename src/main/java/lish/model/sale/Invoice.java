/*
 * Represents an outgoing invoice as a financial document with invoice positions, a customer that
 * may be absent, the sales it covers and an optional cash discount. from copies a sale through the
 * base class and then sets the address, due date and discount. The account type getters tell the
 * financial base class which transaction types and VAT account to use when booking. getActions
 * adds mail, payment, cancellation and reminder actions, and a sale editor when exactly one sale
 * is covered.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.finance.CreateReminderEditor;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.InvoiceMailCreator;
import lish.frontend.sale.SaleEditor;
import lish.model.document.DocumentRef;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.NotNull;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

@Comment("Ausgehende Rechnungen an Debitoren. "
		+ "Die Rechnung kann sich auch auf mehrere Verkäufe beziehen (Rechnungslauf). "
		+ "Daher besitzt die Rechnung keine Referenz auf den Auftrag. "
		+ "Die Rechnungspositionen haben aber eine Referenz auf die Verkaufspositionen")
public class Invoice extends FinancialDocument<Invoice, InvoicePosition> {

	public enum InvoiceStatus {
		open,
		partly,
		paid,
		cancelled, 
		replaced;
	}

	public static final Invoice $ = Keys.of(Invoice.class);
	
	@Comment("Skonto")
	public Discount discount;
	
	@Comment("Rechnungen eines Direktverkaufs kennen eventuell den Kunden nicht, daher nullable")
	public PersonView customer;
	
	public List<InvoiceSale> sales;
	
	public DocumentRef.InvoiceRef replacedBy;

	
	/**
	 * Pairs an account transaction reference with the soll flag; both fields are required.
	 */
	public static class DocumentAccountTrx {
		
		public static final DocumentAccountTrx $ = Keys.of(DocumentAccountTrx.class);
		
		@NotEmpty
		public AccountTrx.AccountTrxRef accountTrx;
		
		@NotEmpty
		public Boolean soll;
	}

	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		// Returned as a property key so the base class can read and set the status generically.
		return $.status;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		// Limits person selection to customers.
		return Person.CUSTOMER;
	}
	
	public void from(Sale sale) {
		super.from(sale);
		// The sale's invoice address replaces the copied address only when it is non-empty.
		if (!StringUtils.isEmpty(sale.invAddress)) {
			this.address = sale.invAddress;
		}
		// The person's payment days, if set, count from the invoice date, e.g. a date of the 1st
		// plus 30 days gives the 31st.
		if (sale.getPerson() != null) {
			Person person = ViewUtils.viewed(sale.getPerson());
			person.getPaymentInDaysOptional().ifPresent(days -> {
				dueDate = this.date.plusDays(days);
			});
		}
		// The payment term of the sale takes precedence over the person's payment terms.
		if (sale.paymentInDays != null) {
			// Counted from the current day rather than from the invoice date.
			dueDate = LocalDate.now().plusDays(sale.paymentInDays);
		}
		this.discount = sale.discount;
	}
	
	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.invoice;
	}

	@Override
	@NotNull
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.invoiceVat;
	}

	@Override
	@NotNull
	public Account getAccountVat() {
		return Account.get().vatGeschuldet;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.invoicePayment;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new InvoiceMailCreator());
		actions.add(new PaymentEditor());
		actions.add(new InvoiceCancellationCreator());
		actions.add(new CreateReminderEditor());
		// The sale editor is offered only for an invoice of a single sale, and that sale is
		// preselected.
		if (sales != null && sales.size() == 1) {
			SaleEditor saleEditor = new SaleEditor();
			saleEditor.selectionChanged(sales.get(0));
			actions.add(saleEditor);
		}
	}	
	
	@Override
	public AbstractDocumentEditor<Invoice, InvoicePosition> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Related documents are the sales and deliveries.
		loadRelatedDocuments(relatedDocuments, Sale.class, Delivery.class);
	}
	
}
