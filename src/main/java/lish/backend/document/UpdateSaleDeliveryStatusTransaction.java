package lish.backend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;

public class UpdateSaleDeliveryStatusTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	public UpdateSaleDeliveryStatusTransaction(Sale sale) {
		super(sale);
	}

	@Override
	protected void preProcess(Sale sale) {
		// The quantity delivered by closed deliveries is stored as done; ArticleLoader subtracts it
		// from the reserved quantity. Positions without deliveries (consumption on a project) keep
		// theirs.
		for (SalePosition position : sale.positions) {
			List<DeliveryPosition> deliveryPositions = find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, position));
			if (!deliveryPositions.isEmpty()) {
				position.qtyDone = deliveryPositions.stream().filter(p -> p.delivery.status == Delivery.DeliveryStatus.closed).map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
		}

		// Same rule as for purchases, applied to deliveries. Article-part positions are left out
		// of the query and of the comparison below.
		String query = "SELECT sp." + $(SalePosition.$.qty) + " - SUM(dp." + $(DeliveryPosition.$.qty) + ")" + " FROM " + $(SalePosition.class) + " sp, " + $(DeliveryPosition.class) + " dp,  "
				+ $(Delivery.class) + " d " + " WHERE d." + $(Delivery.$.status) + " = " + $(Delivery.DeliveryStatus.closed) + " AND dp." + $(DeliveryPosition.$.delivery) + " = d.id "
				+ " AND dp." + $(DeliveryPosition.$.salePosition) + " = sp.id" + " AND sp." + $(SalePosition.$.sale) + " = ?" + " AND sp." + $(SalePosition.$.type) + " != " + $(BusinessPosition.PositionType.articlePart)
				+ " GROUP BY sp.id";
		
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, sale.id);
		
		if (remainingQtys.isEmpty()) {
			sale.status = Sale.SaleStatus.open;
			return;
		}
		
		// When fewer positions are returned than the sale has, some are undelivered and the status
		// is partly; a positive remainder also gives partly.
		if (remainingQtys.size() >= sale.positions.stream().filter(p -> p.type != BusinessPosition.PositionType.articlePart).count()) {
			sale.status = Sale.SaleStatus.closed;
			for (BigDecimal qty : remainingQtys) {
				if (qty.signum() > 0) {
					sale.status = Sale.SaleStatus.partly;
				}
			}
		} else {
			sale.status = Sale.SaleStatus.partly;
		}
	}

}
