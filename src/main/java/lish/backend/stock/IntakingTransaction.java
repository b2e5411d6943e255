/*
 * Books a received quantity of an existing intake position into a target stock. It reloads the
 * position and rejects closed intakes and articles that differ from the ordered article. For a
 * non-zero qty, it runs an intake StockTrxTransaction whose stock item comes from
 * StockItem.getOrCreate with the charge, serial and expiry data. A zero qty passes the checks but
 * writes nothing.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.transaction.Transaction;

@Comment("Bei der Anlieferung braucht es keine Begin/End Klammer wie beim Rüsten, es werden einfach die einzelnen Positionen abgearbeitet")
public class IntakingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Eine Bestellung/Anlieferung muss vor dieser Transaktion bestehen. Momentan keine Ad hoc Anlieferung implementiert (nur im Web mit 'Direktanlieferung')")
	public IntakePosition intakePosition;
	@NotEmpty
	@Comment("Könnte auf eine andere Verpackungseinheit als die intakePosition verweisen. Das ist aber momentan noch nicht implementiert")
	public Article.ArticleRef intakeArticle;
	@NotEmpty(zeroAllowed = true)
	public BigDecimal qty;
	@NotEmpty
	public Stock.StockRef toStock;
	@Size(255)
	@Comment("Wenn chargeNumber gesetzt ist wird eine Charge erstellt (oder verwendet wenn schon vorhanden)")
	public String chargeNumber;
	@Size(255)
	@Comment("Wenn serialNumber gesetzt ist wird eine Charge erstellt (eine serialNumber/Artikel Kombination darf nur einmal vorkommen)")
	public String serialNumber;
	@Comment("Darf nur gesetzt sein wenn entweder charge oder serial gesetzt ist")
	public LocalDate expiryDate;

	public IntakingTransaction() {
	}

	@Override
	public Void execute() {
		// The position is reloaded so the intake status and the ordered article come from stored
		// data.
		intakePosition = read(IntakePosition.class, intakePosition.id);
		Intake intake = intakePosition.intake;
		if (intake.status == Intake.IntakeStatus.closed)
			throw new IllegalArgumentException("Intake mit id " + intake.id + " hat falschen status: " + intake.status);
		
		// Articles are compared by id only, so two references to the same article match.
		if (!Objects.equals(intakePosition.purchasePosition.article.id, intakeArticle.id)) {
			throw new RuntimeException("Automatisches konvertieren von Verpackungseinheiten momentan noch nicht unterstützt");
		}

		if (qty.signum() != 0) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.intake;
			// chargeNumber, serialNumber and expiryDate are passed through as given, including
			// null.
			stockTrxTransaction.stockItem = StockItem.getOrCreate(repository(), intakeArticle, chargeNumber, serialNumber, expiryDate);
			stockTrxTransaction.toStock = toStock;
			stockTrxTransaction.toQty = qty;
			stockTrxTransaction.toArticle = intakeArticle;
			stockTrxTransaction.intakePosition = intakePosition;
			stockTrxTransaction.execute();
		}
		
		return null;
	}
}
