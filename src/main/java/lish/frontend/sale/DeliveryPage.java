/*
 * Shows one delivery from a list of deliveries on a read-only page. On load it loads each
 * position's stock item, updates bundles and parts, and looks up stock transactions. The positions
 * table is built by a private row factory. Each row shows the position text, article link and name
 * only on the first line of a sale position, followed by optional variation, serial number and
 * charge columns, the quantity with unit and, while the delivery is processing, the picked
 * quantity.
 */
package lish.frontend.sale;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.LisheaneForm;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockItem;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryPage extends DocumentPage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<DocumentView> allDeliveries) {
		super(delivery, allDeliveries);
	}

	@Override
	public String getTitle() {
		// The title is the resource text for the delivery class followed by the document number.
		return Resources.getString($.getClass()) + " " + document.number;
	}

	@Override
	protected Form<Delivery> createForm() {
		return new DeliveryForm(false);
	}

	@Override
	protected void initializeObject(Delivery delivery) {
		super.initializeObject(delivery);
		// Positions without a stock item are skipped.
		delivery.positions.stream().map(p -> p.stockItem).filter(p -> p != null).forEach(StockItem::load);
		
		delivery.updateBundleAndParts();
		delivery.findStockTrxs();
	}
	

	private class DeliveryForm extends DocumentForm<Delivery, DeliveryPosition> {

		public DeliveryForm(boolean editable) {
			super(Delivery.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory takes the loaded document and the position key object used to address
			// row fields.
			TableFormElement.TableRowFormFactory<DeliveryPosition> positionFormFactory = new DeliveryPositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	private class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {
		private final DeliveryPosition $;
		private final Delivery delivery;
		/**
		 * These flags are computed once per table, so every row reserves the same columns even
		 * when its own position lacks serial numbers or charges.
		 */
		private final boolean hasCharges;
		private final boolean hasSerialNumbers;
		private final boolean hasVariations;
		
		public DeliveryPositionFormFactory(Delivery delivery, DeliveryPosition keyObject) {
			this.$ = keyObject;
			this.delivery = delivery;
			this.hasCharges = delivery.hasCharges();
			this.hasSerialNumbers = delivery.hasSerialNumbers(false);
			this.hasVariations = delivery.hasVariations();
		}

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition position, int row, boolean editable) {
			Form<DeliveryPosition> form = new LisheaneForm<>(editable, 24, 20);
			// Row 0 carries the captions, and it also shows the serial number and charge columns
			// whenever any position has them, so the caption appears even if the first item is
			// neither.
			boolean showCaptions = row == 0;
			
			form.setIgnoreCaption(!showCaptions);
				
			boolean isSerialNumber = position.stockItem != null && position.stockItem.isSerialNumber();
			boolean isCharge = position.stockItem != null && position.stockItem.isCharge();
			
			// Stock item / serialized article
			Object serialNumbers = (isSerialNumber || (showCaptions && hasSerialNumbers)) ? new TextFormElement(DeliveryPosition.$.stockItem.serializedArticle) : "";
			// For a serial number item, the charge is read through its serialized article;
			// otherwise it is read from the stock item.
			Object charge = (isCharge || (showCaptions && hasCharges)) ? isSerialNumber ? DeliveryPosition.$.stockItem.serializedArticle.charge : DeliveryPosition.$.stockItem.charge : "";
			// A new group starts at row 0 or when the sale position differs by id from the
			// previous row's; later rows of a group leave the first three cells blank.
			boolean firstRow = row == 0 || !EqualsHelper.equalsById(position.salePosition, document.positions.get(row - 1).salePosition);
			
			PositionFormFactory.ArticleRow articleRow;
			if (firstRow) {
				Object number = ReadOnlyPositionFormFactory.createArticleLink(position, delivery.positions, position.salePosition.article, $.salePosition.article.number, row, true);
				Object text = new TextFormElement(DeliveryPosition.$.name, 1);
				// position number
				articleRow = new PositionFormFactory.ArticleRow($.salePosition.getPositionText(), 
								// article number or number + supplier/manufacturer + customer link
								number,
								// article text or custom text if no article
								text,
								form.columns);
			} else {
				articleRow = new PositionFormFactory.ArticleRow("", "", "", form.columns);
			}
			
			// Variation
			if (hasVariations) {
				articleRow.addVariation(document);
			}
			
			// serial numbers
			if (hasSerialNumbers) {
				articleRow.add(serialNumbers, 3);
			}

			// charges
			if (hasCharges) {
				articleRow.add(charge, 3);
			}

			articleRow.add($.getQtyUnit(), 2);
						
			// The picked quantity column appears only for processing deliveries, and only the
			// first line of a group shows a value.
			if (delivery.status == Delivery.DeliveryStatus.processing) {
				articleRow.add(firstRow ? $.pickedQty : "", 2);
			} 
			
			form.line(articleRow.toArray());
			return form;
		}
	}	
		

}
