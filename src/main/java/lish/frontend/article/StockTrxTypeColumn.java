/*
 * Renders the transaction type in the stock transaction table. For delivery, purchase, intake and
 * relocation rows, it offers a link that opens the business document the transaction came from.
 * run reads the position stored in the row's document position and shows that position's document
 * page.
 */
package lish.frontend.article;

import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.purchase.IntakePage;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.stock.RelocationPage;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.RelocationPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Column;
import org.minimalj.model.Rendering;

class StockTrxTypeColumn extends Column<StockTrx, StockTrxType> {
	
	final StockQtyTablePage.StockStockTrxPage page;
	
	StockTrxTypeColumn(StockQtyTablePage.StockStockTrxPage page, Object property) {
		super(property);
		this.page = page;
	}
	
	@Override
	public boolean isLink(StockTrx rowObject, StockTrxType type) {
		// Delivery, purchase, intake and relocation rows are offered as links; rows without a
		// document position never link.
		if (rowObject.documentPosition != null) {
			if (rowObject.type == StockTrxType.delivery || rowObject.type == StockTrxType.purchase || rowObject.type == StockTrxType.intake || rowObject.type == StockTrxType.relocation) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public CharSequence render(StockTrx rowObject, StockTrxType value) {
		return Rendering.render(value);
	}
	
	@Override
	public Integer getWidth() {
		// Fixed width for the type column.
		return 100;
	}
	
	@Override
	public void run(StockTrx rowObject) {
		
		if (rowObject.type == StockTrxType.delivery) {
			DeliveryPosition deliveryPosition = Backend.read(DeliveryPosition.class, rowObject.documentPosition);
			if (deliveryPosition != null) {
				Frontend.show(new DeliveryPage(deliveryPosition.delivery, null));
			}
		}
		
		if (rowObject.type == StockTrxType.purchase) {
			PurchasePosition purchasePosition = Backend.read(PurchasePosition.class, rowObject.documentPosition);
			if (purchasePosition != null) {
				Frontend.show(new BusinessDocumentPage<>(purchasePosition.purchase, null));
			}
		}
		
		if (rowObject.type == StockTrxType.intake) {
			IntakePosition intakePosition = Backend.read(IntakePosition.class, rowObject.documentPosition);
			if (intakePosition != null) {
				Frontend.show(new IntakePage(intakePosition.intake, null));
			}
		}
		
		if (rowObject.type == StockTrxType.relocation) {
			RelocationPosition relocationPosition = Backend.read(RelocationPosition.class, rowObject.documentPosition);
			if (relocationPosition != null) {
				Frontend.show(new RelocationPage(relocationPosition.relocation, null));
			}
		}
		
	}
	
}
