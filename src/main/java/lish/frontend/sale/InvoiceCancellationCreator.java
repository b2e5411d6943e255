/*
 * Cancels an open or paid invoice from a form that has no related-documents section. Saving runs
 * InvoiceCancellationTransaction, which executes the storno and the sale invoice value update for
 * the invoice. It then looks at each sale the invoice covers and checks whether any open, partly
 * paid or paid invoice of it remains. If none does, every position's invoiced quantity is reset to
 * zero before the sale is updated. The invoice is read back and returned as the editor's result.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.DocumentStornoTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class InvoiceCancellationCreator extends DocumentEditor<Invoice, InvoicePosition> {

	public static record InvoiceCancellationTransaction(Invoice invoice) implements Transaction<Invoice> {

		@Override
		public Invoice execute() {
			// The storno transaction is executed directly, as part of this transaction's own
			// execute, not through Backend.
			new DocumentStornoTransaction(invoice).execute();
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(invoice);
			for (InvoiceSale invoiceSale : invoice.sales) {
				// Resolves the stored sale reference to the full Sale so its positions can be
				// changed and written back.
				Sale sale = ViewUtils.viewed(invoiceSale.sale);
				// Open, partly paid and paid invoices of this sale only.
				List<Invoice> invoices = sqlRepository().find(Invoice.class,
						"SELECT * FROM " + $(Invoice.class) + " i" +
						" WHERE EXISTS (SELECT 1 FROM " + $(InvoiceSale.class) + " sa WHERE sa.id = i.id AND sa." + $(InvoiceSale.$.sale) + " = ?)" +
						" AND i." + $(Invoice.$.status) + " IN(" + $(Invoice.InvoiceStatus.open) + ", " + $(Invoice.InvoiceStatus.partly) + ", " + $(Invoice.InvoiceStatus.paid) + ")", Integer.MAX_VALUE, sale.id);
				// No active invoice left, so quantities go back to zero; otherwise they stay as they
				// are, since invoice positions do not store their sale position.
				if (invoices.isEmpty()) {
					// For example, if no other invoice of the sale is open, partly paid or paid,
					// each qtyInvoiced becomes zero. If a second paid invoice still exists, the
					// quantities are left as they are.
					sale.positions.forEach(p -> p.qtyInvoiced = BigDecimal.ZERO);
				}
				// The sale is updated in both cases, even when its quantities did not change.
				update(sale);
			}
			// Returns the invoice as stored after cancellation rather than the object passed in.
			return read(Invoice.class, invoice.id);
		}
	}

	public InvoiceCancellationCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only invoices whose document status is open or paid can be cancelled; every other class
		// or status is refused.
		if (clazz == Invoice.class && (status == DocumentStatus.open || status == DocumentStatus.paid)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getTitle() {
		// The invoice number is inserted into the resource pattern, so an invoice must already be
		// loaded when the title is requested.
		return MessageFormat.format(Resources.getString("InvoiceCancellationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Invoice> createForm() {
		return new BusinessDocumentForm<Invoice, InvoicePosition>(Invoice.$, false) {

			@Override
			protected void buildRelatedDocuments() {
				// no related documents
			}
		};
	}

	@Override
	protected void initializeObject(Invoice object, boolean isNew) {
		super.initializeObject(object, isNew);
	}

	@Override
	protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
		// no validation
	}

	@Override
	protected Invoice save(Invoice invoice) {
		return Backend.execute(new InvoiceCancellationTransaction(invoice));
	}
}
