/*
 * Models a sales offer to a customer, with a status lifecycle and links to the sale it turned into
 * or the offer that replaced it. getDetailActions chooses the actions by status, and each action
 * also checks the generic DocumentStatus through accept. Confirming opens a sale editor prefilled
 * from the offer, and only when that editor reports a finished sale is the offer marked accepted,
 * linked and saved. Replacing builds a renumbered copy with cloned texts and positions, and marks
 * the original replaced once the copy comes back from its editor.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentPage;
import lish.frontend.sale.OfferEditor;
import lish.frontend.sale.OfferSendEditor;
import lish.frontend.sale.SaleEditor;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Offer extends BusinessDocument<Offer, OfferPosition> {
	
	public enum OfferStatus {
		draft, open, accepted, rejected, replaced, cancelled
	}
	
	public static final Offer $ = Keys.of(Offer.class);

	@Override
	public Offer getKeys() {
		return $;
	}
	
	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object $, this returns the key of the documentStatus property rather than a
		// value. On a real offer, it maps the offer-specific status to the shared DocumentStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(this.status);
		}
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// Translates the shared status back to an OfferStatus through MAP_OFFER_STATUS, so both
		// directions depend on that table.
		this.status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_OFFER_STATUS);
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	// attributes
	
	@Comment("Es sollte hier nur Lieferauftrag oder Serviceauftrag verwendet werden. Offerten für einen Direktverkauf oder für ein Projekt machen wenig Sinn.")
	public Sale.SaleType saleType = Sale.SaleType.delivery;
	
	public LocalDate validTo;
	
	@NotEmpty
	public OfferStatus status = OfferStatus.draft;
	
	@NotEmpty
	public PersonView customer;

	
	/**
	 * Set by OfferReplaceAction to point at the new offer that took this one's place.
	 */
	public OfferId replacedBy;
	
	@Comment("Gesetzt falls die Offerte akzeptiert wurde")
	public Sale.SaleId sale;
	
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		// The tariff is copied only for a non-null customer, so clearing the customer keeps the
		// previous tariff.
		if (this.customer != null) {
			this.tariff = this.customer.tariff;
		}
	}

	/**
	 * Lightweight reference holding only id, number and date, used for the replacedBy link.
	 */
	public static class OfferId implements View<Offer> {
		public Integer id;
		public String number;
		public LocalDate date;
		
		public OfferId() {
			
		}
		
		public OfferId(Offer offer) {
			this.id = offer.id;
			this.number = offer.number;
			this.date = offer.date;
		}
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Each link is loaded only when set. Both loaders receive this offer, and their results
		// are appended in order: sale first, then the replacing offer.
		if (this.sale != null) {
			relatedDocuments.addAll((Collection) Backend.execute(new DocumentLoader(Sale.class, this)));
		}
		if (this.replacedBy != null) {
			relatedDocuments.addAll((Collection) Backend.execute(new DocumentLoader(Offer.class, this)));
		}
	}

	@Override
	public OfferEditor createEditor() {
		return new OfferEditor();
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Draft offers get send actions. Any other non-null status gets confirm, reject and
		// replace, which further limit themselves to open documents. A null status adds nothing
		// beyond the inherited actions.
		if (this.status == OfferStatus.draft) {
			actions.add(new OfferSendEditor());
			actions.add(new OfferSentAction());
		} else if (this.status != null) {
			actions.add(new OfferConfirmAction());
			actions.add(new OfferRejectAction());
			actions.add(new OfferReplaceAction());
		}
	}

	/**
	 * Marks a draft as open without producing a document, then passes the saved offer to the
	 * finished listener.
	 */
	public static class OfferSentAction extends DocumentPage.DocumentAction<Offer> {
		@Override
		public boolean accept(DocumentStatus status) {
			if (status == DocumentStatus.draft) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			Offer offer = this.getSelectedObject();
			offer.status = OfferStatus.open;
			getFinishedListener().accept(Backend.save(offer));
		}
	}

	public static class OfferConfirmAction extends DocumentPage.DocumentAction<Offer> {
		@Override
		public boolean accept(DocumentStatus status) {
			if (status == DocumentStatus.open) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			Offer offer = this.getSelectedObject();
			// Runs only when the sale editor finishes. Status and sale link are set together
			// before the one save, so the offer never stores accepted without its sale.
			Consumer<Sale> finishedListener = sale -> {
				offer.status = OfferStatus.accepted;
				offer.sale = ViewUtils.view(sale, new Sale.SaleId());
				Offer savedOffer = Backend.save(offer);
				getFinishedListener().accept(savedOffer);
				Frontend.show(new BusinessDocumentPage<>(sale, List.of()));
			};
			SaleEditor editor = new SaleEditor();
			// Starts from a sale derived from the offer, which the user can still change before it
			// is saved.
			Sale sale = Sale.fromOffer(offer);
			editor.from(sale).run(finishedListener);
		}
	}

	public static class OfferRejectAction extends DocumentPage.DocumentAction<Offer> {
		@Override
		public boolean accept(DocumentStatus status) {
			if (status == DocumentStatus.open) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			Offer offer = this.getSelectedObject();
			offer.status = OfferStatus.rejected;
			getFinishedListener().accept(Backend.save(offer));
		}
	}
	
	public static class OfferReplaceAction extends DocumentPage.DocumentAction<Offer> {
		@Override
		public boolean accept(DocumentStatus status) {
			if (status == DocumentStatus.open) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			Offer replacedOffer = this.getSelectedObject();
			
			Offer offer = new Offer();
			offer.from(replacedOffer);
			offer.date = LocalDate.now();
			// The copy gets a fresh number from the offer number sequence instead of the number
			// taken over by from().
			offer.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.valueOf(offer.getClass())));
			CloneHelper.deepCopy(replacedOffer.documentTexts, offer.documentTexts);
			// Positions are read from the backend by their offer field rather than taken from the
			// in-memory list.
			for (OfferPosition replacedPosition : Backend.find(OfferPosition.class, By.field(OfferPosition.$.offer, replacedOffer))) {
				OfferPosition position = CloneHelper.clone(replacedPosition);
				// Clearing id keeps each copy from carrying the identity of the replaced offer's
				// stored position.
				position.id = null;
				offer.positions.add(position);
			}
			
			// The original is marked replaced and linked only after the new offer comes back from
			// its editor.
			Consumer<Offer> finishedListener = newOffer -> {
				replacedOffer.status = OfferStatus.replaced;
				replacedOffer.replacedBy = ViewUtils.view(newOffer, new OfferId());
				Offer savedReplacedOffer = Backend.save(replacedOffer);
				getFinishedListener().accept(savedReplacedOffer);
				Frontend.show(new BusinessDocumentPage<>(newOffer, List.of()));
			};
			OfferEditor editor = new OfferEditor();
			// Hands the prepared copy to the editor before it runs.
			editor.selectionChanged(offer);
			editor.run(finishedListener);
		}
	}

}
