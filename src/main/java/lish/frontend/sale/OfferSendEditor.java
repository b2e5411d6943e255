/*
 * Emails an offer in draft or open status using the shared send-preview form. On top of the
 * inherited checks, a valid email address is required. On save the offer is mailed first, then set
 * to open and stored through SaveDocumentTransaction, whose result becomes the editor's result.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OfferSendEditor extends DocumentEditor<Offer, OfferPosition> {
	
    public OfferSendEditor() {
		super(Offer.$, OfferPosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Any document class passes as long as its status is draft or open; unlike the invoice
		// editors, the class is not checked here.
		if (status == DocumentStatus.draft || status == DocumentStatus.open) {
			return true;
		} else {
			return false;
		}		
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("OfferSendEditor.title"), getObject().number);
	}

	@Override
	protected Form<Offer> createForm() {
		return new SaleConfirmationCreator.SendPreviewDocumentForm<>(Offer.$);
	}
	
	@Override
	protected void validateDocument(Offer object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Offer.$.email));
		}
	}

	@Override
    protected Offer save(Offer offer) {
		MailUtil.instance.send(offer);
		// Set after sending, so a draft offer leaves draft status once mailed; an offer that is
		// already open stays open.
		offer.status = Offer.OfferStatus.open;
		return Backend.execute(new SaveDocumentTransaction<>(offer));
	}
    
}
