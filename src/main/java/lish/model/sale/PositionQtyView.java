/*
 * A row that pairs a sale position id with its delivered and invoiced quantities.
 */
package lish.model.sale;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

@Comment("Fortschritt einer Verkaufsposition: gelieferte und verrechnete Menge. Wird von SalePositionProgressLoader geladen")
public class PositionQtyView {

	public static final PositionQtyView $ = Keys.of(PositionQtyView.class);

	@Comment("Id der Verkaufsposition")
	public Long positionId;

	/**
	 * Quantities have up to three decimals with a minimum of none, so whole quantities need no
	 * decimal places.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDelivered;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyInvoiced;

}
