/*
 * Holds one line of a turnover tax declaration: an activity, its tax rate and the turnover taxed
 * at that rate. It derives a displayable percentage and the tax amount from them. grossOrNet is
 * transient and decides whether turnover already includes the tax.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import lish.frontend.document.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class TurnoverTaxRate {

	public static final TurnoverTaxRate $ = Keys.of(TurnoverTaxRate.class);

	@Size(100)
	public String activity;
	@Size(5)
	@Decimal(2)
	@NotEmpty
	public BigDecimal taxRate;
	@Decimal(value = 2, minDecimals = 1)
	@NotEmpty
	public BigDecimal turnover;

	public String getVatPercent() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "vatPercent", $.taxRate);
		} else {
			return Rendering.render(taxRate, Keys.getProperty($.taxRate)) + " %";
		}
	}

	public transient GrossOrNet grossOrNet;

	@Decimal(value = 2, minDecimals = 2)
	public BigDecimal getResult() {
		// On the $ key object this returns a key that depends on rate and turnover. Otherwise it
		// returns null until both are set. Any grossOrNet other than Brutto, including null, adds
		// the tax on top of the turnover.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "result", $.taxRate, $.turnover);
		else {
			if (taxRate == null || turnover == null)
				return null;
			if (grossOrNet == GrossOrNet.Brutto) {
				return Calculation.calcIncludedVat(turnover, taxRate);
			} else
				return Calculation.calcAdditionalVat(turnover, taxRate);
		}
	}
}
