/*
 * Saves a relocation, and only when its status is closed runs one relocation stock transaction per
 * position. Each transaction moves the position's qty of its article and stock item from fromStock
 * to toStock, with the same article and quantity on both sides.
 */
package lish.backend.stock;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.StockTrxType;

public class SaveRelocationTransaction extends SaveDocumentTransaction<Relocation, RelocationPosition> {
	private static final long serialVersionUID = 1L;

	public SaveRelocationTransaction(Relocation relocation) {
		super(relocation);
	}
	
	@Override
	protected Relocation postProcess(Relocation relocation, Object id) {
		// Relocations saved in any other status cause no stock movement.
		if (relocation.status == Relocation.RelocationStatus.closed) {
			for (RelocationPosition relocationPosition : relocation.positions) {
				StockTrxTransaction transaction = new StockTrxTransaction();
				transaction.type = StockTrxType.relocation;
				transaction.fromArticle = relocationPosition.article;
				transaction.fromQty = relocationPosition.qty;
				transaction.fromStock = relocationPosition.fromStock;
				transaction.stockItem = relocationPosition.stockItem;
				transaction.toArticle = relocationPosition.article;
				transaction.toQty = relocationPosition.qty;
				transaction.toStock = relocationPosition.toStock;
				// Linking the position lets the stock transaction be traced back to this
				// relocation.
				transaction.relocationPosition = relocationPosition;
				transaction.execute();
			}
		}
		return super.postProcess(dbo, id);
	}

}
