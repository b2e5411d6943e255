/*
 * Moves a picked quantity of one delivery position from a source stock into the delivery's picking
 * stock. The delivery must be in processing and assigned to the current user, and the picked
 * article must be the sale position's article. The picking transactions written here are what
 * EndPickingTransaction later sums per position to decide whether picking is complete.
 */
package lish.backend.stock;

import java.math.BigDecimal;

import lish.LisheaneAuthentication;
import lish.model.article.Article;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class PickingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery dieser Position muss Status 'processing' haben und dem aktuellen Benutzer zugewiesen sein")
	public DeliveryPosition deliveryPosition;

	@NotEmpty
	@Comment("Automatische Konvertierung momentan noch nicht implementiert")
	public Article.ArticleRef pickArticle;
	@NotEmpty(zeroAllowed = true)
	@Comment("Qty in VE des fromArticle")
	public BigDecimal pickQty;
	
	@NotEmpty
	public Stock.StockRef fromStock;
	public StockItem stockItem;
	
	public PickingTransaction() {
	}

	@Override
	public Void execute() {
		// The position is reloaded so the delivery status, user and picking stock come from stored
		// data.
		deliveryPosition = read(DeliveryPosition.class, deliveryPosition.id);
		
		Delivery delivery = deliveryPosition.delivery;
		if (delivery.status != Delivery.DeliveryStatus.processing)
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);
		if (delivery.user == null) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " ist keinem Benutzer zugeschrieben");
		}
		// Users are compared by id, so a different instance of the same user passes the check.
		if (!EqualsHelper.equalsById(delivery.user, LisheaneAuthentication.getUser())) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " wird von bereits von " + Rendering.render(delivery.user) + " gerüstet");
		}
		if (deliveryPosition.salePosition.article == null) {
			throw new IllegalStateException("SalePosition " + deliveryPosition.salePosition.id + " hat keinen Artikel gesetzt");
		}
		if (pickArticle == null)
			throw new IllegalArgumentException("pickArticle darf nicht leer sein");
		if (!deliveryPosition.salePosition.article.id.equals(pickArticle.id)) {
			throw new RuntimeException("Automatisches konvertieren von Verpackungseinheiten momentan noch nicht unterstützt");
		}
		
		// A zero quantity writes nothing; any other value, including a negative one, is passed on
		// unchanged.
		if (pickQty.signum() != 0) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.picking;
			stockTrxTransaction.fromArticle = pickArticle;
			stockTrxTransaction.fromQty = pickQty;
			stockTrxTransaction.fromStock = fromStock;
			stockTrxTransaction.stockItem = stockItem;
			// The target stock is always the delivery's picking stock, not a stock the caller
			// chooses.
			stockTrxTransaction.toStock = delivery.pickingStock;
			stockTrxTransaction.toQty = pickQty;
			stockTrxTransaction.toArticle = pickArticle;
			stockTrxTransaction.deliveryPosition = deliveryPosition;
			stockTrxTransaction.execute();
		}
		
		return null;
	}
}
