/*
 * Models a delivery belonging to a sale, with its own DeliveryStatus mapped to the shared
 * DocumentStatus and its customer and fallback address taken from the sale. deliveryFromSale
 * builds a new delivery from a sale's positions. The picking flow then works in steps:
 * findStockTrxs fills picked, remaining and selected quantities from the picking stock
 * transactions. postProcess groups bundles and their parts and builds a new delivery holding only
 * positions with a non-zero selected quantity. validate checks that all parts of one bundle are
 * selected in the same proportion. Many transient fields carry choices made in the editors for
 * closing, deleting or reversing a delivery.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.stock.RelatedStockTrxLoader;
import lish.frontend.document.Calculation;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.sale.SaleInvoiceCreator;
import lish.frontend.stock.DeliveryDeleteEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.admin.User;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class Delivery extends Document<Delivery, DeliveryPosition> implements Document.DocumentWithTexts, Rendering, Validation {
	
	public enum DeliveryStatus {
		draft,	
		open, 			
		processing,			// Picking läuft
		closed,		
		cancelled,
	}
	
	public enum DeliveryDeleteAction {
		addToOtherDelivery, 
		reduceSale, 
	}
	
	public enum DeliveryStornoAction {
		redoDelivery, 
		closeSale, 
		reduceSale, 
		cancelSale,
	}
	
	public enum ClosingAction {
		stayOpen,
		close, 
		closeAsPart
	}

	public static final Delivery $ = Keys.of(Delivery.class);
	
	@NotEmpty
	public Sale sale;

	@NotEmpty
	@Comment("Status 'tbd' darf keine Positionen besitzen")
	public DeliveryStatus status = DeliveryStatus.open;
	
	public DeliveryCondition deliveryCondition;
	
	@Comment("Dieser user bearbeitet das Picking (hat Status auf picking gesetzt)")
	public User user;
	
	@Comment("Vorschlag woher die Artikel geholt werden sollen")
	public Stock.StockRef fromStock;

	@Comment("Nur gesetzt falls Status 'progress'")
	public Stock.StockRef pickingStock;
	
	@Comment("Lieferzeit, nur verwendet falls in Settings so konfiguriert")
	@Size(5)
	public LocalTime time;
	
	public final DocumentTexts documentTexts = new DocumentTexts();
	
	public transient Selection<Delivery> deliverySelection;

	@Enabled("!stayOpen")
	@Visible("createInvoiceVisible")
	public transient Boolean createInvoice;
	
	public transient ClosingAction closingAction;
	
	public transient DeliveryDeleteAction deleteAction;

	public transient DeliveryStornoAction stornoAction;
	
	@Enabled("deleteActionAddToOtherDelivery")
	public transient Selection<Delivery> otherDeliverySelection;
	
	public transient List<Delivery> otherOpenDeliveries;
	
	public transient boolean hasOtherOpenDeliveries;
	
	@Override
	public Delivery getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}
	
	@Override
	public DocumentStatus getDocumentStatus() {
		// On the $ key object this returns the key for the derived documentStatus property instead
		// of a value.
		if (Keys.isKeyObject(this)) return (DocumentStatus) Keys.methodOf(this, "documentStatus");

		return DocumentStatus.MAP_DELIVERY_STATUS.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		this.status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_DELIVERY_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// The customer is always read through the sale, so the sale must be set before this is
		// called.
		return sale.customer;
	}
	
	@Override
	public void setPerson(PersonView person) {
		// the customer is taken from the sale
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	@Override
	public String getAddressDisplay() {
		// On the $ key object this returns a method key tied to the address property.
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "addressDisplay", address);
		// The delivery's own address wins; otherwise the sale's address is used; with neither, the
		// result is null.
		if (this.address != null) {
			return this.address;
		} else if (this.sale != null) {
			return sale.address;
		}
		return null;
	}
	
	@Override
	public DocumentTexts getDocumentTexts() {
		return documentTexts;
	}
	
	public boolean fromStockVisible() {
		// The stock choice is hidden only when a sale is known and has no stockable articles;
		// without a sale it stays visible.
		if (sale != null && !sale.hasStockables) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean stayOpen() {
		if (closingAction == ClosingAction.stayOpen) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean createInvoiceVisible() {
		// Offered only while some quantity is still uninvoiced and the sale is paid by invoice;
		// sale must not be null here.
		if (!isInvoiced() && sale.paymentType == Person.PaymentType.invoice) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean deleteActionAddToOtherDelivery() {
		if (deleteAction == DeliveryDeleteAction.addToOtherDelivery) {
			return true;
		} else {
			return false;
		}
	}
	
	public void from(Delivery delivery) {
		// The sale is assigned before the shared fields are copied by the superclass.
		this.sale = delivery.sale;
		super.from(delivery);
	}
	
	public void from(Sale sale) {
		this.sale = sale;
		super.from(sale);
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new DocumentPdfAction(null));
		actions.add(new ProcessDeliveryEditor());
		// Picking is offered only when stocks exist.
		if (Stock.stocksAvailable()) {
			actions.add(new PickingEditor());
		}
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
        // The invoice action is disabled once every position is fully invoiced, and returns are
        // enabled only for closed deliveries.
        actions.add(new SaleInvoiceCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled && !Delivery.this.isInvoiced());
			}
        });
        actions.add(new ReturnCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled && Delivery.this.status == DeliveryStatus.closed);
			}
        });
		actions.add(new DeliveryStornoCreator());
		actions.add(new DeliveryDeleteEditor());
	}
	
	@Override
	public DeliveryEditor createEditor() {
		return new DeliveryEditor();
	}
	
	@Override
	public DeliveryPage createPage(List<DocumentView> allDocuments) {
		return new DeliveryPage(this, allDocuments);
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		List<DocumentView> related = Backend.execute(new DocumentLoader(Invoice.class, this));
		relatedDocuments.addAll(related);
		
		List<DocumentView> sales = Backend.execute(new DocumentLoader(Sale.class, this));
		relatedDocuments.addAll(sales);

		// Stock transactions of this delivery are added after the invoices and sales.
		relatedDocuments.addAll(Backend.execute(new RelatedStockTrxLoader(this)));
		
		// Other deliveries are looked up only when exactly one sale is related.
		if (sales.size() == 1) {
			// A bare Sale holding just the id is enough for the loader's query.
			var sale = new Sale();
			sale.id = sales.get(0).id;
			var deliveries = Backend.execute(new DocumentLoader(Delivery.class, sale));
			deliveries.stream()
				.filter(i -> !this.id.equals(i.id))
				.forEach(relatedDocuments::add);
		}
	}

	public static Delivery deliveryFromSale(Sale sale) {
		// This changes the passed sale by adding the positions of bundle parts before they are
		// copied.
		sale.addBundlePartPositions();
		
		var delivery = new Delivery();
		delivery.init();
		delivery.from(sale);
		// The new delivery starts with the same generic status as the sale.
		delivery.setDocumentStatus(sale.getDocumentStatus());
		delivery.date = sale.date;
		delivery.email = sale.email;
		
		for (var salePosition : sale.positions) {
			// One sale position may yield several delivery positions.
			delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
		}
		
		Delivery deliveryFinal = delivery;
		// Each position needs a back reference to its delivery.
		delivery.positions.forEach(p -> p.delivery = deliveryFinal );
		
		return delivery;
	}
		
	public boolean isInvoiced() {
		// True when no sale position has qtyInvoiced below qty, and also when there are no
		// positions. Sold 5 and invoiced 3 counts as not invoiced.
		return positions.stream().noneMatch(p -> p.salePosition.qtyInvoiced.compareTo(p.salePosition.qty) < 0);
	}
	
	public void findStockTrxs() {
		// Berechnung der bereits geholten Objekte
		positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (var deliveryPosition : positions) {
			// This runs one query per position, matching picking transactions by the position id.
			List<StockTrx> pickStockTrx = Backend.find(StockTrx.class, By.field(StockTrx.$.documentPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (var stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		
		// Anzahl übrig zu verpacken
		positions.forEach(p -> p.remainingQty = p.qty != null ? p.qty.subtract(p.pickedQty) : BigDecimal.ZERO);
		
		// Separated view of bundle
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.pickedQty = null);
		
		// The proposal is to pick everything that is still remaining.
		positions.forEach(p -> p.selectedQty = p.remainingQty);
	}
	
	public Delivery postProcess() {
		// Bundle flags and part links must be set before the two steps below.
		updateBundleAndParts();
		// A bundle itself carries no quantity; it is derived from its parts.
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.qty = BigDecimal.ZERO);
		// Part selected 4 of sale qty 2 gives the bundle 2; every part writes to the same bundle,
		// so the last part in the list decides the value.
		positions.stream().filter(p -> p.bundlePosition != null).forEach(p -> p.bundlePosition.selectedQty = Calculation.divide(p.selectedQty, p.salePosition.qty));
		
		var delivery = CloneHelper.clone(this);
		// Only a new delivery takes over the id of a delivery selected in the editor.
		if (delivery.id == null && delivery.deliverySelection != null) {
			// if a delivery is selected to be overwritten editor has set it inside deliverySelection
			delivery.id = delivery.deliverySelection.selectedValue.id;
		}
		// The position list is rebuilt from this delivery's positions below.
		delivery.positions.clear();
		
		for (var p : positions) {
			// Positions with no selected quantity or zero are left out.
			if (p.selectedQty != null && p.selectedQty.signum() != 0) {
				var n = CloneHelper.clone(p);
				n.delivery = delivery;
				// The selected quantity becomes the quantity of the new delivery's position.
				n.qty = p.selectedQty;
				// The chosen stock and stock item are copied only when the editor made a
				// selection.
				if (p.stockQtySelection != null && p.stockQtySelection.selectedValue != null) {
					n.stock = p.stockQtySelection.selectedValue.stock;
					n.stockItem = p.stockQtySelection.selectedValue.stockItem;
				}
				delivery.positions.add(n);
			}
		}
		
		return delivery;
	}

	public void updateBundleAndParts() {
		// A position counts as a bundle when it is not a part and the next one is. The last
		// position's flag is left unchanged. For A, P1, P2, B, only A becomes a bundle.
		for (int i=0; i<positions.size()-1; i++) {
			var p1 = positions.get(i);
			p1.isBundle = p1.salePosition.type != BusinessPosition.PositionType.articlePart && positions.get(i+1).salePosition.type == BusinessPosition.PositionType.articlePart;
		}

		DeliveryPosition bundle = null;
		// Each part points to the nearest earlier non-part position; parts before any such
		// position get null.
		for (int i=0; i<positions.size(); i++) {
			var p1 = positions.get(i);
			if (p1.salePosition.type == BusinessPosition.PositionType.articlePart) {
				p1.bundlePosition = bundle;
			} else {
				bundle = p1;	
			}
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();

		// Counts every position, so the message points at the row index used by the editor.
		int index = 0;
		for (var p : positions) {
			if (p.bundlePosition != null && p.selectedQty != null) {
				// A part with qty 2 and selected 1 gives 0.5; a sibling with qty 4 and selected 3
				// gives 0.75, so a message is produced.
				BigDecimal pcs1 = p.selectedQty.divide(p.qty, 8, RoundingMode.DOWN);
				for (var p2 : positions) {
					// Siblings are parts whose bundle has the same id.
					if (p != p2 && p2.bundlePosition != null && p2.selectedQty != null && EqualsHelper.equalsById(p2.bundlePosition, p.bundlePosition)) {
						BigDecimal pcs2 = p2.selectedQty.divide(p2.qty, 8, RoundingMode.DOWN);
						if (pcs1.compareTo(pcs2) != 0) {
							var indexProperty = new Validator.IndexProperty(index);
							validationMessages.add(new ValidationMessage(
									new ChainedProperty(Keys.getProperty($.positions), new ChainedProperty(indexProperty, Keys.getProperty(DeliveryPosition.$.selectedQty))), 
									"Anteil ist nicht bei allen Bestandteilen gleich"));
							// One message per position is enough; because both parts compare
							// against each other, both get marked.
							break;
						}
					}
				}
			}
			
			index++;
		}
		
		return validationMessages; 
	}

	@Override
	public CharSequence render() {
		// Shows the number with the localized status, looked up under a key built from the
		// DocumentStatus class name and the delivery status name.
		return number + " (" + Resources.getString(DocumentStatus.class.getSimpleName() + "." + status.name()) + ")";
	}
}
