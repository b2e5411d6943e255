/*
 * Editor for picking a delivery in open or processing status, built on ProcessDeliveryEditor's
 * form. On save, MultiPickingTransaction runs several steps in order. It can first split off a
 * part delivery, then begin picking if the delivery is still open, then run one PickingTransaction
 * per non-bundle position, and end picking unless the closing action is stayOpen. The source stock
 * and the picking stock can only be changed while the delivery is open. The picking stock must
 * always be set.
 */
package lish.frontend.stock;

import static org.minimalj.frontend.form.Form.notEmpty;
import static org.minimalj.frontend.form.Form.readonly;
import static org.minimalj.model.validation.Validation.validateNotEmpty;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.backend.stock.EndPickingTransaction;
import lish.backend.stock.PickingTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.ClosingAction;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class PickingEditor extends ProcessDeliveryEditor {

	/**
	 * Runs the picking steps for a whole delivery and returns it reread from the repository.
	 */
	@Comment("Mehrere Positionen können gleichzeitig gerüstet werden. Auch kann das Delivery noch in 'open' Status sein, dann wird automatisch eine BeginPickingTransaction aufgerufen")
	public static class MultiPickingTransaction implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;
		private Delivery delivery;
		private final ClosingAction closingAction;

		public MultiPickingTransaction(Delivery delivery) {
			this.delivery = delivery;
			// The closing action is taken from the delivery given here, so it still decides the
			// later steps after the delivery is replaced by the split result.
			this.closingAction = delivery.closingAction;
		}

		@Override
		public Delivery execute() {
			// The part is split off first, so the rest of an open delivery stays open and the
			// split saves the delivery as it was read.
			if (closingAction == ClosingAction.closeAsPart) {
				delivery = new PartDeliveryEditor.ProcessPartDeliveryTransaction(delivery, false, false).execute();
			}

			// Only an open delivery starts picking, into the picking stock from the form; one
			// already in processing goes straight to the position picks.
			if (delivery.status == DeliveryStatus.open) {
				BeginPickingTransaction beginPickingTransaction = new BeginPickingTransaction();
				beginPickingTransaction.delivery = delivery;
				beginPickingTransaction.pickingStock = delivery.pickingStock;
				beginPickingTransaction.execute();
			}

			// Bundle positions are skipped; each other position is picked with its own quantity,
			// stock and stock item.
			for (DeliveryPosition deliveryPosition : delivery.positions) {
				if (deliveryPosition.isBundle) {
					continue;
				}
				PickingTransaction pickingTransaction = new PickingTransaction();
				pickingTransaction.deliveryPosition = deliveryPosition;
				pickingTransaction.pickArticle = deliveryPosition.salePosition.article;
				pickingTransaction.pickQty = deliveryPosition.qty;
				pickingTransaction.fromStock = deliveryPosition.stock;
				pickingTransaction.stockItem = deliveryPosition.stockItem;
				pickingTransaction.execute();
			}
			// stayOpen ends nothing; closeAsPart ends picking with closeDelivery false; close ends
			// it with closeDelivery true.
			if (closingAction != ClosingAction.stayOpen) {
				EndPickingTransaction endPickingTransaction = new EndPickingTransaction();
				endPickingTransaction.delivery = delivery;
				endPickingTransaction.closeDelivery = closingAction == ClosingAction.close;
				endPickingTransaction.execute();
			}
			// Rereads the delivery so the result holds the changes of all sub-transactions.
			return repository().read(Delivery.class, delivery.id);
		}
	}

	@Override
	protected List<Action> createAdditionalActions() {
		return List.of(); 
	}

	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		if (status == DocumentStatus.open || status == DocumentStatus.processing) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getTitle() {
		// The title shows the delivery number from the current object.
		return MessageFormat.format(Resources.getString("PickingEditor.title"), getObject().number);
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		// The delivery's stock transactions are looked up after the base class has built the
		// object.
		delivery.findStockTrxs();
		return delivery;
	}

	@Override
	protected Object createStockFormElement() {
		// The source stock stays editable only while the delivery is open; later it is read-only.
		if (getObject().status == DeliveryStatus.open) {
			return super.createStockFormElement();
		} else {
			return readonly(Delivery.$.fromStock);
		}
	}

	@Override
	protected Object createPickingStockFormElement() {
		if (getObject().status == DeliveryStatus.open) {
			// While open, the picking stock is a required choice among active picking stocks;
			// later it is shown as text only.
			return notEmpty(new ComboBoxFormElement<>(Delivery.$.pickingStock, StockRef.getActives(StockType.picking)));
		} else {
			return new TextFormElement(Delivery.$.pickingStock);
		}
	}

	@Override
	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		// Two empty cells place the closing action in the third column.
		form.line("", "", createClosingActionFormElement());
	}

	@Override
	protected String getSelectedQtyFormElementCaption() {
		return "Rüsten";
	}

	@Override
	protected int columnCountDelta() {
		// One extra column per position line for the picked quantity added in
		// populatePositionLineWithQty.
		return 1;
	}

	@Override
	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// Adds the quantity and the picked quantity, one column each; hasParts switches the
		// replacement argument to an empty string.
		ReplacingTextFormElement pickedQtyFormElement = new ReplacingTextFormElement(DeliveryPosition.$.pickedQty, hasParts ? "" : null, "Gerüstet");
		list.add(createQtyFormElement(hasParts), 1).add(pickedQtyFormElement, 1);
	}
	
	@Override
	protected Object createClosingActionFormElement() {
		return Delivery.$.closingAction;
	}

	@Override
	public int getWidth() {
		return 1200;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		
		// Adds a required picking stock to the base checks.
		validateNotEmpty(delivery, validationMessages, Delivery.$.pickingStock);
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// Post-processing happens before the transaction; the editor then gets back the reread
		// delivery.
		delivery = delivery.postProcess();
		return Backend.execute(new MultiPickingTransaction(delivery));
	}
}
