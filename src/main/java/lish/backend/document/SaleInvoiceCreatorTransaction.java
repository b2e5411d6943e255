/*
 * Creates and saves a sales invoice for a sale or a delivery, running inside the document save
 * flow of the base transaction. The constructors build the invoice from the source document: they
 * copy date and sale data and add one invoice position per source position through
 * SaleInvoiceCreator. They also keep the source document. Before saving, preProcess links the
 * invoice to its sale together with the invoice value. After saving, postProcess raises the
 * invoiced quantity of each sale position, updates the sale, then runs the accounting transaction
 * and the transaction that updates the sale's invoice values.
 */
package lish.backend.document;

import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.document.Calculation;
import lish.frontend.sale.SaleInvoiceCreator;
import lish.model.document.Document;
import lish.model.document.DocumentRef;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.model.ViewUtils;

public class SaleInvoiceCreatorTransaction extends SaveDocumentTransaction<Invoice, InvoicePosition> {
	private static final long serialVersionUID = 1L;

	private final Invoice invoice;
	/**
	 * Only a Sale or a Delivery is handled; postProcess throws for any other type passed through
	 * the public constructor.
	 */
	private final Document<?, ?> invoicedDocument; // Sale oder Delivery

	public SaleInvoiceCreatorTransaction(Delivery delivery) {
		// The null check runs before the factory, so a null delivery fails before any invoice is
		// built.
		this(createInvoiceFromDelivery(Objects.requireNonNull(delivery)), delivery);
	}

	public SaleInvoiceCreatorTransaction(Sale sale) {
		this(createInvoiceFromSale(Objects.requireNonNull(sale)), sale);
	}

	public SaleInvoiceCreatorTransaction(Invoice invoice, Document<?, ?> invoicedDocument) {
		super(invoice);
		this.invoice = invoice;
		this.invoicedDocument = invoicedDocument;
	}

	private static Invoice createInvoiceFromDelivery(Delivery delivery) {
		Invoice invoice = new Invoice();
		invoice.date = delivery.date;
		// Sale data comes from the delivery's sale, but the date comes from the delivery itself.
		invoice.from(delivery.sale);
		invoice.status = Invoice.InvoiceStatus.open;
		delivery.positions.forEach(p -> SaleInvoiceCreator.addPosition(invoice, p));
		return invoice;
	}

	@Override
	protected void preProcess(Invoice invoice) {
		// The base step runs first, so value and number are set before invoice.value is required
		// below.
		super.preProcess(invoice);
		
		Sale sale = null;
		if (this.invoicedDocument instanceof Sale) {
			sale = (Sale) this.invoicedDocument;
		} else if (this.invoicedDocument instanceof Delivery) {
			Delivery delivery = (Delivery) this.invoicedDocument;
			sale = delivery.sale;
		}

		if (sale != null) {
			InvoiceSale invoiceSale = new InvoiceSale();
			invoiceSale.sale = ViewUtils.view(sale, new DocumentRef.SaleRef());
			invoiceSale.value = Objects.requireNonNull(invoice.value);
			// Any existing sales list is replaced by this single entry.
			this.invoice.sales = List.of(invoiceSale);
		}
	}

	public static Invoice createInvoiceFromSale(Sale sale) {
		// Drafts are rejected before anything is built.
		if (sale.isDraft()) {
			throw new IllegalArgumentException("Zu einem Verkauf in Status Entwurf kann keine Rechnung erstellt werden");
		}
		Invoice invoice = new Invoice();
		invoice.date = sale.date;
		invoice.from(sale);
		// Drafts were already rejected above, so the status depends only on doCreatePayment: true
		// gives paid, false gives open.
		invoice.status = (!sale.isDraft() && sale.doCreatePayment()) ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
		invoice.account = sale.account != null ? sale.account.selectedValue : null;
		invoice.vatSpeciality = sale.vatSpeciality;
		sale.positions.forEach(p -> SaleInvoiceCreator.addPosition(invoice, p));
		return invoice;
	}

	@Override
	protected Invoice postProcess(Invoice invoice, Object id) {
		Sale sale = null;
		if (this.invoicedDocument instanceof Sale) {
			sale = (Sale) this.invoicedDocument;
		} else if (this.invoicedDocument instanceof Delivery) {
			Delivery delivery = (Delivery) this.invoicedDocument;
			sale = delivery.sale;
		} else {
			throw new IllegalArgumentException(this.invoicedDocument.getClass().getSimpleName());
		}
		
		// Every position must carry a sale position. For example, qtyInvoiced 2 plus an invoiced
		// qty of 3 becomes 5.
		this.invoice.positions.forEach(p -> p.salePosition.qtyInvoiced = Calculation.add(p.salePosition.qtyInvoiced, p.qty));

		// The sale is updated only after the quantities have been raised.
		update(sale);

		// The invoice returned by the accounting transaction is what this method returns; the
		// sale's invoice values are updated after it.
		invoice = new AccountInvoiceTransaction<>(invoice).execute();
		new SaleInvoiceValuesUpdateTransaction(sale.id).execute();
		return invoice;
	}
}
