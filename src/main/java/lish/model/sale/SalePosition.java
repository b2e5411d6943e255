/*
 * A sale line that tracks delivered and invoiced quantities, a booking account and a finished
 * value in base currency. It plugs into the generic business-position framework by returning its
 * own key object and linking back to its Sale. Attaching the line to a sale also fills a default
 * revenue account, and validation then requires an account on article lines. Transient return
 * fields (quantity, label, price) feed getReturnValue, which yields a negative amount. updateValue
 * needs the sale to be set already, because it reads the sale's currency and VAT mode.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.ArticleBase;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.stock.StockItem;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public class SalePosition extends BusinessPosition<SalePosition, Sale> implements Validation {
	public static final SalePosition $ = Keys.of(SalePosition.class);

	@NotEmpty
	public Sale sale;

	public Boolean optional = false;

	public StockItem stockItem;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Kann die ausgelieferte Menge sein oder die erledigte Menge (bei Service)")
	public BigDecimal qtyDone;

	@Comment("Wird bei Verrechnung über Positionen hochgezezählt. Wenn ein Teilbetrag des Auftrages verrechnet wird kann dieser Wert eventuell nicht bestimmt werden. Auch bei Stornierungen kann dieser Wert ev nicht berechnet werden. Dieser Wert ist somit nur informativ und darf nicht für weitere Berechnungen verwendet werden.")
	public BigDecimal qtyInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	@Comment("Der fertig berechnete Wert dieser Position. Ist immer in Basiswährung nicht wie die anderen Werte, die in Währung des Verkaufs angegeben sind. Auch Total-Rabatte sind hier eingerechnet!")
	public BigDecimal value;
	
	@Visible("accountVisible")
	public Account account;

    /**
     * The account field is shown only when the sale books per position; a position with no sale
     * hides it.
     */
    public boolean accountVisible() {
    	if (sale != null && sale.accountByPosition) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public SalePosition getPosition() {
		// On the key object $, the key framework gets a method key named "position"; ordinary
		// instances return themselves.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Sale getDocument() {
		return sale;
	}
	
	@Override
	public void setDocument(Sale sale) {
		this.sale = sale;
		// This only fills a default, so an account chosen earlier is kept when the line is
		// attached to a sale again.
		if (account == null) {
			account = Account.get().revenueUnspecified;
		}
	}

	public transient List<DeliveryPosition> deliveryPositions;
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyReturn;
	@Visible("hasQtyReturn")
	@Size(value = 255)
	public transient String retour = "Retour";
	@Visible("hasQtyReturn")
	@Decimal(2)
	public transient BigDecimal priceReturn;

	@Visible("hasQtyReturn")
	@Decimal(2)
	public BigDecimal getReturnValue() {
		// On the key object, this registers "returnValue" as a property that depends on qtyReturn
		// and priceReturn.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "returnValue", qtyReturn, priceReturn);
		}
		// For example, qtyReturn 2 and priceReturn 15.00 give -30.00. Without a valid price or a
		// nonzero quantity the result is zero.
		if (hasQtyReturn() && InvalidValues.isValid(priceReturn)) {
			return Calculation.multiply(qtyReturn, priceReturn).negate();
		} else {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		messages.addAll(super.validate());
		// Serial numbers are checked against the available ones for every type; the account is
		// required only for article lines.
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		return messages;
	}
	
	@Override
	public boolean serialNumbersVisible() {
		ArticleBase.SerialNumberHandling serialNumberHandling = getSerialNumberHandling();
		// Serial numbers stay hidden while the quantity is empty or the article has no serial
		// number handling, or "none".
		if (EmptyObjects.isEmpty(qty) || serialNumberHandling == null ||  serialNumberHandling == ArticleBase.SerialNumberHandling.none) {
			return false;
		} else {
			return true;
		}
	}

	public boolean hasQtyReturn() {
		// The signum check treats a return quantity of 0 as no return, which also hides the return
		// fields.
		if (InvalidValues.isValid(qtyReturn) && qtyReturn.signum() != 0) {
			return true;
		} else {
			return false;
		}
	}


	public void updateValue(BigDecimal reductionFactor) {
		// The steps run in order: the reduction factor is applied to the display value, the result
		// is converted with the sale currency's exchange rate, and then, if sale prices exclude
		// VAT, it goes through calcPriceIncl. For example, display value 100, factor 0.9 and rate
		// 1.1 give about 99 before the VAT step.
		value = Calculation.multiply(getDisplayValue(), reductionFactor);
		BigDecimal exchangeRate = ExchangeRate.get(getDocument().currency);
		value = Calculation.multiply(value, exchangeRate);
		if (!Boolean.TRUE.equals(getDocument().pricesInclVat)) {
			value = Calculation.calcPriceIncl(value, getVatPercent());
		}
	}

	@Override
	public Account getAccount() {
		return account;
	}
}
