/*
 * Models a business year by inclusive start and end dates, a short name and a closing transaction;
 * the year stays open while closeTrx is empty. Two transactions find the newest open year and the
 * newest closed year by end date. The static helpers use these to find the year for a date and to
 * decide whether a date may still be booked. The transient fields drive the opening balance form:
 * accounts and businessYearEditMode must be set before calling getAccountPairs or getSaldo.
 * getAccountPairs arranges accounts starting with digit 1 on the left and digit 2 on the right,
 * and getSaldo sums the balances.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.DboBase;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYear extends DboBase implements Code, Rendering, Validation, Comparable<BusinessYear> {
    public static final BusinessYear $ = Keys.of(BusinessYear.class);

    public Integer id;

    @Comment("Startdatum, inklusive. Beispiel 1.1.2025")
    @NotEmpty
    public LocalDate start;

    @Comment("Enddatum, inklusive. Beispiel 31.12.2025")
    @NotEmpty
    public LocalDate end;

    @Comment("2025 oder 2025/26")
    @Size(7)
    @NotEmpty
    public String name;

    @Comment("Abschliessende Gewinn-/Verlustbuchung. Nur falls leer dürfen für dieses Jahr noch Buchungen getätigt werden")
    public AccountTrx.AccountTrxRef closeTrx;

    public transient VatMethod.VatMethodType vatMethodType;

    @Size(12)
    @Comment("Erforderlich falls MwSt")
    @Visible("hasVatMethod")
    public transient String uid;

    /**
     * One row of the opening balance form: left holds an account whose number starts with 1, right
     * one that starts with 2. Either side may be null.
     */
    public static class AccountPair {
        public static final AccountPair $ = Keys.of(AccountPair.class);
        public Account left;
        public Account right;
    }

    /**
     * Returns the open year (closeTrx null) with the latest end date, or null when every year is
     * closed or none exists.
     */
    public static class GetLastOpenBusinessYear implements Transaction<BusinessYear> {
        private static final long serialVersionUID = 1L;

        @Override
        public BusinessYear execute() {
            List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class,
                    By.field(BusinessYear.$.closeTrx, null).order(BusinessYear.$.end, false).limit(1));

            return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
        }
    }

    /**
     * Returns the closed year with the latest end date, or null if no year has been closed; openAt
     * relies on this.
     */
    private static class GetLastClosedBusinessYear implements Transaction<BusinessYear> {
        private static final long serialVersionUID = 1L;

        @Override
        public BusinessYear execute() {
            List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class,
                    By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null)
                            .order(BusinessYear.$.end, false).limit(1));
            return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
        }
    }

    /**
     * einzelfirmaVereinfacht hides the right-hand column and shows only first-year relevant
     * accounts; kompletterKontoRahmen shows every account on both sides.
     */
    public enum BusinessYearEditMode {
        einzelfirmaVereinfacht, kompletterKontoRahmen;

        public boolean showPassive() {
            return this != BusinessYearEditMode.einzelfirmaVereinfacht;
        }

        public boolean showAll() {
            return this == BusinessYearEditMode.kompletterKontoRahmen;
        }
    }

    public transient List<Account> accounts;
    public transient List<AccountPair> accountPairs;

    public transient BusinessYearEditMode businessYearEditMode;

    /**
     * Left and right use separate counters, so both columns fill from the top of the same rows.
     * For example, accounts 1000, 1020 and 2000 give rows [1000|2000] and [1020|null]. An account
     * is taken when showAll is set or when it is relevant for the first business year.
     */
    public List<AccountPair> getAccountPairs() {
        int countActive = 0;
        int countPassive = 0;

        List<AccountPair> accountPairs = new ArrayList<>();

        for (Account account : accounts) {
            if (businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account)
                    || businessYearEditMode.showAll() && account.isGroup && containsVisibleAccount(account)) {
                if (account.getFirstDigit() == 1) {
                    if (countActive >= accountPairs.size()) {
                        accountPairs.add(new AccountPair());
                    }
                    accountPairs.get(countActive++).left = account;
                } else if (businessYearEditMode.showPassive() && account.getFirstDigit() == 2) {
                    if (countPassive >= accountPairs.size()) {
                        accountPairs.add(new AccountPair());
                    }
                    accountPairs.get(countPassive++).right = account;
                }
            }
        }

        return accountPairs;
    }

    /**
     * Tells whether any account that passes the same visibility test lies in the group's number
     * range, where the start is inclusive and the end exclusive.
     */
    private boolean containsVisibleAccount(@NotNull Account group) {
        final Account.AccountRange accountRange = Account.getRange(group.number);

        for (Account account : accounts) {
            if (businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account)) {
                if (account.number >= accountRange.start() && account.number < accountRange.endExclusive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public transient Boolean showDelimitations;

    public transient BigDecimal saldoOpening;

    public boolean saldoVisible() {
        return businessYearEditMode != BusinessYearEditMode.einzelfirmaVereinfacht && end != null ? true : false;
    }

    @Visible("saldoVisible")
    @Decimal(2)
    public BigDecimal getSaldo() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "saldo", accounts, accountPairs);
        } else {
            // Only non-group balance accounts add their saldo, so group rows do not add to the
            // total.
            return LisheaneRepository.sum(accounts.stream().filter(x -> x.isBalance() && !Boolean.TRUE.equals(x.isGroup)),
                    x -> x.saldo);
        }
    }

    public LocalDate getCreateDate() {
        if (Keys.isKeyObject(this)) {
            return (LocalDate) Keys.methodOf(this, "createDate", createDate);
        } else {
            // Drops the time part of the creation timestamp.
            return createDate.toLocalDate();
        }
    }

    public LocalDate getClosingDate() {
        if (Keys.isKeyObject(this)) {
            return (LocalDate) Keys.methodOf(this, "closingDate", closeTrx);
        } else {
            // The closing date is the day the closing transaction was created, not its booking
            // date.
            return closeTrx != null ? closeTrx.createDate.toLocalDate() : null;
        }
    }

    @Decimal(2)
    public BigDecimal getProfitLoss() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "profitLoss", closeTrx);
        } else {
            if (closeTrx == null) {
                return null;
            } else {
                // A closing booked with the profit/loss account on the haben side has its amount
                // negated; for example, amount 1200 then gives -1200.
                return EqualsHelper.equalsById(Account.get().profitLoss, closeTrx.habenAccount)
                        ? closeTrx.amount.negate()
                        : closeTrx.amount;
            }
        }
    }

    public boolean hasVatMethod() {
        return vatMethodType != null && vatMethodType != VatMethod.VatMethodType.none;
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> validationMessages = new ArrayList<>();

        // Checks run only when both dates are set and valid. For example, 1.1.2025 to 31.12.2025
        // is 0 years and 11 months, so it is accepted. 1.1.2025 to 31.3.2025 counts only 2 full
        // months, so it is rejected.
        if (start != null && end != null) {
            if (!InvalidValues.isInvalid(start) && !InvalidValues.isInvalid(end)) {
                if (end.compareTo(start) <= 0) {
                    // Enddatum liegt nicht nach Startdatum
                    validationMessages.add(Validation.createInvalidValidationMessage($.end));
                } else if (ChronoUnit.YEARS.between(start, end) > 1) {
                    // Zeitraum zwei Jahre oder länger
                    validationMessages.add(Validation.createInvalidValidationMessage($.end));
                } else if (ChronoUnit.MONTHS.between(start, end) < 3) {
                    // Zeitraum weniger als 3 Monate
                    validationMessages.add(Validation.createInvalidValidationMessage($.end));
                }
            }

        }

        if (name != null) {
            // Four or seven characters match the two forms from getStandardName, such as 2025 or
            // 2025/26.
            if (name.length() != 4 && name.length() != 7) {
                validationMessages.add(Validation.createInvalidValidationMessage($.start));
            }
        }

        return validationMessages;
    }

    @Override
    public CharSequence render() {
        return name;
    }

    @Override
    public int compareTo(BusinessYear o) {
        // The result is negated, so sorting puts the newest start first; getAt depends on this
        // order.
        return -start.compareTo(o.start);
    }

    /**
     * Both bounds count as inside; for example, the end date itself is contained.
     */
    public boolean contains(@NotNull LocalDate date) {
        return !start.isAfter(date) && !end.isBefore(date);
    }

    public Criteria criteria(LocalDate dateKey) {
        // dateKey must be a key property, such as a date field of $, or the method throws
        // IllegalArgumentException.
        if (!Keys.isKeyObject(dateKey)) {
            throw new IllegalArgumentException();
        }

        Criteria businessYearCriteria = By.field(dateKey, FieldOperator.greaterOrEqual, start);

        // An open year has only a lower bound. A closed year is also capped at the booking date of
        // its closing transaction.
        if (closeTrx != null) {
            businessYearCriteria = businessYearCriteria
                    .and(By.field(dateKey, FieldOperator.lessOrEqual, closeTrx.date));
        }

        return businessYearCriteria;
    }

    /**
     * A start of 1.7.2025 and an end of 30.6.2026 give 2025/26. A null end, or both dates in one
     * year, give just 2025.
     */
    public static String getStandardName(@NotNull LocalDate start, @Nullable LocalDate end) {
        String name = String.valueOf(start.getYear());

        if (end != null) {
            boolean isCalendarYear = start.getYear() == end.getYear();
            if (!isCalendarYear) {
                String year = String.valueOf(end.getYear());
                name += "/" + year.substring(year.length() - 2, year.length());
            }
        }

        return name;
    }

    public static BusinessYear getAt(LocalDate date) {
        // If years overlap, findAny may return any one of the years containing the date.
        Optional<BusinessYear> containingYear = Codes.get(BusinessYear.class).stream()
                .filter(businessYear -> !businessYear.start.isAfter(date) && !businessYear.end.isBefore(date))
                .findAny();

        // If no year contains the date, the fallback uses the newest-first order from compareTo.
        // It returns the latest year that started on or before the date, or null if the date is
        // before every year.
        return containingYear.orElseGet(() -> {
            Optional<BusinessYear> startedYear = Codes.get(BusinessYear.class).stream().sorted()
                    .filter(businessYear -> !businessYear.start.isAfter(date))
                    .findFirst();

            return startedYear.orElse(null);
        });
    }

    public static boolean openAt(@NotNull LocalDate date) {
        BusinessYear lastClosedBusinessYear = Backend.execute(new GetLastClosedBusinessYear(), true);
        // A date is open only if it falls strictly after the booking date of the newest closing.
        // When no year is closed yet, every date is open.
        return (lastClosedBusinessYear != null) ? lastClosedBusinessYear.closeTrx.date.isBefore(date) : true;
    }
}
