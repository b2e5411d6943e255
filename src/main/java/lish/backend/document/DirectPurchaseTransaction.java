/*
 * Saves a purchase as a closed document and then, in post-processing, books its stock and creates
 * its bill. The constructor fixes the target stock for each position from the purchase's toStock
 * before saving. After the superclass post-processing, each position gets a purchase stock
 * booking. Then a bill is built from the purchase and saved, and AccountInvoiceTransaction posts
 * it, with paid choosing the bill's status.
 */
package lish.backend.document;

import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

public class DirectPurchaseTransaction extends SaveDocumentTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;

	private final boolean paid;
	private final List<Stock.StockRef> stockForPosition;

	public DirectPurchaseTransaction(Purchase purchase, boolean paid) {
		super(purchase);
		this.paid = paid;
		// One entry per position, all equal to purchase.toStock, taken from the object passed in;
		// createStockTrxs pairs them with positions by index.
		this.stockForPosition = purchase.positions.stream().map(p -> purchase.toStock).toList();
	}

	@Override
	protected Collection<Purchase.PurchaseStatus> getPostconditionStatus() {
		// Reports closed as the only postcondition status to the superclass.
		return List.of(Purchase.PurchaseStatus.closed);
	}

	@Override
	protected Purchase postProcess(Purchase dbo, Object id) {
		// Stock bookings and the bill are made only from the purchase returned by the superclass
		// step.
		Purchase purchase = super.postProcess(dbo, id);

		// update Stocks
		createStockTrxs(purchase, stockForPosition);

		// create Bill
		Bill bill = createBill(purchase, paid);

		new AccountInvoiceTransaction<>(bill).execute(); // TODO evtl. direkt buchen und euroValue in der Rechnung eintragen?

		return purchase;
	}

	private void createStockTrxs(Purchase purchase, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < purchase.positions.size(); i++) {
			PurchasePosition purchasePosition = purchase.positions.get(i);
			// Relies on stockForPosition having the same size and order as the saved positions.
			Stock.StockRef stock = stockForPosition.get(i);

			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.purchase;
			stockTrxTransaction.toArticle = purchasePosition.article;
			stockTrxTransaction.toQty = purchasePosition.qty;
			stockTrxTransaction.toStock = stock;
			stockTrxTransaction.stockItem = purchasePosition.stockItem;
			stockTrxTransaction.purchasePosition = purchasePosition;
			stockTrxTransaction.execute();
		}
	}

	public static Bill createBill(Purchase purchase, boolean paid) {
		Bill bill = new Bill();
		bill.init();
		// TODO hier noch weitere Felder!?!
		bill.from(purchase);
		bill.date = purchase.date;
		// The paid flag maps to the paid status, otherwise the bill stays open.
		bill.status = paid ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;

		// add all positions
		for (PurchasePosition purchasePosition : purchase.positions) {
			BillPosition billPosition = new BillPosition();
			billPosition.bill = bill;
			billPosition.copy(purchasePosition);
			bill.positions.add(billPosition);
		}
		// Links the bill to its source purchase before saving, after its positions are copied.
		bill.setPurchase(purchase);

		// The saved bill returned here is the one passed to AccountInvoiceTransaction.
		return new SaveDocumentTransaction<>(bill).execute();
	}
}
