/*
 * Confirms a draft purchase. It accepts any document class whose status is draft and shows the
 * purchase in a read-only form with no status element and no related documents. On save it sets
 * the status to open, stores the purchase through PurchaseEditor.PurchaseEditorTransaction on the
 * backend and returns the result of that transaction.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.DocumentStornoTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class BillCancellationCreator extends DocumentEditor<Bill, BillPosition> {

	public BillCancellationCreator() {
		super(Bill.$, BillPosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> class1, DocumentStatus status) {
		// Only a Bill whose status is anything but cancelled is accepted; a cancelled bill, or any
		// other document class, yields false.
		if (class1 == Bill.class && status != DocumentStatus.cancelled) {
			return true;
		}
		return false;
	}

	@Override
	public String getTitle() {
		String f = Resources.getString("BillCancellationCreator.title");
		// The resource text is a MessageFormat pattern, and the bill number fills its argument
		// index 0.
		return MessageFormat.format(f, getObject().number);
	}

	@Override
	protected Form<Bill> createForm() {
		// The form is built with editable false, and the four build hooks are left empty, so only
		// the remaining parts of BusinessDocumentForm are shown.
		return new BusinessDocumentForm<Bill, BillPosition>(Bill.$, false) {
			@Override
			protected void buildRelatedDocuments() {
			}
			
			@Override
			protected void buildGroupPositionOptions() {
			}
			
			@Override
			protected void buildGroupPositions() {
			}
			
			@Override
			protected void buildTotals() {
			}
		};
	}

	@Override
	protected void initializeObject(Bill document, boolean newObject) {
		super.initializeObject(document, newObject);
	}
	

	/**
	 * No messages are added here, so this editor adds no document checks of its own that could
	 * block saving.
	 */
	@Override
	protected void validateDocument(Bill document, List<ValidationMessage> validationMessages) {
	}

	/**
	 * Runs the storno of the given bill and then reads the bill again by its id, so the caller
	 * gets the stored state after the storno rather than the object it passed in.
	 */
	public static record BillCancellationTransaction(Bill bill) implements Transaction<Bill> {

		@Override
		public Bill execute() {
			new DocumentStornoTransaction(bill).execute();
			return read(Bill.class, bill.id);
		}
	}
	
	@Override
	protected Bill save(Bill bill) {
		return Backend.execute(new BillCancellationTransaction(bill));
	}
}
