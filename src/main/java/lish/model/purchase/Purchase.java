/*
 * Models a purchase order from a supplier as a business document whose positions are
 * PurchasePosition objects. Its own PurchaseStatus is translated to and from the shared
 * DocumentStatus, and the supplier field serves as the document's person. The list and detail
 * views get confirmation, bill, cancel or delete actions depending on the status. Cancelling runs
 * as a backend transaction that rereads the purchase and cancels its open goods intakes before the
 * purchase itself. Related intakes and bills are loaded for display next to it.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.PurchaseConfirmationCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;

public final class Purchase extends BusinessDocument<Purchase, PurchasePosition> {

	public enum PurchaseType {
		delivery, 	// der Standardfall: Erst Lieferant, dann Lager, dann Rechnung
		direct,		// billAndGet: Erst Quittung / Rechnung, dann Lieferant -> Lager
	}
	
	public enum PurchaseStatus {
		draft,			// Wenn Bestellung noch geändert wird. Hat noch keine Nummer. (Wird nur angezeigt wenn ShowDraft true ist)
		open, 			// Ware wurde bestellt
		rejected,		// Aus irgendeinem Grund wurde die Bestellung storniert
		partly,			// Wareneingang zu einem Teil gebucht
		closed,			// Wareneingang und Rechnungseingang gebucht
		cancelled,
	}
	
	public static final Purchase $ = Keys.of(Purchase.class);

	@NotEmpty
	public PurchaseStatus status;

	@Override
	public Purchase getKeys() {
		return $;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// Called on the $ key object, this returns the key for the derived documentStatus property
		// instead of computing a value, so the status can be referenced like a field.
		if (Keys.isKeyObject(this)) {
			return (DocumentStatus) Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(status);
		}
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// MAP_PURCHASE_STATUS translates the generic status into the matching PurchaseStatus
		// stored in the field.
		this.status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_PURCHASE_STATUS);
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		// Limits the person selection to suppliers.
		return Person.SUPPLIER;
	}
	
	public PersonView supplier;
	
	@Override
	public PersonView getPerson() {
		return supplier;
	}
	
	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}
	

	@Comment("Könnte sein dass das nicht mehr gebraucht wird, weil es einfach nur eine Art von Einkauf gibt")
	@Deprecated
	public PurchaseType purchaseType = PurchaseType.delivery;

	public Stock.StockRef toStock;
	
	public Boolean closed; 
	public LocalDate dateClosedAccounting;

	@Size(255)
	public String purchaseReference;
	
	public LocalDate dateSentSupplier;
	public LocalDate dateProposedDelivery;
	
	@Visible("isClosed")
	public transient Stock stock;
	
	public transient List<Intake> intakes;
	
	public boolean isClosed() {
		return status == PurchaseStatus.closed;
	}
	
	@Override
	public void init() {
		super.init();
		// A new purchase starts with a total of zero rather than null.
		this.value = BigDecimal.ZERO;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		
        actions.add(new PurchaseConfirmationCreator());
        actions.add(new BillCreator(BillCreator.BillCreatorType.basedOnPurchase));
	}

    @Override
    public void getDetailActions(ActionGroup actions) {
        super.getDetailActions(actions);

        // Every status other than draft and cancelled gets the cancel action, whose accept method
        // further restricts it to DocumentStatus.open; a draft gets the delete action instead.
        if (status != PurchaseStatus.draft && status != PurchaseStatus.cancelled) {
            actions.add(new PurchaseCancelAction());
        } else if (status == PurchaseStatus.draft) {
            actions.add(new Document.DocumentDeleteAction());
        }
    }

    public static class PurchaseCancelAction extends DocumentPage.DocumentAction<Purchase>  {
        @Override
        public void run() {
        	// The cancellation runs in the backend, and its returned purchase is handed to the
        	// finished listener so the page can refresh.
        	var backendReturn = Backend.execute(new PurchaseCancelTransaction(getSelectedObject()));
            getFinishedListener().accept(backendReturn);
        }
        
        @Override
        public boolean accept(DocumentStatus status) {
            if (status == DocumentStatus.open) {
            	return true;
            }
            return false;
        };
        
        public record PurchaseCancelTransaction(Purchase purchase) implements Transaction<Purchase> {
			@Override
			public Purchase execute() {
				// Only the id of the passed purchase is used; the checks below run against the
				// stored state.
				var realPurchase = repository().read(Purchase.class, purchase.id);
				
	        	// already cancelled
	            if (realPurchase.status == PurchaseStatus.cancelled) {
	            	return realPurchase;
	            }
				
				// Draft, rejected, partly and closed purchases throw here, before anything has
				// been written.
				if (realPurchase.status != PurchaseStatus.open) {
	            	throw new IllegalStateException("Einkauf muss Status 'offen' haben, nicht: " + realPurchase.status);
	            }
				
				// mark goods intakes as cancelled
				List<Intake> openIntakes = repository().find(Intake.class, By.field(Intake.$.purchase, realPurchase).and(By.field(Intake.$.status, Intake.IntakeStatus.open)));
				for (var intake: openIntakes) {
					intake.status = Intake.IntakeStatus.cancelled;
					repository().update(intake);
				}
				
				realPurchase.status = PurchaseStatus.cancelled;
				repository().update(realPurchase);
				
				// Reread so the caller receives the purchase exactly as stored after both updates.
				return repository().read(Purchase.class, purchase.id);
			}
        }
    }
	
	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return new PurchaseEditor();
	}
	
	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Intakes are added first, then bills, so the related list keeps that order.
		List<DocumentView> related = Backend.execute(new DocumentLoader(Intake.class, this));
		relatedDocuments.addAll(related);
		related = Backend.execute(new DocumentLoader(Bill.class, this));
		relatedDocuments.addAll(related);
	}
	
}
