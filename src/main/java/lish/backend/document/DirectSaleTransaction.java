/*
 * Saves a sale as a closed document, books stock out for positions that have a chosen stock, and
 * attaches the given account. Before saving, empty positions are removed and stock items are
 * resolved through ProcessDeliveryTransaction. If the sale has a payment type,
 * SaleInvoiceCreatorTransaction turns it into an invoice. The sale is then read again from the
 * repository, so the caller gets the stored state.
 */
package lish.backend.document;

import java.util.Collection;
import java.util.List;

import lish.backend.stock.ProcessDeliveryTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.finance.Account;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Selection;
import org.minimalj.util.CloneHelper;

public class DirectSaleTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	private final Account account;

	public DirectSaleTransaction(Sale sale, Account account) {
		// Works on a clone, so preProcess changes such as dropping empty positions do not touch
		// the caller's sale.
		super(CloneHelper.clone(sale));
		this.account = account;
	}

	@Override
	protected Collection<Sale.SaleStatus> getPostconditionStatus() {
		return List.of(Sale.SaleStatus.closed);
	}

	@Override
	protected void preProcess(Sale sale) {
		// Empty positions go first, so stock items are resolved only for real positions.
		sale.removeEmptyPositions();
		sale.positions = ProcessDeliveryTransaction.preProcessStockItem(repository(), sale.positions);

		super.preProcess(sale);
	}

	@Override
	protected Sale postProcess(Sale sale, Object id) {
		sale = super.postProcess(sale, id);

		// update Stocks. The stock selection is transient, so it is taken from the positions as
		// passed in, the saved positions are in the same order.
		List<Stock.StockRef> stockForPosition = dbo.positions.stream() //
				.map(p -> p.stockQtySelection != null && p.stockQtySelection.selectedValue != null ? p.stockQtySelection.selectedValue.stock : null)
				.toList();
		createStockTrxs(sale, stockForPosition);

		// add account
		sale.account = new Selection<>(account);

		// Without a payment type no invoice is created and the sale from the superclass step is
		// returned.
		if (sale.paymentType != null) {
			// create and convert to Invoice
			new SaleInvoiceCreatorTransaction(sale).execute();

			// read new from database
			sale = repository().read(Sale.class, sale.id);
		}

		return sale;
	}

	private void createStockTrxs(Sale sale, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < sale.positions.size(); i++) {
			SalePosition salePosition = sale.positions.get(i);
			Stock.StockRef stock = stockForPosition.get(i);

			// Positions without a selected stock get no stock booking.
			if (stock != null) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.sale;
				stockTrxTransaction.fromArticle = salePosition.article;
				stockTrxTransaction.fromQty = salePosition.qty;
				stockTrxTransaction.fromStock = stock;
				stockTrxTransaction.stockItem = salePosition.stockItem;
				stockTrxTransaction.salePosition = salePosition;
				stockTrxTransaction.execute();
			}
		}
	}
}
