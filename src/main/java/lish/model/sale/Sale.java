/*
 * Models a sales order as a business document with positions, a customer, a status, payment
 * settings and invoiced and paid totals, plus transient fields that hold editor state. Each
 * computed getter has two branches. On a normal instance it derives its value from fields. On the
 * key object `$` it hands its name and dependencies to `Keys.methodOf`, so the getter can be used
 * as a property. Actions link the document page to confirmation, delivery, invoicing, payment,
 * return, deletion and cancellation, and each is enabled according to status and sale type.
 * Cancellation runs as one backend transaction: it cancels invoices, cancels open deliveries, then
 * rereads the sale and marks it cancelled.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.document.EmailLoader;
import lish.backend.document.SalePositionProgressLoader;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.SaleConfirmationCreator;
import lish.frontend.sale.SaleEditor;
import lish.frontend.sale.SaleInvoiceCreator;
import lish.frontend.stock.ProcessSaleDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Implements Validation so that validate() can check delivery sales; returns null when there is
 * nothing to report.
 */
public class Sale extends BusinessDocument<Sale, SalePosition> implements Validation {

	public enum SaleType {
		delivery, direct, project, service
	}

	public enum SaleStatus {
		draft, open, processing, partly, closed, cancelled
	}

	/**
	 * Zahlungsart für die Auswahl im Editor, ergänzt um 'none' (keine Zahlungsart)
	 */
	public enum SaleEditPaymentType {
		checkout,
		invoice,
		prepayment,
		batch,
		none;

		/**
		 * none maps to null; every other constant is looked up by its own name in
		 * Person.PaymentType, so each such name must also exist there or valueOf throws
		 * IllegalArgumentException.
		 */
		public Person.PaymentType paymentType() {
			if (this == none)
				return null;
			else
				return Person.PaymentType.valueOf(name());
		}
	}

	/**
	 * Offered for every document status except draft and cancelled; the actual work happens in the
	 * transaction below.
	 */
	public static class SaleCancelAction extends DocumentPage.DocumentAction<Sale> {

		public record SaleCancelTransaction(Sale sale) implements Transaction<Sale> {

			@Override
			public Sale execute() {
				// Reads the sale again by id so that the status checks use the stored state rather
				// than the possibly outdated selected object.
				Sale sale = repository().read(Sale.class, this.sale.id);

				if (sale.status == SaleStatus.cancelled) {
					// Aufgrag bereits storniert => einfach nochmal das cancelled Sale zurückgeben
					return sale;
				} else if (sale.status == SaleStatus.draft) {
					throw new IllegalStateException("Ein Verkauf in Entwurf kann nicht storniert werden, sondern nur gelöscht");
				}

				// Zuerst wird gesucht, ob schon Rechnungen vorhanden sind
				List<Invoice> invoices = sqlRepository().find(Invoice.class,
						"SELECT * FROM " + $(Invoice.class) + " i WHERE EXISTS (SELECT 1 FROM " + $(InvoiceSale.class) + " isa WHERE isa.id = i.id AND isa." + $(InvoiceSale.$.sale) + " = ?)",
						Integer.MAX_VALUE, sale.id);
				// Invoices are found through the InvoiceSale link table. Cancelled or replaced
				// invoices are skipped, and an invoice covering more than one sale stops the
				// cancellation with an exception. Any other invoice is cancelled by calling the
				// cancellation transaction's execute() directly, as part of this run.
				for (Invoice invoice : invoices) {
					if (invoice.status == Invoice.InvoiceStatus.cancelled || invoice.status == Invoice.InvoiceStatus.replaced) {
						// Rechnung schon storniert oder ersetzt => nichts machen
					} else if (invoice.sales.size() > 1) {
						throw new IllegalStateException("Rechung " + invoice.number
								+ " ist eine Sammelrechnung. Dazu ist Stornierung noch nicht möglich.");
					} else {
						new InvoiceCancellationCreator.InvoiceCancellationTransaction(invoice).execute();
					}
				}

				// Deliveries are handled after invoices. Open deliveries are set to cancelled,
				// already cancelled ones are ignored, and a delivery in any other status throws,
				// so a sale that has already shipped cannot be cancelled.
				List<Delivery> openDeliveries = repository().find(Delivery.class,
						By.field(Delivery.$.sale, sale));
				for (Delivery delivery : openDeliveries) {
					if (delivery.status == Delivery.DeliveryStatus.cancelled) {
						// Lieferung schon storniert => nichts machen
					} else if (delivery.status == Delivery.DeliveryStatus.open) {
						// Offene Lieferung wird mit storniert
						delivery.status = Delivery.DeliveryStatus.cancelled;
						repository().update(delivery);
					} else {
						throw new IllegalStateException("Lieferung " + delivery.number + " nicht mehr offen. Auftrag kann nicht storniert werden.");
					}
				}

				// neu lesen, die Stornierung der Rechnungen hat die Rechnungswerte des Verkaufs geändert
				sale = repository().read(Sale.class, sale.id);
				sale.status = SaleStatus.cancelled;
				repository().update(sale);

				// Returns a fresh read so the caller sees the values as stored after the update.
				return repository().read(Sale.class, this.sale.id);
			}

		}

