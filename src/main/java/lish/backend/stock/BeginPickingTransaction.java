/*
 * Starts picking a delivery. It checks that the stored delivery is open and unassigned and that
 * the chosen stocks have the right types. It then marks the delivery as processing, assigns it to
 * the current user, stores the source and picking stocks, and moves the sale to processing. Every
 * check runs on freshly read data, not on the objects the caller passed in.
 */
package lish.backend.stock;

import lish.LisheaneAuthentication;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.stock.Stock;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

@Comment("Setzt das Delivery auf 'processing'. Ausserdem wird beim Delivery der user auf den aktuellen User gesetzt.")
public class BeginPickingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery muss in Status 'open' sein")
	public Delivery delivery;
	@Comment("type von diesem Stock, falls gesetzt, muss 'stock' sein")
	public Stock.StockRef fromStock;
	@NotEmpty
	@Comment("type von diesem Stock muss 'picking' sein")
	public Stock.StockRef pickingStock;

	public BeginPickingTransaction() {
	}

	@Override
	public Void execute() {
		// The delivery is read again by id so that status and user come from the repository and
		// not from the caller's copy.
		Delivery delivery = read(Delivery.class, this.delivery.id);
		if (delivery.status != Delivery.DeliveryStatus.open)
			throw new IllegalArgumentException("Lieferung mit id " + delivery.id + " hat falschen status: " + delivery.status);
		if (delivery.user != null)
			throw new IllegalArgumentException("Lieferung mit id " + delivery.id + " ist bereits einem Benutzer zugeschrieben: " + Rendering.render(delivery.user));
		if (this.pickingStock == null)
			throw new IllegalArgumentException("Rüstplatz muss gesetzt sein");
		
		// The field is replaced by the stored reference, so both the type check and the saved
		// delivery use the stored type.
		pickingStock = read(Stock.StockRef.class, pickingStock.id);
		if (pickingStock.type != Stock.StockType.picking)
			throw new IllegalArgumentException("Gewählter Lagerplatz zum Rüsten ist nicht vom Typ Rüstplatz: " + pickingStock.render());
		
		if (fromStock != null) {
			fromStock = read(Stock.StockRef.class, fromStock.id);
			if (fromStock.type != Stock.StockType.stock)
				throw new IllegalArgumentException("Gewähltes Lager für Rüsten ist nicht vom Typ Lager: " + fromStock.render());
		} else {
			// ohne Angabe wird das Lager der Lieferung beibehalten
			fromStock = delivery.fromStock;
		}
			
		delivery.status = Delivery.DeliveryStatus.processing;
		delivery.user = LisheaneAuthentication.getUser();
		// When no fromStock was given, this writes the delivery's own source stock back unchanged.
		delivery.fromStock = this.fromStock;
		delivery.pickingStock = this.pickingStock;
		
		repository().update(delivery);
		
		// The sale is written only when its status actually changes.
		if (delivery.sale.status != Sale.SaleStatus.processing) {
			delivery.sale.status = Sale.SaleStatus.processing;
			repository().update(delivery.sale);
		}

		return null;
	}
}
