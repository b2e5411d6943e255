/*
 * Creates a new sale from the choices held in a NewSaleMenu edit model. On initialization, the
 * model sets the sale type, status, payment type, account, an optional delivery, preset positions,
 * customer data and a preset discount. Saving runs SaleCreatorTransaction on a clone of the sale.
 * For delivery-type sales, the transaction builds a delivery before anything is stored. After the
 * sale is stored, it saves that delivery and, for non-draft sales paid by invoice, checkout or
 * prepayment, creates an invoice and reads the sale again.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleCreator extends DocumentEditor<Sale, SalePosition> {

	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;
	
	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		// A null model fails here at construction, since the title and initialization both read
		// from it.
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}
	
	@Override
	public String getTitle() {
		// A closed delivery takes priority for the title. Otherwise only SaleCreator itself uses
		// the creator title, and subclasses fall back to the inherited title.
		if (newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString("SaleCreator.title.closed"), Rendering.render(newSaleEditModel.newSaleType));
		} else if (getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString("SaleCreator.title"), Rendering.render(newSaleEditModel.newSaleType));
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Sale> createForm() {
		Sale sale = getObject();
		// Null takes the place of the invoiced value that SaleEditor passes, because a new sale
		// has nothing invoiced yet.
		return new SaleForm(true, sale.saleType, sale.status, null, this::updateQtyAvailable);
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		
		sale.saleType = newSaleEditModel.newSaleType;
		// Direct sales and sales with a closed delivery start closed, and the settings are then
		// ignored.
		if (newSaleEditModel.isDirect() || newSaleEditModel.deliveryClosed) {
			sale.status = Sale.SaleStatus.closed;
		} else {
			Sale.SaleStatus defaultStatus;
			// startDraft and proposeDraft both give draft, and proposeOpen gives open. Any other
			// setting leaves the status null.
			switch (Settings.get().saleCreateStatus) {
			case startDraft:
			case proposeDraft:
				defaultStatus = Sale.SaleStatus.draft;
				break;
			case proposeOpen:
				defaultStatus = Sale.SaleStatus.open;
				break;
			default:
				defaultStatus = null;
				break;
			}
			sale.status = defaultStatus;
		}
		
		// Direct sales take the payment type chosen in the model, and project and service sales
		// get none. All other types use prepayment or invoice according to the model's prepayment
		// flag.
		if (newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.paymentType = newSaleEditModel.paymentType.getPaymentType();
		} else if (newSaleEditModel.newSaleType == Sale.SaleType.project || newSaleEditModel.newSaleType == Sale.SaleType.service) {
			sale.paymentType = null;
		} else {
			sale.paymentType = newSaleEditModel.prepayment ? Person.PaymentType.prepayment : Person.PaymentType.invoice;
		}
		// Every edit payment type is offered, copied into a mutable list.
		sale.paymentTypes = new ArrayList<>(EnumUtils.valueList(Sale.SaleEditPaymentType.class));
		// The account selection is derived from the payment type, so it must follow the payment
		// type assignment above.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		
		// Delivery and direct sales get a delivery filled from the sale and given the same
		// document status.
		if (newSaleEditModel.newSaleType == Sale.SaleType.delivery || newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setDocumentStatus(sale.getDocumentStatus());
		}
		
		// Preset positions replace any positions the sale already has. A null or empty list leaves
		// them unchanged.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			for (NewSaleMenu.NewSalePosition newSalePosition : newSaleEditModel.positions) {
				SalePosition salePosition = new SalePosition();
				salePosition.sale = sale;
				salePosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				BusinessPosition.addPosition(sale.positions, salePosition);
			}
		}
		
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
			// The email and a single-line address are copied from the customer. The payment days
			// are overwritten only when the customer has a value.
			sale.email = newSaleEditModel.customer.email;
			sale.address = newSaleEditModel.customer.address.toLine();
			if (newSaleEditModel.customer.getPaymentInDays() != null) {
				sale.paymentInDays = newSaleEditModel.customer.getPaymentInDays();
			}
		}
		
		sale.discount = Discount.getPresetDiscount();
	}
	
	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	public static class SaleCreatorTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		private final boolean createInvoice;
		private final Discount discount;
		
		public SaleCreatorTransaction(Sale sale) {
			// The transaction stores a clone, while the later reads of sale in this constructor
			// use the caller's object as it is at this moment.
			super(CloneHelper.clone(sale));
			
			// Only delivery-type sales get a delivery built here, from the cloned sale.
			if (dbo.saleType == Sale.SaleType.delivery) {
				delivery = Delivery.deliveryFromSale(dbo);
			}
			
			// A delivery without positions fails at construction, before anything is written.
			if (delivery != null && delivery.positions.isEmpty()) {
				throw new IllegalArgumentException("Lieferung ohne Positionen ungültig");
			}
			// Decided once, at construction. For example, an open sale paid by invoice gives true,
			// while a draft sale gives false whatever its payment type.
			createInvoice = !sale.isDraft() && (
					sale.paymentType == Person.PaymentType.invoice ||
					sale.paymentType == Person.PaymentType.checkout ||
					sale.paymentType == Person.PaymentType.prepayment);
			// Kept so it can be restored on the stored sale before the invoice is created.
			discount = sale.discount;
		}
		
		public boolean isCreateInvoice() {
			return createInvoice;
		}

		@Override
		protected void preProcess(Sale sale) {
			// Empty positions are dropped before the base processing, so they are never stored.
			sale.removeEmptyPositions();
			super.preProcess(sale);
		}

		@Override
		protected Sale postProcess(Sale sale, Object id) {
			if (delivery != null) {
				// The delivery and each of its positions' sale positions are pointed at the stored
				// sale, which now has its id, before the delivery is saved.
				delivery.sale = sale;
				Sale finalSale = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = finalSale);
				new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
			}
			if (createInvoice) {
				// The discount and account from construction are copied onto the stored sale,
				// because the invoice is created from this object.
				sale.discount = discount;
				sale.account = dbo.account;
				new SaleInvoiceCreatorTransaction(sale).execute();
				// Read again so that the returned sale reflects the changes made by invoice
				// creation.
				sale = repository().read(Sale.class, sale.id);
			}
			sale = super.postProcess(sale, id);
			return sale;
		}
	}
}
