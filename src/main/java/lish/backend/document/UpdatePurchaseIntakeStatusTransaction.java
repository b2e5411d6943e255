/*
 * Recomputes a purchase's done quantities and status from its intakes before saving it through the
 * document save flow. Each position's done quantity becomes the sum over closed intakes. One SQL
 * query then returns ordered minus taken-in quantity for each position, and the status is set from
 * these values.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.repository.query.By;

public class UpdatePurchaseIntakeStatusTransaction extends SaveDocumentTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;

	public UpdatePurchaseIntakeStatusTransaction(Purchase purchase) {
		super(purchase);
	}

	@Override
	protected void preProcess(Purchase purchase) {
		// The quantity taken in by closed intakes is stored as done; ArticleLoader subtracts it from
		// the open quantity of the purchase.
		for (PurchasePosition position : purchase.positions) {
			position.qtyDone = find(IntakePosition.class, By.field(IntakePosition.$.purchasePosition, position)).stream().filter(p -> p.intake.status == Intake.IntakeStatus.closed).map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		// Only positions with at least one closed intake produce a row; the closed status is
		// written into the SQL instead of being passed as a parameter.
		String query = "SELECT sp." + $(PurchasePosition.$.qty) + " - SUM(dp." + $(IntakePosition.$.qty) + ")" + " FROM " + $(PurchasePosition.class) + " sp, " + $(IntakePosition.class) + " dp,  "
				+ $(Intake.class) + " d " + " WHERE d." + $(Intake.$.status) + " = " + $(Intake.IntakeStatus.closed) + " AND dp." + $(IntakePosition.$.intake) + " = d.id " + " AND dp." + $(IntakePosition.$.purchasePosition) + " = sp.id" + " AND sp." + $(PurchasePosition.$.purchase) + " = ?"
				+ " GROUP BY sp.id";
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, purchase.id);
		
		// With no closed intake at all, the purchase stays open.
		if (remainingQtys.isEmpty()) {
			purchase.status = Purchase.PurchaseStatus.open;
			return;
		}
		
		// When every position has a closed intake, any positive remainder makes the purchase
		// partly done. For example, rows 0 and 2 give partly, while rows 0 and -1 give closed.
		if (remainingQtys.size() >= purchase.positions.size()) {
			purchase.status = Purchase.PurchaseStatus.closed;
			for (BigDecimal qty : remainingQtys) {
				if (qty.signum() > 0) {
					purchase.status = Purchase.PurchaseStatus.partly;
				}
			}
		} else {
			// Some positions have no closed intake yet, so the purchase is partly done.
			purchase.status = Purchase.PurchaseStatus.partly;
		}
	}

}
