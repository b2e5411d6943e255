/*
 * Holds one line of a purchase: the article quantity ordered, the quantity already handled and the
 * quantity billed. It also holds form-only values used when a receipt or bill is entered. Its
 * account, serial-number visibility and the enabling of the intake quantity are derived from the
 * article.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public final class PurchasePosition extends BusinessPosition<PurchasePosition, Purchase> {

	public static final PurchasePosition $ = Keys.of(PurchasePosition.class);
	
	@NotEmpty
	public Purchase purchase;
	
	/**
	 * Defaults to false, so a position is not optional unless marked.
	 */
	public Boolean optional = Boolean.FALSE;
	
	public StockItem stockItem;
	
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDone;
	
	@NotEmpty(zeroAllowed = true)
	public BigDecimal qtyBilled = BigDecimal.ZERO;

	@Comment("Wareneingang bei Erfassung einer Quittung / Rechnung")
	@Enabled("qtyIntakeEnabled")
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyIntake;
	
	@Decimal(2)
	@Comment("Nur bei Erfassung Ausgabe verwendet")
	public transient BigDecimal value;
	
	public transient Selection<Stock.StockRef> stockSelection; 
	
	public transient List<IntakePosition> intakePositions;
	
	@Override
	public PurchasePosition getKeys() {
		return $;
	}
	
	@Override
	public PurchasePosition getPosition() {
		// On the $ key object this returns the key for the position property; on a real position
		// it returns the position itself.
		if (Keys.isKeyObject(this)) {
			return (PurchasePosition) Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Purchase getDocument() {
		return purchase;
	}

	@Override
	public void setDocument(Purchase document) {
		this.purchase = document;
	}

	@Override
	public boolean articleNotEmpty() {
		// Returning false means a position may be saved without an article.
		return false;
	}
	
	@Override
	public Account getAccount() {
		// Positions with an article are booked to the article's expense account; positions without
		// one go to the revenue service account from the account settings.
		if (article != null) {
			return article.articleBase.accountExpense;
		} else {
			return Account.get().revenueService;
		}
	}
	
	@Override
	public boolean serialNumbersVisible() {
		// get serial numbers per goods intake
		if (EmptyObjects.isEmpty(qty)) {
			return false;
		} else if (getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean qtyIntakeEnabled() {
		// The intake quantity can be edited only for stockable articles; without an article it
		// stays disabled.
		if (article != null && article.articleBase.stockable()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// Only the reduction rules of the base position are checked.
		validateReduction(messages);
		return messages;
	}
	
}
