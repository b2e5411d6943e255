/*
 * Saves a document through SaveDboTransaction and adds document rules around the save. preProcess
 * recomputes derived values: the total including VAT for business documents, each invoice
 * position's value and a reminder's value. It then gives new documents a free number, and for a
 * bill its purchases as well. check and postProcess compare the status before and after saving
 * against allowed sets that subclasses supply through two hooks; null means no check. checkQuery
 * selects id, last update, last change user and status of the stored row.
 */
package lish.backend.document;

import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;

import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;

public class SaveDocumentTransaction<DOCUMENT extends Document<DOCUMENT, P>, P extends DocumentPosition<P, DOCUMENT>> extends SaveDboTransaction<DOCUMENT> {
	private static final long serialVersionUID = 1L;

	public SaveDocumentTransaction(DOCUMENT document) {
		super(document);
	}

	/**
	 * Returning null makes check() skip the status test; subclasses return the states allowed
	 * before saving.
	 */
	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}

	@Override
	protected void preProcess(DOCUMENT document) {
		if (document instanceof BusinessDocument<?, ?>) {
			BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) document;
			businessDocument.value = businessDocument.calcValues().valueInclVat();
		}
		if (document instanceof Invoice) {
			Invoice invoice = (Invoice) document;
			invoice.positions.forEach(p -> {
				p.value = p.calculateValue();
			});
		}
		if (document instanceof Reminder reminder) {
			reminder.value = reminder.calcValue();
		}
		// The number is assigned after the values are computed.
		setNumber(document);

		if (document instanceof Bill) {
			Bill bill = (Bill) document;
			bill.purchases.forEach(billPurchase -> {
				// Each purchase of a bill is numbered with the same rules; purchases that already
				// have an id keep their number.
				setNumber(billPurchase.purchase);
			});
		}
	}

	protected final void setNumber(Document<?, ?> document) {
		// Only new documents, with a null id, get a number; saved documents keep theirs.
		if (document.id == null) {
			// A new number is drawn when the number is missing, equals the placeholder UNSET, or
			// is already used by another document of the same class.
			if (document.number == null || document.number.equals("UNSET") || !numberAvailable(document)) {
				// The loop keeps drawing numbers until one is free, for example when the next
				// number was already entered by hand.
				while (true) {
					document.number = new NextNumberTransaction(Numbering.NumberType.valueOf(document.getClass())).execute();
					if (numberAvailable(document)) break;
				}
			}
		}
	}

	private boolean numberAvailable(Document<?, ?> document) {
		// This counts documents of the same class with this number; zero means the number is free.
		if (count((Class<? extends Document<?, ?>>) document.getClass(), By.field(((Document<?, ?>) document.getKeys()).number, document.number)) == 0) {
			return true;
		}
		return false;
	}

	@Override
	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + ", " + $(dbo$.getStatusKey()) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}

	@Override
	protected void check(DOCUMENT dbo) {
		if (getPreconditionStatus() != null) {
			// The status is read from the given document through the status key of dbo$.
			Object status = Keys.getProperty(dbo$.getStatusKey()).getValue(dbo);
			if (!getPreconditionStatus().contains(status)) {
				// The exception aborts the transaction.
				throw new RuntimeException("Unerlaubter Status " + status + " auf " + dbo.getClass().getSimpleName() + " mit id " + IdUtils.getId(dbo));
			}
		}
	}

	/**
	 * The saved document must have one of the postcondition states, otherwise the transaction is
	 * aborted.
	 */
	@Override
	protected DOCUMENT postProcess(DOCUMENT document, Object id) {
		if (getPostconditionStatus() != null) {
			Object status = Keys.getProperty(dbo$.getStatusKey()).getValue(document);
			if (!getPostconditionStatus().contains(status)) {
				throw new RuntimeException("Unerlaubter Status " + status + " nach dem Speichern von " + document.getClass().getSimpleName() + " mit id " + id);
			}
		}
		return super.postProcess(document, id);
	}

}
