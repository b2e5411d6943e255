/*
 * Represents one received line of an intake, bound to the purchase position it fulfils and
 * optionally to a stock item. Its article comes from that purchase position, and the quantity
 * texts combine a quantity with the article unit. getQtySum totals all lines of the same purchase
 * position when the stock item uses serial numbers. createStockTrxTransaction turns the line into
 * an intake stock movement, and validate hands serial number checks to DeliveryPosition.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public class IntakePosition extends DocumentPosition<IntakePosition, Intake> implements Validation {

	public static final IntakePosition $ = Keys.of(IntakePosition.class);
	
	@Override
	public IntakePosition getKeys() { return $; }

	@NotEmpty
	public Intake intake;

	@NotEmpty
	public PurchasePosition purchasePosition;
	
	public StockItem stockItem;

	@Size(1023)
	public String text;

	@Override
	public IntakePosition getPosition() {
		// Called on the key object, it returns a method key instead of this position.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}
	
	@Override
	public Intake getDocument() {
		return intake;
	}
	
	@Override
	public void setDocument(Intake document) {
		this.intake = document;
	}

	@Override
	public BusinessPosition.PositionArticle getArticle() {
		// Null while no purchase position is set.
		return purchasePosition != null ? purchasePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		return true;
	}
	
	/**
	 * Renders the ordered quantity with the formatting of PurchasePosition.qty, followed by the
	 * article unit when an article is set, e.g. 5 and kg give "5 kg"; null without a purchase
	 * position.
	 */
	public String getPurchaseQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "purchaseQtyUnit");
		}

		if (purchasePosition != null) {
			StringBuilder s = new StringBuilder();
			s.append(Rendering.render(purchasePosition.qty, Keys.getProperty(PurchasePosition.$.qty)));
			if (purchasePosition.article != null) {
				s.append(" ").append(Rendering.render(purchasePosition.article.articleBase.articleUnit));
			}
			return s.toString();
		} else {
			return null;
		}
	}

	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyUnit");
		}
		
		// Renders this line's received quantity with its unit.
		return renderQtyUnit($.qty);
	}

	/**
	 * The value is read through the property, so the key decides which field is shown;
	 * purchasePosition must be set, and the unit is added only when both article and unit exist.
	 */
	private String renderQtyUnit(BigDecimal key) {
		Property property = Keys.getProperty(key);
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(property.getValue(this), property));
		if (purchasePosition.article != null && purchasePosition.article.articleBase.articleUnit != null) {
			s.append(" ").append(purchasePosition.article.articleBase.articleUnit.render());
		}
		return s.toString();
	}

	public BigDecimal getQtySum() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtySum", qty, stockItem);
		}
		
		// With serial numbers each line holds separate units, so quantities of every line in the
		// intake sharing the purchase position by id are summed, e.g. three lines of 1 give 3;
		// otherwise this line's own quantity is returned.
		if (stockItem != null && stockItem.isSerialNumber()) {
			return getDocument().positions.stream()
					.filter(p -> EqualsHelper.equalsById(this.purchasePosition, p.purchasePosition))
					.map(p -> p.qty)
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		} else {
			return this.qty;
		}
	}


	@Override
	public List<String> updateSerialNumberList(BigDecimal qty) {
		// The helper sizes the serial number list to the quantity; the result is stored and
		// returned.
		serialNumbers = DeliveryPosition.updateSerialNumberList(qty, this.serialNumbers);
		return serialNumbers;
	}

	/**
	 * Builds an intake movement into the given stock rather than the intake's toStock, carrying
	 * the article from the purchase position and linking back to this line; purchasePosition must
	 * be set.
	 */
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.intake;
		
		stockTrxTransaction.toArticle = purchasePosition.article;
		stockTrxTransaction.toQty = this.qty;
		stockTrxTransaction.toStock = stock;
		stockTrxTransaction.stockItem = this.stockItem;
		
		stockTrxTransaction.intakePosition = this;
		return stockTrxTransaction;
	}

	/**
	 * Starts with the full ordered quantity; intake and stock item stay unset for the caller to
	 * fill.
	 */
	public static IntakePosition from(PurchasePosition purchasePosition) {
		IntakePosition intakePosition = new IntakePosition();
		intakePosition.purchasePosition = purchasePosition;
		intakePosition.qty = purchasePosition.qty;
		return intakePosition;
	}

	/**
	 * Always returns a list, which is empty when the serial numbers pass.
	 */
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		DeliveryPosition.validateSerialNumbers(messages, $.serialNumbers, this.serialNumbers, null);
		
		return messages;
	}
}
