package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.frontend.finance.BillCreator;
import lish.model.document.DocumentView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * Table of supplier bills with the paid value and the due date.
 */
public class BillTablePage extends DocumentTablePage<Bill, BillPosition> {

	public BillTablePage() {
		super(Bill.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Same additional columns as the invoice table.
		return List.of(DocumentView.$.currency, DocumentView.$.value, DocumentView.$.valuePaid, DocumentView.$.dueDate);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// Bill hat keinen Editor (createEditor gibt null), neue Rechnungen erfasst der BillCreator:
		// nur mit Totalen oder mit Positionen.
		actions.add(new BillCreator(BillCreator.BillCreatorType.niu));
		// Captures a bill with positions.
		actions.add(new BillCreator(BillCreator.BillCreatorType.niuWithPositions));
		actions.addSeparator();
	}

}