		@Override
		public void run() {
			// The transaction runs through Backend, and the cancelled sale it returns goes to the
			// finished listener so the page can show the new state.
			Sale sale = Backend.execute(new SaleCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(sale);
		}

		@Override
		public boolean accept(DocumentStatus status) {
			return !(status == DocumentStatus.draft || status == DocumentStatus.cancelled);
		}
	}

	/**
	 * Key object used by the Keys.isKeyObject branches of the getters below and by property
	 * references such as $.status.
	 */
	public static final Sale $ = Keys.of(Sale.class);

	public static final LocalDate UNSET_DATE = LocalDate.of(2000, 1, 1);

	public SaleType saleType = SaleType.delivery;
	@NotEmpty
	public SaleStatus status = SaleStatus.open;

	public PersonView customer;

	@Comment("Das Enddatum eines Projekts oder eines Verleihs")
	public LocalDate toDate;

	@Decimal(2)
	@Enabled("false")
	@Visible("!isDraft")
	@NotEmpty(zeroAllowed = true)
	@Comment("Vorberechneter Wert, damit nicht jedesmal die vorhandenen Rechnungen gesucht werden müssen. Berechnung über SaleInvoiceValuesUpdateTransaction")
	public BigDecimal valueInvoiced = BigDecimal.ZERO;
	@Decimal(2)
	@Enabled("false")
	@Visible("!isDraft")
	@NotEmpty(zeroAllowed = true)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	/**
	 * Can be changed only while no invoice exists for this sale (hasInvoice is false).
	 */
	@Enabled("!hasInvoice")
	public Person.PaymentType paymentType = Person.PaymentType.invoice;

	@Size(1023)
	@Visible("invoiceAddressVisible")
	@Comment("Leer bedeutet dass die Auftragsadresse verwendet werden soll")
	public String invAddress;

	@Visible("createOpenInvoice")
	@Comment("Der englisch korrekte Begriff wäre paymentTerm")
	public Integer paymentInDays;

	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasInvoice;
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasPaidInvoice;
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasExactOpenInvoice;

	@Comment("Alle zu diesem Auftrag vorhandenen Lieferungen")
	public transient List<Delivery> deliveries;

	@Comment("Die einzige oder die vom Benutzer ausgewählte Lieferung")
	public transient Delivery delivery;

	@Visible("createOpenInvoice")
	public transient Discount discount;

	@Visible("accountVisible")
	public transient Selection<Account> account;

	@Comment("Bei einer Retournierung: Wohin sollen die Artikel zurückgelegt werden")
	public transient Stock.StockRef toStock;

