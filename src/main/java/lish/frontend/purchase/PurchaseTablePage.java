/*
 * Lists purchases and appends an OrdpExport action after the table actions inherited from the
 * document table.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.opentrans.OrdpExport;
import lish.frontend.document.DocumentTablePage;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.Action;

/**
 * Table of purchases. New purchases are created with the PurchaseEditor of Purchase.
 */
public class PurchaseTablePage extends DocumentTablePage<Purchase, PurchasePosition> {

	public PurchaseTablePage() {
		super(Purchase.$);
	}

	@Override
	public List<Action> getTableActions() {
		// A new list is built so the inherited actions stay first and the export action is added
		// at the end.
		List<Action> actions = new ArrayList<>(super.getTableActions());
		actions.add(new OrdpExport());
		return actions;
	}
}
