/*
 * Links an invoice to one sale it bills and holds the share of the invoice amount that falls on
 * that sale.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.DocumentRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

@Comment("Verbindung einer Rechnung zu einem Verkauf. Eine Rechnung kann mehrere Verkäufe abrechnen (Sammelrechnung)")
public class InvoiceSale {

	public static final InvoiceSale $ = Keys.of(InvoiceSale.class);

	@NotEmpty
	public DocumentRef.SaleRef sale;

	/**
	 * The value starts at zero, and zero counts as filled, so a sale can be linked with no share
	 * of the amount.
	 */
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Der Anteil des Rechnungsbetrags der auf diesen Verkauf entfällt")
	public BigDecimal value = BigDecimal.ZERO;

}
