/*
 * Deletes a delivery that is still draft or open and puts its quantities somewhere else.
 * createObject clones the selected delivery, loads every delivery of its sale and picks the
 * default action: add the positions to another draft or open delivery of the same sale if one
 * exists, otherwise reduce the sale. createForm shows the positions and lets the user choose the
 * action and the target delivery. save runs DeliveryDeleteTransaction, and finished then shows the
 * sale's page.
 */
package lish.frontend.stock;

import java.util.Optional;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryDeleteAction;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryDeleteEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	
	protected TableFormElement<DeliveryPosition> positionsFormElement;
	
	/**
	 * Deletes the delivery, then either merges each of its positions into the chosen other
	 * delivery or subtracts each quantity from its sale position, and finally saves whichever
	 * document was changed.
	 */
	public static record DeliveryDeleteTransaction(Delivery delivery) implements Transaction<Void> {
		
		@Override
		public Void execute() {
			// Both targets are resolved from deleteAction before the delete, so at most one of
			// them is non-null and at most one of the two saves at the end runs.
			Delivery otherDelivery = delivery.deleteAction == DeliveryDeleteAction.addToOtherDelivery
					? delivery.otherDeliverySelection.selectedValue
					: null;
			Sale sale = delivery.deleteAction == DeliveryDeleteAction.reduceSale ? delivery.sale : null;

			new Document.DeleteDocumentTransaction(delivery).execute();

			for (DeliveryPosition position : delivery.positions) {
				if (otherDelivery != null) {
					// Positions are matched by the id of their sale position; for example 2 pieces
					// already there plus 3 from the deleted delivery give 5.
					Optional<DeliveryPosition> otherExistingPosition = otherDelivery.positions.stream()
							.filter(p -> EqualsHelper.equalsById(p.salePosition, position.salePosition)).findFirst();
					otherExistingPosition.ifPresentOrElse((p) -> {
						p.qty = Calculation.add(p.qty, position.qty);
					}, () -> {
						DeliveryPosition addedPosition = CloneHelper.clone(position);
						// The copy keeps no id from the deleted delivery's position.
						addedPosition.id = null;
						otherDelivery.positions.add(addedPosition);
					});

				} else if (delivery.deleteAction == DeliveryDeleteAction.reduceSale) {
					// Example: sale position quantity 10, deleted position quantity 4, leaves 6.
					position.salePosition.qty = Calculation.subtract(position.salePosition.qty, position.qty);
				}
			}

			if (otherDelivery != null)
				new SaveDocumentTransaction<>(otherDelivery).execute();
			if (sale != null)
				new SaveDocumentTransaction<>(sale).execute();

			return null;
		}
	}

	/**
	 * Builds one row of the positions table: the position text and sale position text are
	 * read-only, and the quantity with unit is editable.
	 */
	protected static class DeliveryDeletePositionFormFactory
			implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 7, 33);
			// Only the first row shows captions, so the table has a single header row.
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();
			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1).add(Form.readonly(DeliveryPosition.$.salePosition.text), 5);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			
			form.line(list.toArray());

			return form;
		}
	}

	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		if (selectedObject instanceof Delivery d) {
			if (status != null && accept(clazz, status)) {
				// Counts the sale's draft and open deliveries, including the selected one. With a
				// count of 1 there is nothing left to move the positions to, so deleting stays
				// disabled.
				long count = Backend.count(Delivery.class,
						By.field(Delivery.$.sale, d.sale).and(
								By.field(Delivery.$.status, DeliveryStatus.draft)
										.or(By.field(Delivery.$.status, DeliveryStatus.open))));
				setEnabled(count > 1);
			} else {
				setEnabled(false);
			}

		} else {
			setEnabled(false);
		}
	}

	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		if (status == DocumentStatus.draft || status == DocumentStatus.open)
			return true;

		return false;
	}

	@Override
	public String getTitle() {
		return "Löschen " + getObject().number;
	}

	@Override
	protected Delivery createObject() {
		// The form edits a clone, not the selected document; any selection that is not a Delivery
		// throws.
		if (getSelectedDocument() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			// Leaves out this delivery by id, so only other draft or open deliveries can receive
			// the positions.
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream().filter(od -> !EqualsHelper.equalsById(delivery, od)
					&& (od.status == DeliveryStatus.draft || od.status == DeliveryStatus.open)).toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();
			delivery.deleteAction = delivery.hasOtherOpenDeliveries ? DeliveryDeleteAction.addToOtherDelivery
					: DeliveryDeleteAction.reduceSale;
			return delivery;
		} else {
			throw new IllegalArgumentException("" + getSelectedDocument());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();

		Form<Delivery> form = new Form<>(true, 6, 40);
		
		form.line(Delivery.$.getPerson(), Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone));
		form.group("assignments");

		DeliveryDeletePositionFormFactory formFactory = new DeliveryDeletePositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);

		form.group("action");

		// An empty string fills the cell when there is no other delivery, and
		// otherDeliverySelection then stays unset.
		Object otherDeliverySelection = "";
		if (delivery.hasOtherOpenDeliveries) {
			// Preselects the first other open delivery so the combo box never starts empty.
			delivery.otherDeliverySelection = new Selection<>(delivery.otherOpenDeliveries.get(0),
					delivery.otherOpenDeliveries);

			otherDeliverySelection = new SelectionFormElement<Delivery>(Delivery.$.otherDeliverySelection,
					ComboBoxFormElement.NO_NULL_STRING);
		}

		RadioButtonsFormElement<DeliveryDeleteAction> deleteAction = new RadioButtonsFormElement<>(
				Delivery.$.deleteAction);
		LisheaneFrontend.setCssClass(deleteAction.getComponent(), "radioVertical");
		// The radio group is passed twice so that it spans two columns next to the delivery
		// choice.
		form.line(deleteAction, deleteAction, otherDeliverySelection);

		return form;
	}
	
	@Override
	public int getWidth() {
		return 700;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// The delivery passed in is returned so that finished can still reach its sale.
		Backend.execute(new DeliveryDeleteTransaction(delivery));
		return delivery;
	}

	@Override
	protected void finished(Delivery delivery) {
		Sale sale = delivery.sale;
		Frontend.show(sale.createPage(null));
	}

}
