/*
 * Creates a cancellation (storno) of a closed delivery. createObject clones the delivery, marks it
 * cancelled, collects the serial numbers booked for each position and loads the sale's other draft
 * or open deliveries. createForm asks for the stock to book from, shows the positions and offers
 * only the storno actions that fit those deliveries. save runs DeliveryStornoTransaction, which
 * saves the cancelled delivery, books a storno stock transaction for each position and then either
 * creates a new open delivery or changes the sale according to the chosen action.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.Delivery.DeliveryStornoAction;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryStornoCreator extends AbstractDocumentEditor<Delivery, DeliveryPosition> {

	protected TableFormElement<DeliveryPosition> positionsFormElement;

	public static record DeliveryStornoTransaction(Delivery delivery) implements Transaction<Delivery> {

		@Override
		public Delivery execute() {
			// The delivery must already carry status cancelled, which createObject sets.
			DocumentStatus.assertStatus("Storno-Deliveries", DeliveryStatus.cancelled, delivery.status);

			// The delivery is saved first, and the loop then walks the positions of the saved
			// result.
			Delivery savedDelivery = new SaveDocumentTransaction<>(delivery).execute();

			for (DeliveryPosition position : savedDelivery.positions) {

				// A negative quantity such as -1 stops the transaction with an exception; zero is
				// allowed.
				if (position.qty.signum() < 0) {
					throw new IllegalArgumentException("Bei Storno-Delivery-Positionen müssen die Mengen im positiven Bereich liegen ("
							+ position.qty + " für " + position.name + ")");
				}

				// One stock transaction per position, always based on the stock chosen for the
				// whole delivery.
				StockTrxTransaction stockTrxTransaction = position.createStornoStockTrxTransaction(delivery.fromStock);
				stockTrxTransaction.execute();

				if (delivery.stornoAction == DeliveryStornoAction.reduceSale) {
					// Reduced on the position of the sale saved below, not on the copy loaded with the
					// delivery.
					SalePosition salePosition = delivery.sale.positions.stream().filter(p -> EqualsHelper.equalsById(p, position.salePosition)).findFirst().get();
					salePosition.qty = Calculation.subtract(salePosition.qty, position.qty);
				}
			}

			// The new delivery is a copy with id and number cleared, today's date and status open,
			// so the same positions can be delivered again.
			if (delivery.stornoAction == DeliveryStornoAction.redoDelivery) {
				Delivery newDelivery = CloneHelper.clone(delivery);
				newDelivery.id = null;
				newDelivery.number = null;
				newDelivery.date = LocalDate.now();
				newDelivery.status = DeliveryStatus.open;

				new SaveDocumentTransaction<>(newDelivery).execute();
				// The cancelled delivery no longer counts as delivered, so the sale status is
				// derived again, as after processing a delivery.
				new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();

			} else {
				// cancelSale and closeSale only set the sale status before the plain save;
				// reduceSale has already changed the quantities in the loop.
				Sale sale = delivery.sale;
				if (delivery.stornoAction == DeliveryStornoAction.cancelSale) {
					sale.status = SaleStatus.cancelled;
				} else if (delivery.stornoAction == DeliveryStornoAction.closeSale) {
					sale.status = SaleStatus.closed;
				}
				if (delivery.stornoAction == DeliveryStornoAction.reduceSale) {
					// The cancelled delivery no longer counts as delivered, so the status is derived
					// again while the sale is saved.
					new UpdateSaleDeliveryStatusTransaction(sale).execute();
				} else {
					new SaveDocumentTransaction<>(sale).execute();
				}
			}

			return savedDelivery;
		}

	}

	/**
	 * Row form for the storno table. Positions with serial numbers list each number on its own
	 * indented line; positions without any get a combo box of active stocks instead.
	 */
	protected static class DeliveryStornoPositionFormFactory
			implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {

			Form<DeliveryPosition> form = new Form<>(editable, 9, 33);
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();

			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1).add(Form.readonly(DeliveryPosition.$.salePosition.text), 6);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			

			// serialNumbers is filled in createObject for every position, so it is empty here,
			// never null.
			if (!rowPosition.serialNumbers.isEmpty()) {
				list.add("");
				form.line(list.toArray());
				for (String serialNumber : rowPosition.serialNumbers) {
					list = new FormElementList();
					list.add("", 1).add(serialNumber, 4).add("", 3);
					form.line(list.toArray());
				}
			} else {
				ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(DeliveryPosition.$.stock,
						Stock.StockRef.getActives());
				list.add(stockFormElement, 1);
				form.line(list.toArray());
			}

			return form;
		}

	}

	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only closed deliveries can be cancelled.
		if (status == DocumentStatus.closed)
			return true;

		return false;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryStornoCreator.title"), getObject().number);
	}

	@Override
	protected Delivery createObject() {
		if (getSelectedDocument() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			// Required by DeliveryStornoTransaction, which checks this status.
			delivery.status = DeliveryStatus.cancelled;

			for (DeliveryPosition position : delivery.positions) {
				// Looks up the delivery-type stock transactions booked for this position's id;
				// only stock items that are serial numbers contribute a number.
				List<StockTrx> stockTrxs = Backend.find(StockTrx.class,
						By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.documentPosition, position.id)));
				position.serialNumbers = new ArrayList<>();
				for (StockTrx stockTrx : stockTrxs) {
					if (stockTrx.stockItem != null && stockTrx.stockItem.isSerialNumber()) {
						position.serialNumbers.add(stockTrx.stockItem.serializedArticle.serialNumber);
					}
				}
			}

			// Same other-delivery lookup as in the delete editor, used in createForm to decide
			// which actions to offer.
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream().filter(od -> !EqualsHelper.equalsById(delivery, od)
					&& (od.status == DeliveryStatus.draft || od.status == DeliveryStatus.open)).toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();

			// redoDelivery is the default because it is the only action that createForm always
			// offers.
			delivery.stornoAction = DeliveryStornoAction.redoDelivery;
			return delivery;
		} else {
			throw new IllegalArgumentException("" + getSelectedDocument());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();

		Form<Delivery> form = new Form<>(true, 6, 40);
		
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(),
				Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone),
				Delivery.$.note, Delivery.$.note);
		
		// Storno goods can only be booked to stocks of type stock or intake.
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(StockType.stock, StockType.intake);
		ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, stocks);
		form.line(Form.notEmpty(stockFormElement), "", "");

		form.group("assignments");

		DeliveryStornoPositionFormFactory formFactory = new DeliveryStornoPositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);

		form.group("action");

		// Without other open deliveries the sale can be closed if it has further deliveries, or
		// cancelled if this is its only one; with other open deliveries the sale is reduced
		// instead. Example: a sale with just this delivery offers redoDelivery and cancelSale.
		List<DeliveryStornoAction> stornoActions = new ArrayList<>();
		stornoActions.add(DeliveryStornoAction.redoDelivery);
		if (!delivery.hasOtherOpenDeliveries) {
			if (delivery.sale.deliveries.size() > 1) {
				stornoActions.add(DeliveryStornoAction.closeSale);
			} else {
				stornoActions.add(DeliveryStornoAction.cancelSale);
			}
		} else {
			stornoActions.add(DeliveryStornoAction.reduceSale);
		}

		RadioButtonsFormElement<DeliveryStornoAction> stornoAction = new RadioButtonsFormElement<>(Delivery.$.stornoAction,
				stornoActions.toArray(new DeliveryStornoAction[0]));
		LisheaneFrontend.setCssClass(stornoAction.getComponent(), "radioVertical");
		form.line(stornoAction);

		return form;
	}

	@Override
	public int getWidth() {
		return 800;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		// Checks fromStock in the model as well as through the notEmpty marker on the form.
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.fromStock);
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new DeliveryStornoTransaction(delivery));
	}
	
}
