package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * Table of invoices with the paid value and the due date.
 */
public class InvoiceTablePage extends DocumentTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Same additional columns as the bill table.
		return List.of(DocumentView.$.currency, DocumentView.$.value, DocumentView.$.valuePaid, DocumentView.$.dueDate);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// Rechnungen werden aus Aufträgen oder Lieferungen erstellt (SaleInvoiceCreator), Invoice
		// hat keinen eigenen Editor für neue Rechnungen.
		actions.addSeparator();
	}

}
