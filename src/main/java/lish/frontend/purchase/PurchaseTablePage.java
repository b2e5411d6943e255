package lish.frontend.purchase;

import lish.frontend.document.DocumentTablePage;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

/**
 * Table of purchases. New purchases are created with the PurchaseEditor of Purchase.
 */
public class PurchaseTablePage extends DocumentTablePage<Purchase, PurchasePosition> {

	public PurchaseTablePage() {
		super(Purchase.$);
	}

}
