/*
 * Finds the delivery-type stock transactions that reference positions of a given delivery and maps
 * each one to a DocumentView row. For any reference that is not a Delivery the list is empty.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class RelatedStockTrxLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	private final Document<?, ?> reference;
	
	public RelatedStockTrxLoader(Document<?, ?> reference) {
		this.reference = reference;
	}

	@Override
	public List<DocumentView> execute() {
		List<StockTrx> stockTrxs = new ArrayList<>();
		
		if (reference instanceof Delivery delivery) {
			// Without an SQL repository, a separate find runs for each position id. With one, a
			// single query selects the transactions whose documentPosition is a position of this
			// delivery id.
			if (!(repository() instanceof SqlRepository)) {
				for (DeliveryPosition position : delivery.positions) {
					stockTrxs.addAll(repository().find(StockTrx.class,
							By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.documentPosition, position.id))));
				}
			} else {
				SqlRepository sqlRepository = (SqlRepository) repository();
				
				String query = "SELECT * FROM " + $(StockTrx.class) + " st WHERE st." + $(StockTrx.$.type) + " = " + $(StockTrxType.delivery)
						+ " AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class)
						+ " dp WHERE dp." + $(DeliveryPosition.$.delivery) + " = ? AND dp.id = st." + $(StockTrx.$.documentPosition) + ")";

				// The result is capped at 10000 transactions.
				stockTrxs = sqlRepository.find(StockTrx.class, query, 10000, delivery.id);
			}

		}
		
		return stockTrxs.stream().map(this::map).toList();
	}
	
	/**
	 * The view shows the transaction id as its number, fromQty as its value, only the date part of
	 * createDate, and the rendered source stock as its note.
	 */
	DocumentView map(StockTrx stockTrx) {
		DocumentView documentView = new DocumentView();
		documentView.documentType = DocumentView.DocumentType.StockTrx;
		documentView.number = stockTrx.id.toString();
		documentView.value = stockTrx.fromQty;
		documentView.date = stockTrx.createDate.toLocalDate();
		documentView.stockTrxType = stockTrx.type;
		documentView.note = Rendering.toString(stockTrx.fromStock);
		return documentView;
	}

}