	/**
	 * Zur Auswahl angebotene Zahlungsarten; null blendet die Auswahl aus
	 */
	public transient List<SaleEditPaymentType> paymentTypes;

	@Comment("Auftragsbestätigung per Email versenden (SaleConfirmationCreator)")
	public transient Boolean sendMail = false;

	@Override
	public Sale getKeys() {
		return $;
	}

	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// A normal instance maps its SaleStatus to a DocumentStatus. The key object instead
		// returns the framework's key for the documentStatus method property.
		if (!Keys.isKeyObject(this)) {
			return DocumentStatus.get(status);
		} else {
			return (DocumentStatus) Keys.methodOf(this, "documentStatus");
		}
	}

	@Override
	public void setDocumentStatus(DocumentStatus status) {
		// Converts the generic status back into a SaleStatus through the sale-specific mapping
		// table.
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_SALE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		// The customer's tariff is copied only when a customer is set; clearing the customer
		// leaves the current tariff unchanged.
		this.customer = person;
		if (customer != null) {
			this.tariff = customer.tariff;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		// Limits person lookups for this document to customers.
		return Person.CUSTOMER;
	}

	public boolean hasInvoice() {
		return hasInvoice;
	}

	public boolean createOpenInvoice() {
		// True only for invoice payment while neither an open nor a paid invoice exists. It
		// controls whether paymentInDays and discount are visible.
		if (paymentType == Person.PaymentType.invoice && !hasInvoice && !hasPaidInvoice) {
			return true;
		} else {
			return false;
		}
	}

	@Visible("hasManyDeliveries")
	public Selection<Delivery> getDeliverySelection() {
		if (!Keys.isKeyObject(this)) {
			// Wraps the chosen delivery and all deliveries into a selection; the key-object branch
			// declares deliveries and delivery as its dependencies.
			return new Selection<>(delivery, deliveries);
		} else {
			return (Selection<Delivery>) Keys.methodOf(this, "deliverySelection", $.deliveries, $.delivery);
		}
	}

	public void setDeliverySelection(Selection<Delivery> selection) {
		// Only the chosen value is kept; the deliveries list itself is not replaced.
		delivery = selection.selectedValue;
	}

	@Visible("hasDelivery")
	public String getDeliveryAddress() {
		if (!Keys.isKeyObject(this)) {
			// Returns null when there are no deliveries and the address when there is exactly one.
			// With several deliveries it returns the shared address, or "many" as soon as two
			// differ. For example, addresses A, A, B give "many" and A, A give A. A null address
			// on an earlier delivery is passed over because address is still null when the next
			// one is read.
			if (deliveries != null && !deliveries.isEmpty()) {
				if (deliveries.size() == 1) {
					return deliveries.get(0).address;
				} else {
					String address = null;
					for (Delivery delivery : deliveries) {
						if (address == null) {
							address = delivery.address;
						} else {
							if (!StringUtils.equals(address, delivery.address)) {
								return "many";
							}
						}
					}
					return address;
				}
			} else {
				return null;
			}
		} else {
			return (String) Keys.methodOf(this, "deliveryAddress");
		}
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (!Keys.isKeyObject(this)) {
			// Open amount is value minus valuePaid; for example, a value of 100.00 with 40.00 paid
			// gives 60.00.
			return Calculation.subtract(value, valuePaid);
		} else {
			return (BigDecimal) Keys.methodOf(this, "valueOpen", value, valuePaid);
		}
	}

	@Visible("paymentTypeSelectionVisible")
	public Selection<SaleEditPaymentType> getPaymentTypeSelection() {
		if (!Keys.isKeyObject(this)) {
			// A missing payment type is shown as none; otherwise the editor constant with the same
			// name is preselected from the offered paymentTypes list.
			if (paymentType == null) {
				return new Selection<>(SaleEditPaymentType.none, paymentTypes);
			} else {
				return new Selection<>(SaleEditPaymentType.valueOf(paymentType.name()), paymentTypes);
			}
		} else {
			return (Selection<SaleEditPaymentType>) Keys.methodOf(this, "paymentTypeSelection", $.paymentType);
		}
	}

	public void setPaymentTypeSelection(Selection<SaleEditPaymentType> paymentTypeSelection) {
		// Both an empty selection and the none entry leave paymentType null.
		this.paymentType = paymentTypeSelection.selectedValue != null ? paymentTypeSelection.selectedValue.paymentType() : null;
	}

	public boolean paymentTypeSelectionVisible() {
		// The payment-type choice is shown only when the editor has filled paymentTypes.
		if (paymentTypes != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasDelivery() {
		// Only delivery-type sales have deliveries, so the delivery address and the delivery
		// choice are shown only for them.
		if (saleType == SaleType.delivery) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasManyDeliveries() {
		// The delivery choice appears only for delivery sales that have more than one loaded
		// delivery.
		if (hasDelivery() && deliveries != null && deliveries.size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDraft() {
		if (status == SaleStatus.draft) {
			return true;
		} else {
			return false;
		}
	}

	public boolean invoiceAddressVisible() {
		// The invoice address is hidden for batch payment and when no payment type is set.
		if (paymentType != Person.PaymentType.batch && paymentType != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean doCreatePayment() {
		// A payment is created only for checkout sales whose total including VAT, freshly computed
		// by calcValues(), is above zero; a zero or negative total creates none.
		if (paymentType == Person.PaymentType.checkout && calcValues().valueInclVat().signum() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean accountVisible() {
		// The account choice is shown for checkout, invoice and prepayment, but not once a paid
		// invoice exists.
		if ((paymentType == Person.PaymentType.checkout || paymentType == Person.PaymentType.invoice || paymentType == Person.PaymentType.prepayment) && !hasPaidInvoice) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Light view that holds only id, number and date; the empty constructor is kept for the
	 * framework.
	 */
	public static class SaleId implements View<Sale> {
		public Integer id;
		public String number;
		public LocalDate date;

		public SaleId() {
		}

		public SaleId(Sale sale) {
			this.id = sale.id;
			this.number = sale.number;
			this.date = sale.date;
		}
	}

	/**
	 * Copies the document data from the offer, resets the status to open, dates the sale today and
	 * draws a new sale number; each call uses up a number. Each offer position is copied into a
	 * new SalePosition whose sale link is set before the copy.
	 */
	public static Sale fromOffer(Offer offer) {
		Sale sale = new Sale();
		sale.from(offer);
		sale.saleType = offer.saleType;
		sale.status = SaleStatus.open;
		sale.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.sale));
		sale.date = LocalDate.now();

		for (OfferPosition offerPosition : offer.positions) {
			SalePosition salePosition = new SalePosition();
			salePosition.sale = sale;
			salePosition.copy(offerPosition);
			sale.positions.add(salePosition);
		}
		return sale;
	}

	@Override
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// Applies the same reduction factor to each position.
		positions.forEach(p -> p.updateValue(reductionFactor));
	}

	public void removeEmptyPositions() {
		// Removes positions that report isEmpty(), for example before saving.
		positions.removeIf(p -> p.isEmpty());
	}

	/**
	 * Walks the positions once and places part positions directly after each bundle article. A
	 * part position that does not follow a bundle is removed, and i-- keeps the index on the
	 * element that moved into its place. If a bundle is already followed by parts, those are kept
	 * as they are, even when their number differs from the article's parts. For example, bundle B
	 * with two parts in [B, X] becomes [B, P1, P2, X], and i moves forward by 2 so that the loop
	 * continues at X.
	 */
	public void addBundlePartPositions() {
		for (int i = 0; i < positions.size(); i++) {
			SalePosition position = positions.get(i);
			if (position.type == BusinessPosition.PositionType.articlePart) {
				positions.remove(position);
				i--;
			} else if (position.getArticle() != null && (position.getArticle().getArticle()).isBundle()) {
				Article article = position.getArticle().getArticle();
				boolean partsAlreadyExist = false;
				int j = i + 1;
				while (j < positions.size() && positions.get(j).type == BusinessPosition.PositionType.articlePart) {
					j++;
					partsAlreadyExist = true;
				}
				if (!partsAlreadyExist) {
					for (int k = 0; k < article.parts.size(); k++) {
						ArticlePart part = article.parts.get(k);
						// Document detached so it is not cloned along with the position
						Sale sale = position.getDocument();
						position.setDocument(null);
						// The clone inherits the bundle position's fields. Article, type, quantity
						// and price are then overwritten, and price is set to null for part
						// positions.
						SalePosition newPosition = CloneHelper.clone(position);
						position.setDocument(sale);
						newPosition.setDocument(sale);
						Article partArticle = ViewUtils.viewed(part.part);
						newPosition.setArticle(partArticle, part.qty);
						newPosition.type = BusinessPosition.PositionType.articlePart;
						newPosition.price = null;
						newPosition.qty = part.qty;
						if (partArticle.articleBase.isArticle()) {
							// Available stock is fetched only for parts whose base is a real
							// article.
							newPosition.availableQty = Backend.execute(new DocumentEditor.StockAvailableTransaction(newPosition.article, position.getDocument()), true);
						}
						// Inserting at i + k + 1 keeps the parts in the article's order directly
						// after the bundle.
						positions.add(i + k + 1, newPosition);
					}
					i += article.parts.size();
				} else {
					// continue with the first position after the existing parts
					i = j - 1;
				}
			}
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		// A delivery sale that has positions needs at least one article position whose article is
		// either unset or a real article. If there is none, the same message is attached to the
		// text field of each position. A sale without positions is not checked here.
		if (saleType == SaleType.delivery && !positions.isEmpty()) {
			boolean hasPositionWithArticle = positions.stream()
					.anyMatch(p -> p.type == BusinessPosition.PositionType.article && (p.article == null || p.article.articleBase.isArticle()));
			if(!hasPositionWithArticle) {
				List<ValidationMessage> validationMessages = new ArrayList<>();
				for (int i = 0; i < positions.size(); i++) {
					validationMessages.add(new ValidationMessage(
							new ChainedProperty(
									new ChainedProperty(Keys.getProperty($.positions), new Validator.IndexProperty(i)),
									Keys.getProperty(SalePosition.$.text)),
							"Für Lieferung muss min. 1 Artikel vorhanden sein."));
				}
				return validationMessages;
			}
		}
		return null;
	}

	@Override
	public void getActions(ActionGroup actions) {
		// The base actions come first, followed by confirmation, delivery processing, invoicing
		// and payment.
		super.getActions(actions);

		actions.add(new SaleConfirmationCreator());
		actions.add(new ProcessSaleDeliveryAction());
		actions.add(new SaleInvoiceCreator());
		actions.add(new PaymentEditor());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		// Returns are offered only on closed sales. For delivery sales they are enabled only when
		// the related documents contain exactly one delivery and it is closed; direct sales take
		// the requested state; other sale types stay disabled.
		if (status == SaleStatus.closed) {
			actions.add(new ReturnCreator() {

				@Override
				public void setEnabled(boolean enabled) {
					if (Sale.this.saleType == SaleType.delivery) {
						List<DocumentView> relatedDocuments = Sale.this.getRelatedDocuments();
						List<DocumentView> deliveries = relatedDocuments.stream().filter(o -> o.documentType == DocumentView.DocumentType.Delivery).toList();
						// Retoure nur bei genau einer abgeschlossenen Lieferung
						super.setEnabled(deliveries.size() == 1 && deliveries.get(0).status == DocumentStatus.closed);
					} else if (Sale.this.saleType == SaleType.direct) {
						super.setEnabled(enabled);
					} else {
						super.setEnabled(false);
					}
				}

			});
		}
		// Drafts can be deleted, cancelled sales get neither action, and every other status gets
		// the cancel action.
		if (status == SaleStatus.draft || status == SaleStatus.cancelled) {
			if (status == SaleStatus.draft) {
				actions.add(new Document.DocumentDeleteAction());
			}
		} else {
			actions.add(new SaleCancelAction());
		}
	}

	@Override
	public SaleEditor createEditor() {
		return new SaleEditor();
	}

	@Deprecated
	public static class SaleConfirmAction extends DocumentPage.DocumentAction<Sale> {

		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.draft;
		}

		/**
		 * Switches a draft to open and saves it through the editor transaction; the saved sale is
		 * passed to the finished listener.
		 */
		@Override
		public void run() {
			Sale sale = getSelectedObject();
			sale.status = SaleStatus.open;
			sale = Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
			getFinishedListener().accept(sale);
		}
	}

	public static class ProcessSaleDeliveryAction extends DocumentPage.DocumentAction<Sale> {

		@Override
		public void run() {
			// After the delivery editor finishes, the finished listener receives the delivery's
			// sale, not the delivery itself.
			new ProcessSaleDeliveryEditor(getSelectedObject()).run(delivery -> getFinishedListener().accept(delivery.sale));
		}

		@Override
		public boolean accept(DocumentStatus status) {
			// Accepted for the open, processing and partly statuses.
			return status == DocumentStatus.open || status == DocumentStatus.processing
					|| status == DocumentStatus.partly;
		}

		@Override
		protected void updateEnabled(Object object) {
			// Applies to both a full Sale and a DocumentView row. Only delivery sales go through
			// the normal enabling; all other objects disable the action.
			if ((object instanceof Sale sale && sale.saleType == SaleType.delivery)
					|| object instanceof DocumentView documentView && documentView.saleType == SaleType.delivery) {
				super.updateEnabled(object);
			} else {
				super.setEnabled(false);
			}
		}

	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Related documents are gathered in this order: deliveries, then invoices, then emails.
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Delivery.class, this)));
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Invoice.class, this)));
		relatedDocuments.addAll(Backend.execute(new EmailLoader(this)));
	}

	public void loadProgress() {
		// Loads progress for all positions in a single backend call. Each position then looks for
		// its own row by position id. A position without a matching row, such as one not yet
		// saved, keeps its current delivered and invoiced quantities.
		List<PositionQtyView> salePositionProgresses = Backend.execute(new SalePositionProgressLoader(this));
		for (SalePosition position : positions) {
			Optional<PositionQtyView> progressOptional = salePositionProgresses.stream()
					.filter(p -> p.positionId.equals(position.id)).findFirst();
			progressOptional.ifPresent(progress -> {
				position.qtyDelivered = progress.qtyDelivered;
				position.qtyInvoiced = progress.qtyInvoiced;
			});
		}
	}

	public static Selection<Account> getAccountSelection(Person.PaymentType paymentType) {
		// Offers all liquid accounts. A cash account is preselected for checkout and a bank
		// account for invoice, in each case the first one found. Other payment types, or an empty
		// preferred list, leave nothing preselected.
		List<Account> accounts = Account.get().liquide();

		List<Account> preferredAccounts = null;
		if (paymentType == Person.PaymentType.checkout) {
			preferredAccounts = Account.get().cashAccounts();
		} else if (paymentType == Person.PaymentType.invoice) {
			preferredAccounts = Account.get().bankAccounts();
		}

		Account firstAccount = preferredAccounts != null && !preferredAccounts.isEmpty() ? preferredAccounts.get(0)
				: null;

		return new Selection<>(firstAccount, accounts);
	}

}
