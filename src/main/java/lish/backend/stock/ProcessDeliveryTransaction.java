/*
 * Closes a delivery and books its stock movements. Before the save, each stockable position is
 * bound to a stock item, positions with several serial numbers are split into one-unit copies,
 * repeated ids are cleared so the copies are stored as new rows, and the status becomes closed.
 * After the save, a stock transaction is created for each stockable, non-bundle position, the
 * sale's delivery status is updated, and an invoice is created if requested. The stored delivery
 * is then read back. The intake transaction reuses the static position helpers.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.purchase.IntakePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.SalePosition;
import lish.model.stock.StockItem;

import org.minimalj.repository.Repository;
import org.minimalj.util.CloneHelper;

public class ProcessDeliveryTransaction extends SaveDocumentTransaction<Delivery, DeliveryPosition> {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once per transaction; decides whether postProcess also runs the invoice creation for the
	 * saved delivery.
	 */
	protected final boolean createInvoice;
	
	public ProcessDeliveryTransaction(Delivery delivery, boolean createInvoice) {
		// Works on a clone, so the replaced position list and the closed status set in preProcess
		// belong to the clone and not to the caller's delivery object.
		super(CloneHelper.clone(delivery));
		this.createInvoice = createInvoice;
	}
	
	@Override
	protected Collection<Delivery.DeliveryStatus> getPreconditionStatus() {
		// Only open or processing deliveries are accepted; processing always ends in closed, which
		// preProcess sets.
		return List.of(Delivery.DeliveryStatus.open, Delivery.DeliveryStatus.processing);
	}
	
	@Override
	protected Collection<Delivery.DeliveryStatus> getPostconditionStatus() {
		return List.of(Delivery.DeliveryStatus.closed);
	}

	/**
	 * Returns a new list; positions without an article or with a non-stockable article pass
	 * through untouched, while the others get a stock item from StockItem.getOrCreate. Positions
	 * with zero or one serial number are changed in place and kept. Example: a position with
	 * serial numbers A, B and C yields three clones, each with qty 1 and its own item for A, B or
	 * C.
	 */
	public static <POS extends DocumentPosition<POS, DOC>, DOC extends Document<DOC, POS>>
	List<POS> preProcessStockItem(Repository repository, List<POS> positions) {
		List<POS> result = new ArrayList<>();
		for (POS position : positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			if (article == null || !article.articleBase.stockable()) {
				result.add(position);
				continue;
			}
			StockItem stockItem = getStockItem(position);
			// The charge number is taken from the position's current stock item so the resolved
			// item keeps the same charge; it is null when there is no item or no charge.
			String chargeNumber = stockItem != null && stockItem.charge != null ? stockItem.charge.number : null;
			
			if (position.serialNumbers != null && !position.serialNumbers.isEmpty()) {
				if (position.serialNumbers.size() == 1) {
					// keep the serial number if only one
					String serialNumber = position.serialNumbers.get(0);
					setStockItem(position, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, serialNumber, null));
					result.add(position);
				} else {
					// split the position if more than one serial number
					for (String serialNumber : position.serialNumbers) {
						// A clone keeps every field of the original, including its id;
						// clearRepeatedIds later removes the duplicates. Qty is forced to one
						// whatever the original qty was.
						POS p = CloneHelper.clone(position);
						p.qty = BigDecimal.ONE;
						setStockItem(p, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, serialNumber, null));
						result.add(p);
					}
				}
			} else {
				// Without serial numbers the item is resolved by article and charge alone.
				setStockItem(position, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, null, null));
				result.add(position);
			}
		}
		return result;
	}
	
	/**
	 * Positions split by serial number are clones sharing the stored id. Only the first keeps it,
	 * the others are stored as new positions.
	 */
	public static void clearRepeatedIds(List<? extends DocumentPosition<?, ?>> positions) {
		Set<Long> ids = new HashSet<>();
		// HashSet.add returns false for an id already seen, so the first position with an id keeps
		// it and every later one gets null; positions whose id is already null are ignored.
		positions.stream().filter(p -> p.id != null && !ids.add(p.id)).forEach(p -> p.id = null);
	}

	/**
	 * Only delivery, intake and sale positions carry a stock item; any other position type throws
	 * IllegalArgumentException. The same holds for setStockItem.
	 */
	public static StockItem getStockItem(DocumentPosition<?, ?> position) {		
		if (position instanceof DeliveryPosition deliveryPosition) {
			return deliveryPosition.stockItem;
		} else if (position instanceof IntakePosition intakePosition) {
			return intakePosition.stockItem;
		} else if (position instanceof SalePosition salePosition) {
			return salePosition.stockItem;
		} else {
			throw new IllegalArgumentException();
		}
	}

	private static void setStockItem(DocumentPosition<?, ?> position, StockItem stockItem) {		
		if (position instanceof DeliveryPosition deliveryPosition) {
			deliveryPosition.stockItem = stockItem;
		} else if (position instanceof IntakePosition intakePosition) {
			intakePosition.stockItem = stockItem;
		} else if (position instanceof SalePosition salePosition) {
			salePosition.stockItem = stockItem;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	protected void preProcess(Delivery delivery) {
		// Splitting and id clearing must run before super.preProcess so the base step sees the
		// final position list.
		delivery.positions = preProcessStockItem(repository(), delivery.positions);
		clearRepeatedIds(delivery.positions);
		super.preProcess(delivery);
		delivery.status = Delivery.DeliveryStatus.closed;
	}
	
	@Override
	protected Delivery postProcess(Delivery delivery, Object id) {
		// createStockTrxs reads the positions from dbo, the object held by the base transaction,
		// not from the delivery argument.
		createStockTrxs();
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
		
		if (createInvoice) {
			new SaleInvoiceCreatorTransaction(delivery).execute();
		}
		
		// Returns the delivery as stored after the status update and the invoice creation ran, not
		// the in-memory object.
		return repository().read(Delivery.class, delivery.id);
	}
	
	protected void createStockTrxs() {
		for (DeliveryPosition deliveryPosition : dbo.positions) {
			BusinessPosition.PositionArticle article = deliveryPosition.getArticle();
			if (article == null || !article.articleBase.stockable()) {
				continue;
			}
			
			// Bundle positions get no stock transaction of their own.
			if (deliveryPosition.isBundle) {
				continue;
			}
			
			// The stock to book from comes from the position's stock quantity selection.
			deliveryPosition.createStockTrxTransaction(deliveryPosition.stockQtySelection.getStock()).execute();
		}
	}
}
