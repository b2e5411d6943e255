/*
 * Finishes picking for a delivery in processing. isComplete sums the picking stock transactions of
 * each position into pickedQty and derives remainingQty. An incomplete delivery is closed anyway
 * unless closeDelivery is false. The delivery is then closed, each position is booked out of the
 * picking stock, and the sale's delivery status is updated.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class EndPickingTransaction implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery muss in Status 'processing' sein")
	public Delivery delivery;
	@NotEmpty
	@Comment("true -> Falls nicht alle geforderten Mengen gerüstet wurden die Lieferung trotzdem abschliessen.")
	public Boolean closeDelivery;

	public EndPickingTransaction() {
	}

	@Override
	public Delivery execute() {
		Delivery delivery = read(Delivery.class, this.delivery.id);
		if (delivery.status != Delivery.DeliveryStatus.processing)
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);

		boolean complete = isComplete(delivery);
		// Only an explicit false blocks closing; a null closeDelivery lets an incomplete delivery
		// close.
		if (!complete && Boolean.FALSE.equals(closeDelivery))
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " nicht vollständig gerüstet");

		// pickedQty was filled by isComplete above, and the bookings below depend on it.
		delivery.status = Delivery.DeliveryStatus.closed;
		repository().update(delivery);
		
		// Every position is booked out of the picking stock with its picked qty, not the ordered
		// qty.
		for (DeliveryPosition position : delivery.positions) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.delivery;
			stockTrxTransaction.fromArticle = position.salePosition.article;
			stockTrxTransaction.fromQty = position.pickedQty;
			stockTrxTransaction.fromStock = delivery.pickingStock;
			stockTrxTransaction.stockItem = position.stockItem;
			stockTrxTransaction.deliveryPosition = position;
			stockTrxTransaction.execute();
		}

		// As after processing a delivery, the sale status and delivered qtys are derived again.
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
		
		// The delivery is read again so the returned object reflects the stock bookings and the
		// status update.
		return read(Delivery.class, delivery.id);
	}

	/**
	 * Adds the toQty of every picking StockTrx whose documentPosition is the position id. Example:
	 * qty 10 with picks of 4 and 5 gives pickedQty 9 and remainingQty 1, so the delivery is
	 * incomplete. Over-picking gives a negative remainder, which still counts as complete.
	 */
	protected boolean isComplete(Delivery delivery) {
		// Every sum starts at zero, whatever pickedQty held when the position was loaded.
		delivery.positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			List<StockTrx> pickStockTrx = find(StockTrx.class, By.field(StockTrx.$.documentPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		delivery.positions.forEach(p -> p.remainingQty = p.qty.subtract(p.pickedQty));

		boolean complete = delivery.positions.stream().noneMatch(p -> p.remainingQty.signum() > 0);
		return complete;
	}
}
