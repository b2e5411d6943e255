/*
 * Edits a stored sale. Initialization links each sale position to its delivery positions and uses
 * the delivery with the lowest id as the sale's delivery. It also derives invoice flags that limit
 * the payment types offered. Saving copies changed quantities into single delivery positions and
 * adds delivery positions for new sale positions, then runs SaleEditorTransaction. That
 * transaction aligns delivery statuses with the sale and deletes delivery positions whose sale
 * position is gone. After the sale is stored, it saves every delivery and, for non-draft sales,
 * creates a missing invoice and a checkout payment.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SaleEditor extends DocumentEditor<Sale, SalePosition> {

	public SaleEditor() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	public String getTitle() {
		// Only a stored sale, one that has an id, gets the numbered title.
		if (getObject().id != null) {
			return MessageFormat.format(Resources.getString("SaleEditor.title"), getObject().number);
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Sale> createForm() {
		Sale sale = getObject();
		return new SaleForm(false, sale.saleType, sale.status, sale.valueInvoiced, this::updateQtyAvailable);
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		// Positions present at load get a fresh empty list, filled below. In save, a null list
		// marks a position without delivery positions, which then gets new ones.
		sale.positions.forEach(sp -> sp.deliveryPositions = new ArrayList<>());
		if (sale.saleType == Sale.SaleType.delivery) {
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
			if (!sale.deliveries.isEmpty()) {
				int minId = Integer.MAX_VALUE;
				for (Delivery delivery : sale.deliveries) {
					for (DeliveryPosition deliveryPosition : delivery.positions) {
						for (SalePosition salePosition : sale.positions) {
							// Positions are matched by id, since the delivery positions come from
							// a separate query.
							if (EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition)) {
								salePosition.deliveryPositions.add(deliveryPosition);
							}
						}
					}
					// The smallest delivery id is tracked; for deliveries with ids 12 and 7,
					// delivery 7 becomes sale.delivery.
					minId = Math.min(minId, delivery.id.intValue());
				}
				final int minIdFinal = minId;
				sale.delivery = sale.deliveries.stream().filter(s -> s.id.equals(minIdFinal)).findFirst().orElseThrow(() -> new IllegalStateException());
				sale.deliveries.forEach(d -> d.updateBundleAndParts());
			} else {
				// With no stored delivery, one derived from the sale is added to the list, but
				// sale.delivery is not set.
				sale.deliveries.add(Delivery.deliveryFromSale(sale));
			}
		}
		
		// An unsaved sale cannot have invoices, so nothing is loaded for it.
		List<DocumentView> invoices = sale.id != null ? Backend.execute(new DocumentLoader(Invoice.class, sale)) : List.of();
		sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != DocumentStatus.cancelled);
		sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == DocumentStatus.paid || i.status == DocumentStatus.open && !EmptyObjects.isEmpty(i.valuePaid));
		// True when the open amounts add up to the sale value. For example, open invoices of 40
		// and 60 on a sale of 100 give true, and compareTo ignores differences in scale.
		sale.hasExactOpenInvoice = invoices.stream().filter(i -> i.status == DocumentStatus.open).map(i -> i.getValueOpen()).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(sale.value) == 0;	
		if (sale.status != Sale.SaleStatus.closed) {
			if (sale.hasPaidInvoice) {
				// schon bezahlt -> Nur 'An der Kasse bezahlt'
				sale.paymentTypes = List.of(Sale.SaleEditPaymentType.checkout);
			} else if (sale.hasInvoice) {
				// An invoice exists but nothing is paid yet, so only checkout or invoice can be
				// chosen.
				sale.paymentTypes = List.of(Sale.SaleEditPaymentType.checkout, Sale.SaleEditPaymentType.invoice);
			} else {
				// Alle Zahlungsvarianten möglich
				sale.paymentTypes = EnumUtils.valueList(Sale.SaleEditPaymentType.class);
			}
		} else {
			// Geschlossener Sale
			sale.paymentTypes = List.of(Sale.SaleEditPaymentType.invoice, Sale.SaleEditPaymentType.checkout, Sale.SaleEditPaymentType.none);
		}
		// Recomputed after the payment types are set, following the stored payment type.
		sale.account = Sale.getAccountSelection(sale.paymentType);
	}


	@Override
	protected void validateDocument(Sale dbo, List<ValidationMessage> validationMessages) {
		super.validateDocument(dbo, validationMessages);
		
		if (dbo.getDocumentStatus() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Sale.$.getDocumentStatus()));
		}
		
		if (dbo.hasManyDeliveries()) {
			// A position counts as new if its id is null or not positive. With several deliveries,
			// new positions are rejected unless the selected delivery is still open or draft.
			boolean hasNewPosition = dbo.positions.stream().anyMatch(p -> p.id == null || p.id <= 0);
			Delivery.DeliveryStatus deliveryStatus = dbo.getDeliverySelection().selectedValue.status;
			if (hasNewPosition && deliveryStatus != Delivery.DeliveryStatus.open && deliveryStatus != Delivery.DeliveryStatus.draft) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.getDeliverySelection()));
			}
		}
		
		if (dbo.accountVisible()) {
			// An account is required only when the value including VAT is above zero, so a zero or
			// credit sale may have none.
			if (dbo.calcValues().valueInclVat().signum() > 0) {
				Validation.validateNotEmpty(dbo, validationMessages, Sale.$.account);
			}
			// sicherstellen, dass die Währung des Kontos stimmt
			if (dbo.account != null && dbo.account.selectedValue != null && !StringUtils.equals(dbo.account.selectedValue.currency, dbo.currency)) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.account));
			}
		}
	}
	
	@Override
	protected Sale save(Sale sale) {
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.deliveryPositions != null) {
				// Only a single delivery position is synced; positions split over several
				// deliveries keep their quantities.
				if (salePosition.deliveryPositions.size() == 1) {
					DeliveryPosition deliveryPosition = salePosition.deliveryPositions.get(0);
					if (salePosition.type != BusinessPosition.PositionType.articlePart) {
						deliveryPosition.qty = salePosition.qty;
					} else {
						// Walks back to the nearest position that is not an article part, which is
						// the bundle. A part quantity of 2 under a bundle quantity of 3 delivers
						// 6.
						int index = sale.positions.indexOf(salePosition);
						while (sale.positions.get(index).type == BusinessPosition.PositionType.articlePart) index--;
						SalePosition bundlePosition = sale.positions.get(index);
						deliveryPosition.qty = salePosition.qty.multiply(bundlePosition.qty);
					}
				}
			} else if (sale.delivery != null) {
				// New positions get delivery positions in the sale's main delivery, if there is
				// one.
				sale.delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
			}
		}
		return Backend.execute(new SaleEditorTransaction(sale));
	}

	public static class SaleEditorTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private List<Delivery> deliveries;
		
		public SaleEditorTransaction(Sale sale) {
			super(CloneHelper.clone(sale));
			// The deliveries come from the clone, so a sale with none loaded gets an empty list.
			deliveries = dbo.deliveries != null ? dbo.deliveries : new ArrayList<>();
			// A delivery-type sale without deliveries gets one derived from the cloned sale.
			if (dbo.saleType == Sale.SaleType.delivery && deliveries.isEmpty()) {
				deliveries.add(Delivery.deliveryFromSale(dbo));
			}
		}

		@Override
		protected void preProcess(Sale sale) {
			sale.removeEmptyPositions();
			super.preProcess(sale);
			for (Delivery delivery : deliveries) {
				// A draft sale forces every delivery to draft, while a non-draft sale moves draft
				// deliveries to open. Other delivery statuses are kept.
				if (sale.status == Sale.SaleStatus.draft) {
					delivery.status = Delivery.DeliveryStatus.draft;
				} else if (delivery.status == Delivery.DeliveryStatus.draft) {
					delivery.status = Delivery.DeliveryStatus.open;
				}
	
				// check if there are deliveryPositions to delete 
				for (DeliveryPosition deliveryPosition : delivery.positions) {
					// A delivery position is removed when no remaining sale position has the same
					// id as its sale position.
					boolean deleted = sale.positions.stream().noneMatch(salePosition -> EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition)); 
					if (deleted) {
						// there is no salePosition for this deliveryPosition -> deliveryPosition must be deleted
						repository().delete(deliveryPosition);
					}
				}
	
				
			}
		}
		
		@Override
		protected Sale postProcess(Sale sale, Object id) {
			for (Delivery delivery : deliveries) {
				// The deliveries are saved only after the sale itself is stored.
				new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
			}
			if (!sale.isDraft()) {
				List<DocumentView> invoices = new DocumentLoader(Invoice.class, sale).execute();
				sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != DocumentStatus.cancelled);
				sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == DocumentStatus.paid || i.status == DocumentStatus.open && !EmptyObjects.isEmpty(i.valuePaid));
				
				// An invoice is created only when no non-cancelled invoice exists and the payment
				// type is checkout, invoice or prepayment.
				boolean createInvoice = !sale.isDraft() && !sale.hasInvoice && (
						sale.paymentType == Person.PaymentType.checkout ||
						sale.paymentType == Person.PaymentType.invoice ||
						sale.paymentType == Person.PaymentType.prepayment);
				// Only checkout sales without a paid invoice get a payment.
				boolean createPayment = !sale.isDraft() && !sale.hasPaidInvoice && (
						sale.paymentType == Person.PaymentType.checkout);

				if (createInvoice) {
					// The account and discount are taken from the clone made at construction,
					// before invoicing.
					sale.account = dbo.account;
					sale.discount = dbo.discount;
					new SaleInvoiceCreatorTransaction(sale).execute();
					sale = repository().read(Sale.class, sale.id);
				}
				if (createPayment) {
					// The loop goes over the invoice list loaded before any invoice was created
					// above, and only invoices still open are paid.
					for (DocumentView invoiceView : invoices) {
						if (invoiceView.status == DocumentStatus.open) {
							Invoice invoice = read(Invoice.class, invoiceView.id);
							// The payment is booked to the selected account on the sale's date.
							new PaymentTransaction(dbo.account.selectedValue, sale.date, null, invoice, null).execute();
						}
					}
					// Read again so that the returned sale shows the new payment state.
					sale = repository().read(Sale.class, sale.id);
				}
			}
			return sale;
		}
	}

}
