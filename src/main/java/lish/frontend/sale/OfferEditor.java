/*
 * Edits offers in draft status, including new ones. The new and draft flags recorded during
 * initialization decide how the position form is built, and saving goes through
 * SaveDocumentTransaction.
 */
package lish.frontend.sale;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;

public class OfferEditor extends DocumentEditor<Offer, OfferPosition> {
	/**
	 * Set in initializeObject and read by the OfferForm constructor, so they must be set before
	 * createForm builds the form.
	 */
	private boolean isNew, isDraft;
	
	public OfferEditor() {
		super(Offer.$, OfferPosition.$);
    }
	
    @Override
    protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
        // Accepts draft documents whose class is the class of Offer.$ or a subclass of it.
        if (Offer.$.getClass().isAssignableFrom(clazz) && status == DocumentStatus.draft) {
            return true;
        } else {
        	return false;
        }
	}
    
    @Override
	protected void initializeObject(Offer object, boolean isNew) {
		super.initializeObject(object, isNew);
		this.isNew = isNew;
		this.isDraft = object.status == Offer.OfferStatus.draft;
	}

	@Override
    protected Form<Offer> createForm() {
        return new OfferForm();
    }
	
	private class OfferForm extends BusinessDocumentForm<Offer, OfferPosition> {

		public OfferForm() {
			// The flag is true for a new offer or one still in draft.
			super(Offer.$, OfferEditor.this.isNew || OfferEditor.this.isDraft);
		}

		@Override
		protected Object createStatusElement() {
			// The status is shown but cannot be changed in this form.
			return Form.readonly($.getDocumentStatus());
		}
		
	}

	@Override
    protected Offer save(Offer offer) {
        return Backend.execute(new SaveDocumentTransaction<>(offer));
    }

}
