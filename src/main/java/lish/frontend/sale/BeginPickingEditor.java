/*
 * Starts picking for an open delivery. The editor works on a clone of the selected delivery and
 * shows its number, sale and address read-only. The user picks a source stock and a picking stock,
 * and validation requires both. On save it runs a BeginPickingTransaction in the backend and then
 * reads the delivery again. The class is marked deprecated for removal.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.AbstractDocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;

@Deprecated(forRemoval = true)
public class BeginPickingEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {

	@Override
	public boolean accept(Class<? extends Document<?,?>> clazz, DocumentStatus status) {
		if (status == DocumentStatus.open) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected Delivery createObject() {
		// Editing a clone leaves the selected document unchanged if the user cancels.
		return (Delivery) CloneHelper.clone(getSelectedDocument());
	}

	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 2, 160);

		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Delivery.$.address);
		
		form.line(Form.readonly(Delivery.$.number), Form.readonly(Delivery.$.sale));
		form.line(addressFormElement);
		
		// Each combo box offers only the active stocks of its own type: regular stock for the
		// source, picking stock for the target.
		ComboBoxFormElement<Stock.StockRef> fromStockFormElement = new ComboBoxFormElement<Stock.StockRef>(Delivery.$.fromStock, Stock.StockRef.getActives(Stock.StockType.stock));
		ComboBoxFormElement<Stock.StockRef> pickingStockFormElement = new ComboBoxFormElement<Stock.StockRef>(Delivery.$.pickingStock, Stock.StockRef.getActives(Stock.StockType.picking));
		form.line(fromStockFormElement, pickingStockFormElement);

		return form;
	}
	
	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		// Both checks add an empty-field message on top of those from the base validation, so save
		// is blocked until both stocks are chosen.
		if (delivery.fromStock == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.fromStock));
		}
		if (delivery.pickingStock == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.pickingStock));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		BeginPickingTransaction beginPickingTransaction = new BeginPickingTransaction();
		beginPickingTransaction.delivery = delivery;
		beginPickingTransaction.pickingStock = delivery.pickingStock;
		Backend.execute(beginPickingTransaction);		

		// The transaction's return value is not used; the delivery is read again by id so the
		// editor gets the state the backend stored.
		return Backend.read(Delivery.class, delivery.id);
	}

}
