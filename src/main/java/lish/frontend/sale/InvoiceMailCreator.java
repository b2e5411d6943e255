/*
 * Sends an open invoice by email from the shared send-preview form. On top of the inherited
 * checks, validation requires a well-formed email address. On save, the invoice is stored only
 * when the selected document is an Invoice whose email or note differs from the edited one; the
 * mail is sent in every case.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceMailCreator extends DocumentEditor<Invoice, InvoicePosition> {
	
    public InvoiceMailCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		if (clazz == Invoice.class && status == DocumentStatus.open) {
			return true;
		} else {
			return false;
		}		
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceMailCreator.title"), getObject().number);
	}

	@Override
	protected Form<Invoice> createForm() {
		return new SaleConfirmationCreator.SendPreviewDocumentForm<>(Invoice.$);
	}
	
	@Override
	protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		// An empty address and one EmailFormat rejects produce the same invalid message on the
		// email field.
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.email));
		}
	}

	@Override
    protected Invoice save(Invoice invoice) {
		Document<?, ?> originalDocument = (Document<?, ?>) getSelectedDocument();
		if (originalDocument instanceof Invoice) {
			Invoice originalInvoice = (Invoice) originalDocument;
			// Only email and note are compared, so this method stores the invoice only when one of
			// them changed.
			boolean modified = !StringUtils.equals(originalInvoice.email, invoice.email);
			modified |= !StringUtils.equals(originalInvoice.note, invoice.note);
			if (modified) {
				Backend.save(invoice);
			}
		}
		// The mail goes out whether or not anything was saved, and the edited invoice is returned
		// unchanged.
		MailUtil.instance.send(invoice);
		return invoice;
	}
    
}
