/*
 * Models one line of a delivery: a link to the sale position it picks for, a name copied from the
 * sale text, quantity fields and transient state filled in while picking. The static from method
 * builds positions from a sale position, taking the qty of a bundle part from the bundle that owns
 * it. During picking, validate checks selectedQty against remainingQty and the chosen stock entry,
 * and calls closeable when the delivery is being closed. The createStockTrxTransaction methods
 * turn the picked qty into a delivery stock movement, or into its reversal with the qty negated.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.Calculation;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.DocumentPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

@Comment("Hinweis zu Qty: Enthält bei Status open die Menge die gerüstet werden soll. Bei Status processing und closed wird angezeigt wieviel gerüstet worden ist")
public class DeliveryPosition extends DocumentPosition<DeliveryPosition, Delivery> implements Validation {

	/**
	 * Key object for property lookups; the getters below check Keys.isKeyObject so that, when
	 * called on $, they return a method key instead of computing a value.
	 */
	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);

	public static final int NAME_SIZE = AnnotationUtil.getSize(Keys.getProperty($.name));
	
	@NotEmpty
	public Delivery delivery;

	@NotEmpty
	public SalePosition salePosition;

	public StockItem stockItem;

	@Size(255)
	@Comment("Kopie der Artikelbeschreibung")
	@NotEmpty
	public String name;

	@Comment("Vorschlag woher die Artikel gerüstet werden sollen. Kann leer sein")
	public Stock.StockRef stock;

	@Override
	public DeliveryPosition getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPosition() {
		// On the $ key object this yields a method key for "position", so the framework can refer
		// to this getter; on real instances it is the position itself.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}

	@Override
	public Delivery getDocument() {
		return delivery;
	};

	@Override
	public void setDocument(Delivery document) {
		this.delivery = document;
	}

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal pickedQty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyStock = BigDecimal.ZERO;
	
	@Override
	public PositionArticle getArticle() {
		return salePosition != null ? salePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		// Serial numbers are shown only once some qty is selected and the article's serial number
		// handling is not none.
		return !EmptyObjects.isEmpty(selectedQty) && getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
	}
	
	public boolean isQtyOnePiece() {
		// compareTo makes 1.000 count as one, where equals would not; a position without an
		// article only needs the qty to be one.
		return qty != null && qty.compareTo(BigDecimal.ONE) == 0 && (salePosition.article == null || (salePosition.article.articleBase.articleUnit != null && StringUtils.equals("C62", salePosition.article.articleBase.articleUnit.id)));
	}
	
	public String getQtyUnit() {
		// Bundle rows render an empty unit; other rows render qty followed by the article unit.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "qtyUnit") :
			isBundle ? "" : renderQtyUnit($.qty);
	}

	public String getSaleQtyUnit() {
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "saleQtyUnit") : renderQtyUnit($.salePosition.qty);
	}

	private String renderQtyUnit(BigDecimal key) {
		Property property = Keys.getProperty(key);
		StringBuilder s = new StringBuilder();
		// Reads the value of the given key from this instance, so a chained key such as
		// $.salePosition.qty goes through salePosition; qty 2 with a unit rendering as u gives "2
		// u".
		s.append(Rendering.render(property.getValue(this), property));
		if (salePosition.article != null && salePosition.article.articleBase.articleUnit != null)
			s.append(" ").append(salePosition.article.articleBase.articleUnit.render());
		return s.toString();

	}

	/**
	 * Transient, so it is not stored; set on part rows to point at their bundle row.
	 */
	public transient DeliveryPosition bundlePosition; // part of bundle, this is the parent

	public transient boolean isBundle;

	public void setNameMaxLength(String name) {
		this.name = name;
		// Keeps the stored name within the column size, e.g. a 300 character text keeps its first
		// 255 characters.
		if (this.name != null && this.name.length() > NAME_SIZE) {
			this.name = this.name.substring(0, NAME_SIZE);
		}
	}

	public String getQtyOrderedText() {
		// Article parts show no ordered qty, only their bundle row does.
		return salePosition.type != PositionType.articlePart ? Rendering.toString(salePosition.qty, Keys.getProperty(SalePosition.$.qty)) : null;
	}
	
	public String getQtyOpenText() {
		// Open qty is the ordered qty minus qtyDelivered, e.g. 10 ordered and 4 delivered shows 6;
		// bundle rows show nothing.
		return !isBundle ? Rendering.toString(Calculation.subtract(salePosition.qty, qtyDelivered), Keys.getProperty($.qty)) : null; 
	}

	public String getQtyText() {
		return !isBundle ? Rendering.toString(qty, Keys.getProperty($.qty)) : null;
	}

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal remainingQty;

	public transient StockQtySelection stockQtySelection;

	@Override
	public List<ValidationMessage> validate() {
		// Bundle rows are not validated and get null instead of an empty list.
		if (isBundle) {
			return null;
		}
		List<ValidationMessage> messages = new ArrayList<>();
		boolean selectedQtyValid = true;

		// Stays zero unless a stock entry with valid item text is selected, which makes any
		// positive selectedQty exceed it.
		BigDecimal stockQty = BigDecimal.ZERO;

		if (stockQtySelection != null) {
			if (stockQtySelection.selectedValue != null) {
				if (InvalidValues.isInvalid(stockQtySelection.selectedValue.itemText)) {
					messages.add(Validation.createInvalidValidationMessage($.stockQtySelection));
				} else {
					stockQty = stockQtySelection.selectedValue.qty;
				}
			}
		}

		if (selectedQty != null) {
			// A negative qty, or one above remainingQty, is invalid: with 5 remaining, 6 fails; a
			// null remainingQty sets no upper bound.
			if (selectedQty.signum() < 0 || (remainingQty != null && remainingQty.compareTo(selectedQty) < 0)) {
				selectedQtyValid = false;
			}
			if (selectedQty.signum() > 0 && stockQtySelection != null) {
				// With a positive qty but no stock entry chosen: if there are no entries at all
				// the qty itself is invalid, otherwise the selection is reported as empty.
				if (stockQtySelection.selectedValue == null) {
					if (stockQtySelection.values == null || stockQtySelection.values.isEmpty()) {
						selectedQtyValid = false;
					} else {
						messages.add(Validation.createEmptyValidationMessage($.stockQtySelection));
					}
				} else {
					// The qty may not exceed the chosen stock entry, e.g. 3 in stock and 4
					// selected fails.
					selectedQtyValid &= selectedQty.compareTo(stockQty) <= 0;
				}
			}
		}

		// Closing requires the picks across all rows of this sale position to match remainingQty
		// exactly.
		if (delivery.closingAction == Delivery.ClosingAction.close) {
			selectedQtyValid &= closeable();
		}

		if (!selectedQtyValid) {
			messages.add(Validation.createInvalidValidationMessage($.selectedQty));
		}

		// Serial numbers are checked against availableSerialNumbers even when the qty is already
		// invalid.
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		
		return messages;
	}

	/**
	 * Sums the valid selectedQty of every position in the delivery sharing this sale position id,
	 * so split picks of one sale position count together. Example: 2 + 3 against remainingQty 5 is
	 * closeable, 4 is not. A missing remainingQty counts as 0, as for a position without qty.
	 */
	public boolean closeable() {
		{
			BigDecimal sumForPosition = BigDecimal.ZERO;
			for (DeliveryPosition position : delivery.positions) {
				if (position.salePosition.id.equals(salePosition.id)) {
					if (InvalidValues.isValid(position.selectedQty)) {
						sumForPosition = sumForPosition.add(position.selectedQty);
					}
				}
			}
			// compareTo treats 5 and 5.00 as equal.
			if (sumForPosition.compareTo(remainingQty != null ? remainingQty : BigDecimal.ZERO) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an unsaved delivery movement taking qty of the sale article out of the given stock,
	 * linked back to this row and its stockItem.
	 */
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.delivery;
		stockTrxTransaction.fromArticle = salePosition.article;
		stockTrxTransaction.fromQty = qty;
		stockTrxTransaction.fromStock = stock;
		stockTrxTransaction.stockItem = stockItem;
		stockTrxTransaction.deliveryPosition = this;
		return stockTrxTransaction;
	}

	public StockTrxTransaction createStornoStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = createStockTrxTransaction(stock);
		// The reversal repeats every field with the qty negated, e.g. 3 becomes -3.
		stockTrxTransaction.fromQty = stockTrxTransaction.fromQty.negate();
		return stockTrxTransaction;
	}

	public static List<DeliveryPosition> from(Sale sale, SalePosition salePosition) {
		// Sale positions whose article base is not an article yield no rows; positions without an
		// article still get one.
		if (salePosition.article != null && !salePosition.article.articleBase.isArticle()) {
			return List.of();
		}
		DeliveryPosition deliveryPosition = new DeliveryPosition();
		deliveryPosition.salePosition = salePosition;
		deliveryPosition.setNameMaxLength(salePosition.text);
		if (salePosition.type != PositionType.articlePart) {
			// Ordinary positions deliver the ordered qty.
			deliveryPosition.qty = salePosition.qty;
		} else {
			// walk back to the bundle position that owns this part
			int bundleIndex = sale.positions.indexOf(salePosition) - 1;
			while (bundleIndex > 0 && sale.positions.get(bundleIndex).type == PositionType.articlePart) {
				bundleIndex--;
			}		
			// A part's qty is the bundle qty times the part qty per bundle, e.g. 3 bundles of 2
			// give 6; the walk never goes below index 0.
			deliveryPosition.qty = sale.positions.get(bundleIndex).qty.multiply(salePosition.qty);

		}
		return List.of(deliveryPosition);		
	}

	
}
