package lish.frontend.purchase;

import java.text.MessageFormat;

import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.util.resources.Resources;

public class PurchaseConfirmationCreator extends DocumentEditor<Purchase, PurchasePosition> {

	public PurchaseConfirmationCreator() {
		super(Purchase.$, PurchasePosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> class1, DocumentStatus documentStatus) {
		// Only draft documents are accepted; the class argument is not checked.
		if (documentStatus == DocumentStatus.draft) {
			return true;
		}
		return false;
	}

	@Override
	public String getTitle() {
		String f = Resources.getString("PurchaseConfirmationCreator.title");
		return MessageFormat.format(f, getObject().number);
	}

	@Override
	protected Form<Purchase> createForm() {
		return new BusinessDocumentForm<Purchase, PurchasePosition>(Purchase.$, false) {
			@Override
			protected Object createStatusElement() {
				// An empty string stands in for the status element, so no status is shown.
				return "";
			}
			
			@Override
			protected void buildRelatedDocuments() {
				// none
			}
		};
	}
	
	@Override
	protected Purchase save(Purchase purchase) {
		// The status is set before the transaction runs, so the stored purchase is already open.
		purchase.status = PurchaseStatus.open;
		purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		return purchase;
	}
}
