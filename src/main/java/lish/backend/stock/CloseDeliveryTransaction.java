/*
 * Closes a delivery in one step. It marks the delivery closed, books stock out for the positions
 * that qualify, derives the sale's delivery status again and, if requested, creates an invoice. It
 * returns the delivery as stored after all of these steps.
 */
package lish.backend.stock;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.transaction.Transaction;

@Deprecated
public record CloseDeliveryTransaction(Delivery delivery, boolean createInvoice) implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;

	@Override
	public Delivery execute() {
		delivery.status = Delivery.DeliveryStatus.closed;
		repository().update(delivery);
		createDeliveryStockTrxs(delivery);
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
		if (createInvoice) {
			new SaleInvoiceCreatorTransaction(delivery).execute();
		}
		// The delivery is read again so the result includes changes made by the nested
		// transactions.
		return repository().read(Delivery.class, delivery.id);
	}

		protected void createDeliveryStockTrxs(Delivery delivery) {
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			// Positions without an article, positions whose article base is not stockable, and
			// bundle positions get no stock booking.
			if ((deliveryPosition.getArticle() != null) && deliveryPosition.getArticle().getArticle().articleBase.stockable() && !deliveryPosition.isBundle) {
				StockTrxTransaction stockTrxTransaction = deliveryPosition.createStockTrxTransaction(deliveryPosition.stockQtySelection.getStock());
				stockTrxTransaction.execute();
			}
		}
	}
}
