/*
 * Edits an open delivery to split off a part delivery. The form shows address, source stock, note
 * and a table of positions, and each position shows the quantity available in the chosen source
 * stock. Changing the source stock recomputes those quantities through qtyUpdater. On save,
 * ProcessPartDeliveryTransaction stores the edited positions as a new delivery with a new number.
 * It also subtracts each position's quantity from the matching position of the original delivery.
 * accept only takes documents in open status.
 */
package lish.frontend.stock;

import java.util.List;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.stock.ProcessDeliveryTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentEditor.StockAvailableTransaction;
import lish.frontend.sale.DeliveryAddressFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class PartDeliveryEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	/**
	 * Set in createForm and used by updatePositions, so positions can only be replaced after the
	 * form exists.
	 */
	private TableFormElement<DeliveryPosition> positionsFormElement;
	/**
	 * Kept so the fromStock dependency can reach the current positions.
	 */
	private Delivery delivery;

	public PartDeliveryEditor(Delivery delivery) {
		selectionChanged(delivery);
	}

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
		// Available quantities are filled for the delivery's own source stock before the form
		// first shows it.
		delivery = (Delivery) CloneHelper.clone(getSelectedDocument());
		qtyUpdater(delivery.fromStock, delivery.positions);
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 6, 60);
		DeliveryAddressFormElement deliveryAddressFormElement = new DeliveryAddressFormElement(Delivery.$.address);
		ComboBoxFormElement<StockRef> fromStockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock,
				StockRef.getActives(StockType.stock));
		form.line(deliveryAddressFormElement, deliveryAddressFormElement, fromStockFormElement, "", Delivery.$.note,
				Delivery.$.note);
		// Recomputes qtyStock on the positions held in the delivery field, not on the form's
		// value, and returns that list as the new positions value.
		form.addDependency(Delivery.$.fromStock,
				(given0, given1) -> qtyUpdater(given0, delivery.positions), Delivery.$.positions);
		form.group("assignments");
		PositionFormFactory formFactory = new PositionFormFactory();
		positionsFormElement = new TableFormElement<DeliveryPosition>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);
		return form;
	}

	/**
	 * Runs one backend StockAvailableTransaction per position, changes the list in place and
	 * returns the same list.
	 */
	private List<DeliveryPosition> qtyUpdater(StockRef stock, List<DeliveryPosition> positions) {
		for (DeliveryPosition position : positions) {
			position.qtyStock = Backend.execute(new StockAvailableTransaction(position.salePosition.article, stock, false));
		}
		return positions;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// The delivery is post-processed before the transaction runs, so the transaction gets the
		// prepared positions.
		delivery = delivery.postProcess();

		// provide all values of this delivery to be updated/saved
		delivery = Backend.execute(new ProcessPartDeliveryTransaction(delivery, false, false));
			
		return delivery;
	}

	@Override
	protected void updatePositions(List<DeliveryPosition> positions) {
		// Clearing the row-form cache makes the table build fresh row forms, whose layout depends
		// on each position's isBundle.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	/**
	 * Runs the delivery processing with a part-delivery preProcess step. newDeliveryClosed chooses
	 * the postProcess branch: close through the base class, or just optionally invoice and reread.
	 */
	public static class ProcessPartDeliveryTransaction extends ProcessDeliveryTransaction {
		private static final long serialVersionUID = 1L;
		private final boolean newDeliveryClosed;

		/**
		 * One slot per position, filled only when newDeliveryClosed; postProcess restores the
		 * slots by index, so the position order must match between the two steps.
		 */
		private StockQtySelection[] stocks;

		public ProcessPartDeliveryTransaction(Delivery delivery, boolean newDeliveryClosed, boolean createInvoice) {
			super(delivery, createInvoice);
			this.newDeliveryClosed = newDeliveryClosed;
		}

		@Override
		protected void preProcess(Delivery delivery) {
			// part deliveries reduce the quantity on the original delivery and
			// create a new delivery
			delivery.positions = preProcessStockItem(repository(), delivery.positions);
			// With no id the delivery is saved as a new entity, and setNumber gives it its own
			// number.
			delivery.id = null; // create a new delivery (entity)
			setNumber(delivery);
			if (newDeliveryClosed) {
				delivery.status = DeliveryStatus.closed;
			}
			stocks = new StockQtySelection[delivery.positions.size()];
			int index = 0;
			for (DeliveryPosition deliveryPosition : delivery.positions) {
				// reduce the open quantity from the original delivery
				DeliveryPosition originalPosition = read(DeliveryPosition.class, deliveryPosition.id);
				originalPosition.qty = originalPosition.qty.subtract(deliveryPosition.qty);
				repository().update(originalPosition);
				deliveryPosition.id = null; // create a new deliveryPosition (entity)
				if (newDeliveryClosed) {
					stocks[index++] = deliveryPosition.stockQtySelection;
				}
				deliveryPosition.id = null;
			}
		}

		@Override
		protected Delivery postProcess(Delivery delivery, Object id) {
			// Bundles and their parts are brought up to date before either closing branch.
			delivery.updateBundleAndParts();
			
			if (newDeliveryClosed) {
				int index = 0;
				for (DeliveryPosition deliveryPosition : delivery.positions) {
					// Puts each saved stock selection back on the position at the same index
					// before the base class closes the delivery.
					deliveryPosition.stockQtySelection = stocks[index];
					index++;
				}

				return super.postProcess(delivery, id);
			} else {

				if (createInvoice) {
					new SaleInvoiceCreatorTransaction(delivery).execute();
				}

				// Rereads the saved part delivery so the caller gets its state after any invoice
				// was created.
				return repository().read(Delivery.class, delivery.id);
			}
           
		}
	}

	/**
	 * Builds one ten-column form per table row; the item name fills five of the columns.
	 */
	protected static class PositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = null;

			TextFormElement posFormElement = new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);

			form = new Form<DeliveryPosition>(editable, 10, 10);
			// Only the first row shows captions, so the table has a single header line.
			form.setIgnoreCaption(row > 0);

			TextFormElement numberFormElement = new TextFormElement(DeliveryPosition.$.salePosition.number, 1);
			TextFormElement textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
			Object qtyFormElement = "";
			Object qtyAvailableFormElement = "";
			Object partQtyFormElement = "";
			
			// Bundle rows leave the three quantity columns as empty strings, so only single
			// positions can get a part quantity.
			if (!rowPosition.isBundle) {
				qtyFormElement = new TextFormElement(DeliveryPosition.$.getSaleQtyUnit());
				qtyAvailableFormElement = new TextFormElement(DeliveryPosition.$.qtyStock);
				// The part quantity is the only editable field in a row; its caption comes from
				// resources.
				partQtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
					@Override
					public String getCaption() {
						return Resources.getString("PartDeliveryEditor.selectedQty");
					}
				};
			}
			form.line(posFormElement, numberFormElement, textFormElement, textFormElement, textFormElement,
					textFormElement, textFormElement, qtyFormElement, qtyAvailableFormElement, partQtyFormElement);
			return form;
		}
	}

}
