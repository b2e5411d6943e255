/*
 * Shows an existing draft or open sale as a mostly read-only preview, optionally emails it, and
 * then stores it as open. The nested form turns off position editing, links and total editing,
 * lays out person, email, address and note, and shows the subject, header and footer texts
 * read-only, with a send-mail checkbox when the document is a Sale. Validation requires a valid
 * address only when sending is chosen. Saving sends the mail first, then sets the status, loads
 * the stored deliveries and hands the sale to the same transaction that SaleEditor uses.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.FormElementList;
import lish.frontend.util.MailUtil;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SaleConfirmationCreator extends DocumentEditor<Sale, SalePosition> {

	public SaleConfirmationCreator() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Any status other than draft or open returns false, so no other sale can be opened here.
		if (status != DocumentStatus.draft && status != DocumentStatus.open) return false;
		return true;
	}
	
	@Override
	public String getTitle() {
		// The number comes from the loaded sale, so a sale must be set before the title is asked
		// for.
		return MessageFormat.format(Resources.getString("SaleConfirmationCreator.title"), getObject().number);
	}
	
	@Override
	protected Form<Sale> createForm() {
		return new SendPreviewDocumentForm<>(Sale.$);
	}
	
	public static class SendPreviewDocumentForm<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends BusinessDocumentForm<DOCUMENT, POS> {
		public SendPreviewDocumentForm(DOCUMENT keys) {
			super(keys, true);
		}
		
		@Override
		protected Object createStatusElement() {
			return "";
		}
		
		@Override
		protected void buildGroupBaseEditable() {
			FormElementList b = new FormElementList();
			b.add(new TextFormElement($.getPerson()), 4);
			b.add("", 4);
			// The department appears only for users with more than one department; otherwise an
			// empty cell keeps the following elements in the same columns.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new TextFormElement($.department));
			} else {
				b.add("");
			}
			b.add("");
			b.add(readonly($.date));
			b.add("");
			line(b.toArray());

			b = new FormElementList();
			b.add($.email, 4);
			b.add("", 8);
			line(b.toArray());

			b = new FormElementList();
			b.add(new AddressReadOnlyFormElement($.address));
			b.add("");
			b.add(new StringFormElement($.note, 5));
			line(b.toArray());
		}

		@Override
		protected void buildGroupSubject() {
			group("subject");
			Object subject = readonly($.getDocumentTexts().subject);
			Object header = readonly($.getDocumentTexts().header);
			line(subject, subject, "", "", readonly($.ourReference), readonly($.yourReference), "", "", "", "", "", "");
			line(header, "");
		}

		@Override
		protected boolean showPositionOptions() {
			return false;
		}
		
		@Override
		protected boolean isGroupPositionsEditable() {
			return false;
		}

		@Override
		protected boolean createLinks() {
			return false;
		}

		@Override
		protected boolean totalLinesEditable() {
			return false;
		}
		
		@Override
		protected void buildRelatedDocuments() {
			group("footer");
			line(readonly($.getDocumentTexts().footer), "");
			// The form is generic over any business document, but sendMail exists only on Sale, so
			// the email group is added only for sales.
			if ($ instanceof Sale) {
				Sale sale = (Sale) $;
				group("email");
				line(sale.sendMail);
			}
		}
	}
	
	@Override
	protected void validateDocument(Sale dbo, List<ValidationMessage> validationMessages) {
		super.validateDocument(dbo, validationMessages);
		
		// Boolean.TRUE.equals treats a null flag as not sending, so the email is checked only when
		// sending was ticked.
		if (Boolean.TRUE.equals(dbo.sendMail)) {
			// An empty address and a badly formed one both produce the same invalid-field message
			// on the email field.
			if (StringUtils.isEmpty(dbo.email) || !EmailFormat.isValid(dbo.email, false)) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.email));
			}
		}		
	}
	
	@Override
	protected Sale save(Sale sale) {
		if (Boolean.TRUE.equals(sale.sendMail)) {
			// The mail is sent from the sale as it stands, before its status is changed and before
			// the transaction runs.
			MailUtil.instance.send(sale);
		}
		sale.status = Sale.SaleStatus.open;
		// The stored deliveries are handed on, as SaleEditor does, so no second one is created.
		sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		// The status is now open and no longer draft, so the transaction's post-processing may
		// also create an invoice and a checkout payment.
		return Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
	}
}
