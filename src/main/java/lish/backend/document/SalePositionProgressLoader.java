/*
 * Loads, for each position of one sale, its invoiced quantity and the quantity delivered by closed
 * deliveries, as PositionQtyView rows. With an SqlRepository, one query left-joins the sale
 * positions to a grouped sum of closed delivery quantities. Positions without closed deliveries
 * therefore still appear, with nothing joined as their delivered quantity. Other repositories read
 * the sale and sum each position's closed delivery positions in memory, which gives zero in that
 * case.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.PositionQtyView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class SalePositionProgressLoader implements Transaction<List<PositionQtyView>> {
	private static final long serialVersionUID = 1L;

	private final Integer saleId;

	public SalePositionProgressLoader(Sale sale) {
		// Only the id is kept, so execute reads the current state of the sale.
		this.saleId = sale.id;
	}

	@Override
	public List<PositionQtyView> execute() {
		Repository repository;
		if ((repository = repository()) instanceof SqlRepository) {
			var sqlRepository = (SqlRepository) repository;
			List<Object> parameters = new ArrayList<>();

			// This subquery sums quantities per sale position over closed deliveries only; for
			// example, closed deliveries of 3 and 2 give 5.
			String deliveryQtySelect = "SELECT dp." + $(DeliveryPosition.$.salePosition) + ", SUM(dp.QTY) AS " + $(PositionQtyView.$.qtyDelivered) + " FROM " + $(DeliveryPosition.class) + " dp, "
					+ $(Delivery.class) + " d WHERE dp." + $(DeliveryPosition.$.delivery) + " = d.ID AND d." + $(Delivery.$.status) + " = ? GROUP BY dp." + $(DeliveryPosition.$.salePosition);
			// Parameters must follow placeholder order: the status in the subquery comes first,
			// then the sale id.
			parameters.add(Delivery.DeliveryStatus.closed);

			String query = "SELECT sp.ID as " + $(PositionQtyView.$.positionId) + ", sp." + $(SalePosition.$.qtyInvoiced) + ", " + $(PositionQtyView.$.qtyDelivered) + " FROM "
					+ $(SalePosition.class) + " sp" + " LEFT JOIN (" + deliveryQtySelect + ") d" + " ON d." + $(DeliveryPosition.$.salePosition) + " = sp.id" + " WHERE sp." + $(SalePosition.$.sale)
					+ " = ?";
			parameters.add(saleId);
			// At most 20000 rows are returned.
			return sqlRepository.find(PositionQtyView.class, query, 20000, parameters.toArray());
		} else {
			var sale = repository().read(Sale.class, saleId);
			List<PositionQtyView> result = new ArrayList<>(sale.positions.size());
			for (SalePosition salePosition : sale.positions) {
				var view = new PositionQtyView();
				view.positionId = salePosition.id;
				view.qtyInvoiced = salePosition.qtyInvoiced;
				List<DeliveryPosition> deliveryPositions = repository().find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, salePosition));
				// The reduction starts at zero, so a position without closed deliveries gets 0.
				view.qtyDelivered = deliveryPositions.stream().filter(dp -> dp.delivery.status == Delivery.DeliveryStatus.closed).map(dp -> dp.qty)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				result.add(view);
			}
			return result;
		}
	}

}
