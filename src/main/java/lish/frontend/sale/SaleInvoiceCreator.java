/*
 * Creates an invoice from a selected sale or delivery. accept and updateEnabled decide whether the
 * action is offered: draft and cancelled documents are excluded, and the action is disabled once
 * the underlying sale's invoiced value reaches its total value. initializeObject fills the invoice
 * from a copy of the selected document, turns each position into an invoice position through
 * addPosition, and records the source document and invoice type. getTitle, createForm and save
 * then use these recorded values, and save hands the invoice and its source document to a backend
 * transaction.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.InvoiceForm;
import lish.model.address.Address;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Discount;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SaleInvoiceCreator extends DocumentEditor<Invoice, InvoicePosition> {

	/**
	 * Both set by initializeObject. getTitle returns an empty title while the type is still null.
	 */
	private InvoiceForm.NewInvoiceType newInvoiceType;
	private Document<?, ?> invoicedDocument;

	public SaleInvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(final Class<? extends Document<?, ?>> clazz, final DocumentStatus status) {
		if (clazz == Delivery.class || clazz == Sale.class) {
			// Draft and cancelled sales or deliveries cannot be invoiced. Every other status is
			// accepted.
			if (status == DocumentStatus.draft || status == DocumentStatus.cancelled) {
				return false;
			} else {
				return true;
			}
		}
		return super.accept(clazz, status);
	}

	@Override
	protected void updateEnabled(final Object object, final Class<? extends Document<?, ?>> clazz, final DocumentStatus status) {
		boolean enabled = accept(clazz, status);
		if (enabled) {
			if (clazz == Sale.class) {
				if (object instanceof DocumentView) {
					DocumentView documentView = (DocumentView) object;
					// Stays enabled only while the invoiced value is below the total. For example,
					// value 100 with 100 already invoiced disables the action.
					enabled = documentView.valueInvoiced.compareTo(documentView.value) < 0;
				} else if (object instanceof Sale) {
					Sale sale = (Sale) object;
					enabled = sale.valueInvoiced.compareTo(sale.value) < 0;
				}
			} else {
				// Delivery
				if (object instanceof Delivery) {
					Delivery delivery = (Delivery) object;
					// A delivery is judged by the totals of the sale it belongs to.
					enabled = delivery.sale.valueInvoiced.compareTo(delivery.sale.value) < 0;
				}
			}
		}
		setEnabled(enabled);
	}

	@Override
	public String getTitle() {
		return newInvoiceType != null ? MessageFormat.format(Resources.getString("InvoiceCreator.title"), Resources.getString(newInvoiceType.name()), invoicedDocument.number) : "";
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(newInvoiceType);
	}

	@Override
	protected void initializeObject(final Invoice invoice, final boolean isNew) {
		super.initializeObject(invoice, isNew);

		Document selectedDocument;
		if ((selectedDocument = (Document) getSelectedDocument()) instanceof Sale) {
			Sale sale = (Sale) selectedDocument;
			// The cleared related documents and the loaded progress below apply to the clone, not
			// to the selected object.
			sale = CloneHelper.clone(sale);
			sale.relatedDocuments = null;
			invoice.positions.clear();
			invoice.from(sale);
			sale.loadProgress();
			sale.positions.forEach(p -> addPosition(invoice, p));
			newInvoiceType = InvoiceForm.NewInvoiceType.sale;
			invoicedDocument = sale;
		} else if ((selectedDocument = (Document) getSelectedDocument()) instanceof Delivery) {
			Delivery delivery = (Delivery) selectedDocument;
			delivery = CloneHelper.clone(delivery);
			delivery.relatedDocuments = null;
			invoice.positions.clear();
			invoice.from(delivery);
			delivery.positions.forEach(p -> addPosition(invoice, p));
			invoicedDocument = delivery;
			newInvoiceType = InvoiceForm.NewInvoiceType.delivery;
		}
		// The preset discount replaces whatever discount the source document carried.
		invoice.discount = Discount.getPresetDiscount();
	}

	public static void addPosition(final Invoice invoice, final DocumentPosition<?, ?> position) {
		// A returned-article position gets no line of its own. Its quantity is added to the
		// delivered quantity of the last invoice position, so at least one position must already
		// be present.
		if (position instanceof BusinessPosition && ((BusinessPosition<?, ?>) position).type == BusinessPosition.PositionType.articleReturned) {
			InvoicePosition previousPosition = invoice.positions.get(invoice.positions.size() - 1);
			previousPosition.qtyDelivered = previousPosition.qtyDelivered.add(position.qty);
		} else {
			InvoicePosition invoicePosition = new InvoicePosition();

			if (position instanceof SalePosition) {
				SalePosition salePosition = (SalePosition) position;
				invoicePosition.copy(salePosition);
				// A missing delivered quantity counts as zero.
				invoicePosition.qtyDelivered = position.qtyDelivered != null ? position.qtyDelivered : BigDecimal.ZERO;
				invoicePosition.qtyInvoiced = salePosition.qtyInvoiced;
				invoicePosition.salePosition = salePosition;
			} else if (position instanceof DeliveryPosition) {
				DeliveryPosition deliveryPosition = (DeliveryPosition) position;
				invoicePosition.copy(deliveryPosition.salePosition);
				invoicePosition.qtyDelivered = deliveryPosition.qty;
				invoicePosition.salePosition = deliveryPosition.salePosition;
			}

			if (position instanceof SalePosition) {
				SalePosition salePosition = (SalePosition) position;
				// Invoices what is still open. For example, 10 ordered with 4 already invoiced
				// gives a quantity of 6.
				invoicePosition.qty = Calculation.subtract(salePosition.qty, invoicePosition.qtyInvoiced);
			} else if (position instanceof DeliveryPosition) {
				// A delivery invoices exactly the quantity it delivered.
				invoicePosition.qty = invoicePosition.qtyDelivered;
			}

			// Numbers positions one past the last one, for example 3 becomes 4. The first position
			// gets 1.
			invoicePosition.pos = invoice.positions.isEmpty() ? 1 : (invoice.positions.get(invoice.positions.size() - 1).pos.intValue() + 1);
			invoicePosition.invoice = invoice;
			invoice.positions.add(invoicePosition);
		}
	}

	@Override
	protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		Address address = Address.of(object.address);
		// An address is rejected if either the zip and city or the names are blank.
		if (StringUtils.isBlank(address.getZipCity()) || StringUtils.isBlank(address.names)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.address));
		}
	}

	@Override
	protected Invoice save(final Invoice invoice) {
		// The source document is passed along with the invoice so the transaction can link the
		// two.
		return Backend.execute(new SaleInvoiceCreatorTransaction(invoice, invoicedDocument));
	}
}
