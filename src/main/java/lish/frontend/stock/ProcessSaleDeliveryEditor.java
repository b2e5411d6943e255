/*
 * Opens the process-delivery editor for a sale. It looks up the sale's deliveries that are open or
 * processing, preselects the first one and offers the others through a selection. Form
 * dependencies copy the selected delivery's positions and header fields into the edited delivery.
 * Before the positions are copied, stock availability is recomputed and the positions are prepared
 * again.
 */
package lish.frontend.stock;

import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;

public class ProcessSaleDeliveryEditor extends ProcessDeliveryEditor {

	public ProcessSaleDeliveryEditor(Sale sale) {
		this(sale.id);
	}
	
	private ProcessSaleDeliveryEditor(Integer saleId) {
		// The query matches the sale id AND (status open OR status processing), because the or is
		// built inside the argument of and.
		List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale.id, saleId).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing))));
		if (!deliveriesOfSale.isEmpty()) {
			// The first delivery found is preselected; the selection lists every delivery found.
			Delivery delivery = deliveriesOfSale.get(0);
			delivery.deliverySelection = new Selection<Delivery>(delivery, deliveriesOfSale);
			selectionChanged(delivery);
		} else {
			// selectionChanged is called in both branches, with null when the sale has no open or
			// processing delivery.
			selectionChanged(null);
		}

	}
	
	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		
		// An object without a selection gets one built from its sale, matched by reference here
		// rather than by id, with the object itself as the selected value.
		if (delivery.deliverySelection == null) {
			List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing))));
			delivery.deliverySelection = new Selection<Delivery>(delivery, deliveriesOfSale);
		}
		return delivery;
	}
	
	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		
		form.addDependency(Delivery.$.deliverySelection, (s, d) -> {
			// Order matters: preparePositions loads serial numbers from the stock selection that
			// updateQtyAvailable sets just before.
			updateQtyAvailable(s.selectedValue);
			preparePositions(s.selectedValue.positions);
			return s.selectedValue.positions;
		} , Delivery.$.positions);
		// Each remaining header field is copied from the selected delivery by its own dependency.
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.status;}, Delivery.$.status);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.address;}, Delivery.$.address);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.email;}, Delivery.$.email);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.date;}, Delivery.$.date);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.time;}, Delivery.$.time);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.fromStock;}, Delivery.$.fromStock);
		form.addDependency(Delivery.$.deliverySelection, (selection, d) -> {return selection.selectedValue.pickingStock;}, Delivery.$.pickingStock);
		
		return form;
	}

	@Override
	protected boolean showDocumentTexts() {
		return true;
	}

	@Override
	protected Object createDeliverySelection() {
		// The selection is editable only with more than one candidate; with zero or one it is
		// read-only.
		if (getObject().deliverySelection.values.size() > 1) {
			return Delivery.$.deliverySelection;
		} else {
			return Form.readonly(Delivery.$.deliverySelection);
		}
	}
}
