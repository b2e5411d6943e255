/*
 * Holds one booking line of a bill: expense account, net and gross amounts and VAT percent, with
 * VAT derived as gross minus net. validate checks the percent and whether the three values fit
 * together, and suitableFor tells whether an article's expense account and VAT percent match this
 * line.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public class BillTotalPosition implements Validation {

    public static final BillTotalPosition $ = Keys.of(BillTotalPosition.class);

    /**
     * Back reference set by the bill when it creates the line; transient, so it is not stored with
     * the line.
     */
    public transient Bill bill;

    @NotEmpty
    public Account account;

    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal valueExclVat;

    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal valueInclVat;

    @Decimal(value = 2, minDecimals = 1)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal vatPercent;

    public BigDecimal getVat() {
        // Example: gross 108.10 and net 100.00 give a VAT of 8.10.
        return Calculation.subtract(valueInclVat, valueExclVat);
    }

    public List<ValidationMessage> validate() {
        // The first failing rule wins: a percent of 100 or more flags only the percent, otherwise
        // an implausible combination flags net and percent; null means valid.
        if (InvalidValues.isValid(vatPercent) && vatPercent.compareTo(Calculation.HUNDRED) >= 0) {
            return List.of(Validation.createInvalidValidationMessage($.vatPercent));
        } else if (!Calculation.plausible(valueExclVat, vatPercent, valueInclVat)) {
            return List.of(Validation.createInvalidValidationMessage($.valueExclVat), Validation.createInvalidValidationMessage($.vatPercent));
        }
        return null;
    }

    public boolean suitableFor(Bill bill, Article article) {
        if (!EqualsHelper.equalsById(this.account, article.articleBase.accountExpense)) {
            return false;
        }
        // The rate is looked up for the bill's year, or the current year when the bill date is
        // invalid, so one article can match different lines in different years.
        BigDecimal vatPercent = article.articleBase.vat.getVatPercent(InvalidValues.isValid(bill.date) ? bill.date.getYear() : Year.now().getValue());
        if (!EqualsHelper.equals(this.vatPercent, vatPercent)) {
            return false;
        }
        return true;
    }

}
