/*
 * Closes a purchase intake. It accepts open or avi intakes, clones the intake, and binds stock
 * items through the delivery helpers, splitting serial-number positions and clearing repeated ids.
 * It then saves the intake as closed. After the save, each stockable position is booked into the
 * intake's target stock and the linked purchase is marked closed.
 */
package lish.backend.stock;

import java.util.Collection;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.document.BusinessPosition;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;

import org.minimalj.util.CloneHelper;

public class ProcessIntakeTransaction extends SaveDocumentTransaction<Intake, IntakePosition> {
	private static final long serialVersionUID = 1L;

	public ProcessIntakeTransaction(Intake intake) {
		super(CloneHelper.clone(intake));
	}
	
	@Override
	protected Collection<Intake.IntakeStatus> getPreconditionStatus() {
		return List.of(Intake.IntakeStatus.open, Intake.IntakeStatus.avi);
	}
	
	@Override
	protected Collection<Intake.IntakeStatus> getPostconditionStatus() {
		return List.of(Intake.IntakeStatus.closed);
	}
	
	@Override
	protected void preProcess(Intake intake) {
		intake.positions = ProcessDeliveryTransaction.preProcessStockItem(repository(), intake.positions);
		ProcessDeliveryTransaction.clearRepeatedIds(intake.positions);
		super.preProcess(intake);
		intake.status = Intake.IntakeStatus.closed;
	}
	
	protected void createStockTrxs() {
		for (IntakePosition intakePosition : dbo.positions) {
			BusinessPosition.PositionArticle article = intakePosition.getArticle();
			if (article == null || !article.articleBase.stockable()) {
				continue;
			}

			// Every stockable position goes to the same stock, the intake's toStock; unlike
			// deliveries, bundle positions are not skipped.
			intakePosition.createStockTrxTransaction(dbo.toStock).execute();
		}
	}
	
	@Override
	protected Intake postProcess(Intake intake, Object id) {
		createStockTrxs();

		// The purchase is closed only after all stock transactions have executed; the intake
		// returned is the argument itself and is not read back.
		intake.purchase.status = Purchase.PurchaseStatus.closed;
		repository().update(intake.purchase);
		
		return intake;
	}

}
