/*
 * Models one ledger account, with its number, group flag, currency and stored saldo, and the soll
 * and haben views that follow from the sign of that saldo. The saldo at a given date is not
 * summed; it is read from the running saldo stored on the newest AccountTrx touching the account
 * on or before that date. For profit/loss accounts, that saldo drops to zero once it is older than
 * the start date from GetAccountingStartDateTransaction. AccountRange and getRange turn a group
 * number into a number interval by scaling it up to the non-group start taken from
 * AccountConfiguration. The opening methods find, read and replace a balance account's opening
 * transaction per BusinessYear: the old one is stornoed before a new one is created.
 */
package lish.model.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountStornoTransaction;
import lish.frontend.finance.BusinessYearCreator;
import lish.model.admin.Settings;
import lish.model.common.Dbo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadOneTransaction;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.query.Query;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Account extends Dbo implements Code, Rendering, Validation {

    // KEYS
    public static final Account $ = Keys.of(Account.class);
    // FIELDS
    public Integer id;
    /**
     * The first digit drives classification: up to 2 counts as balance (isBalance), 3 to 8 as
     * profit/loss (isProfitLoss), and 2 and 3 also flip the sign in getAmount.
     */
    @NotEmpty
    @Width(70)
    @Comment("1: Aktiven, 2: Passiven, 3-9: Erfolgskonten")
    public Integer number;
    @NotEmpty
    public Boolean isGroup = false;
    @NotEmpty
    public Boolean essential = false;
    @NotEmpty
    @Size(255)
    @Width(250)
    public String name;
    @NotEmpty
    @Size(3)
    @Width(50)
    public String currency;
    /**
     * Positive means soll (debit) and negative means haben (credit); getSoll, getHaben and their 0
     * variants all split on this sign.
     */
    @NotEmpty(zeroAllowed = true)
    @Decimal(2)
    @Comment("Saldo in Basiswährung")
    public BigDecimal saldo = BigDecimal.ZERO;
    @NotEmpty(zeroAllowed = true)
    @Decimal(2)
    @Comment(value = "Saldo in Währung des Kontos")
    public BigDecimal saldoCcy = BigDecimal.ZERO;

    /**
     * Transient, so it is not stored with the account.
     */
    public transient BankAccount bankAccount;

    /**
     * @return Kontonummer als String
     */
    @Width(70)
    public String getNumberString() {
        // On the key object this returns a property key for "numberString" instead of a value; the
        // other getters below follow the same pattern.
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "numberString");
        }
        // Unboxing throws NullPointerException while number is still null.
        return Integer.toString(number);
    }

    @Decimal(2)
    public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll");
        }
        // Only a positive saldo is shown as soll, so a column can stay empty: saldo 50 gives 50,
        // saldo 0 or -50 gives null.
        return saldo != null && saldo.signum() > 0 ? saldo : null;
    }

    @Decimal(2)
    public BigDecimal getSoll0() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll0");
        }
        // Never null, for editing; setSoll0 writes the value straight back into saldo.
        return saldo != null ? saldo : BigDecimal.ZERO;
    }
    
    public void setSoll0(BigDecimal soll) {
        this.saldo = soll;
    }

    @Decimal(2)
    public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben");
        }
        // Haben is shown as a positive figure: saldo -50 gives 50, while 0 or a positive saldo
        // gives null.
        return saldo != null && saldo.signum() < 0 ? saldo.negate() : null;
    }

    @Decimal(2)
    public BigDecimal getHaben0() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben0");
        }
        // Unlike getHaben, a positive saldo is also negated, so saldo 20 gives -20; setHaben0
        // negates again, so the pair round-trips.
        return saldo != null ? saldo.negate() : BigDecimal.ZERO;
    }
    
    public void setHaben0(BigDecimal haben) {
        // Haben 30 is stored as saldo -30; null stays null.
        this.saldo = haben != null ? haben.negate() : null;
    }

    @Decimal(2)
    public BigDecimal getAmount() {
        if (Keys.isKeyObject(this)) {
            // Passes saldo and number as the properties that amount depends on.
            return (BigDecimal) Keys.methodOf(this, "amount", saldo, number);
        }
        // An invalid saldo yields null rather than a misleading number.
        if (!InvalidValues.isValid(saldo)) {
            return null;
        }
        int firstDigit = getFirstDigit();
        // Returns the balance in its natural sign: accounts starting with 2 or 3 carry credit
        // balances, so number 3200 with saldo -500 gives 500.
        return (firstDigit == 2 || firstDigit == 3) ? saldo.negate() : saldo;
    }

    @Override
    public CharSequence render() {
        return getNumberString() + " - " + name;
    }

    // SALDO
    
    public BigDecimal getSaldo(Repository repository, LocalDate date) {
        return getSaldo(repository, date, true);
    }
    
    public BigDecimal getSaldoCcy(Repository repository, LocalDate date) {
        // The main-currency saldo is used only when the account's currency is the tenant currency;
        // otherwise the saldo comes from AccountTrxCcy.
        return getSaldo(repository, date, Settings.get().currency.equals(currency));
    }

    /**
     * Returns the running saldo stored on the last transaction, so it is only correct if every
     * booking kept those saldo fields up to date.
     */
    private BigDecimal getSaldo(Repository repository, LocalDate date, boolean mainCcy) {
        AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
        if (lastAccountTrx == null) {
            return BigDecimal.ZERO;
        }
        boolean tooOld = false;
        // Profit/loss accounts restart each period, so a last booking dated before the accounting
        // start counts as zero; balance accounts carry their saldo forward.
        if (isProfitLoss()) {
            LocalDate startDate = new GetAccountingStartDateTransaction(date).execute();
            tooOld = startDate != null && lastAccountTrx.date.isBefore(startDate);
        }
        if (!tooOld) {
            // The account may be either side of the transaction; ids decide which stored saldo
            // belongs to it.
            boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount);
            if (mainCcy) {
                return isSoll ? lastAccountTrx.sollAccountSaldo : lastAccountTrx.habenAccountSaldo;
            } else {
                // AccountTrxCcy is read with the same id as its AccountTrx.
                AccountTrxCcy lastAccountTrxCcy = repository.read(AccountTrxCcy.class, lastAccountTrx.id);
                return isSoll ? lastAccountTrxCcy.sollAccountSaldoCcy : lastAccountTrxCcy.habenAccountSaldoCcy;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

        
    /**
     * Runs two queries, one for non-opening and one for opening transactions, and takes the newest
     * of each. The opening one wins only when it is strictly later. On the same date the
     * non-opening one is returned, and when only one kind exists, that one is returned.
     */
    private AccountTrx getLastAccountTrxBefore(Repository repository, LocalDate date) {
        List<AccountTrx> lastNoOpeningTransactionList = repository.find(AccountTrx.class, createLastAccountTrxBeforeQuery(date, false));
        List<AccountTrx> lastOpeningTransactionList = repository.find(AccountTrx.class, createLastAccountTrxBeforeQuery(date, true));

        AccountTrx lastNoOpeningTransaction = !lastNoOpeningTransactionList.isEmpty() ? lastNoOpeningTransactionList.get(0) : null;
        AccountTrx lastOpeningTransaction = !lastOpeningTransactionList.isEmpty() ? lastOpeningTransactionList.get(0) : null;
        
        if (lastNoOpeningTransaction != null) {
            if (lastOpeningTransaction != null && lastNoOpeningTransaction.date.compareTo(lastOpeningTransaction.date) < 0) {
                return lastOpeningTransaction;
            } else {
                return lastNoOpeningTransaction;
            }
        } else {
            return lastOpeningTransaction;
        }
    }
    
    /**
     * The date bound is inclusive; ordering by date and then id, both descending, with limit 1
     * picks the latest booking, and id breaks ties within a day.
     */
    private Query createLastAccountTrxBeforeQuery(LocalDate date, boolean opening) {
        return By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date)
                .and(By.field(AccountTrx.$.sollAccount, this).or(By.field(AccountTrx.$.habenAccount, this)))
                .and(By.field(AccountTrx.$.type, opening ? FieldOperator.equal : FieldOperator.notEqual, AccountTrx.AccountTrxType.opening))
                .order(AccountTrx.$.date, false)
                .order(AccountTrx.$.id, false)
                .limit(1);
    }

    // Methoden
    public static Account get(final int number) {
        // Looks the account up by its number rather than its id.
        ReadOneTransaction<Account> transaction = new ReadOneTransaction<>(Account.class, By.field($.number, number), false);
        return Backend.execute(transaction, true);
    }

    public String getSortString() {
        // Pads the number with '\0' to six characters, so that comparing strings nests members
        // after their group: "1" sorts before "10", and "10" before "1000".
        return StringUtils.padRight(Integer.toString(number), 6, '\0');
    }

    public int getFirstDigit() {
        // Divides by 10 until one digit remains: 3210 → 321 → 32 → 3; values below 10 are returned
        // unchanged.
        int digit = number;
        while (digit > 9) {
            digit = digit / 10;
        }
        return digit;
    }

    /**
     * reprasentiert alle Konten einer bestimmten Gruppe (von/bis exklusiv)
     * 
     */
    public static record AccountRange(int start, int endExclusive) {
        /**
         * Passing this (null) to getAccounts disables the active filter.
         */
        public static final Boolean ACTIVE_AND_INACTIVE = null;
                
        public boolean contains(int number) {
            // The start is inclusive and the end exclusive: AccountRange(1000, 1100) contains 1099
            // but not 1100.
            if (start <= number && endExclusive > number) {
                return true;
            }
            return false;
        }

        public boolean contains(Account account) {
            return contains(account.number);
        }

        public List<Account> getAccounts(Boolean active) {
            // A null active applies no filter; true or false restricts the result to that state.
            Criteria criteriaActive = active != null ? By.field(Account.$.active, active) : By.ALL;
            
            // The intersection cast makes the lambda both a Transaction and Serializable for
            // Backend.execute; results are ordered by number.
            return Backend.execute((Transaction<List<Account>> & Serializable) () -> 
                Backend.getInstance().getRepository().find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, start)
                        .and(By.field(Account.$.number, FieldOperator.less, endExclusive))
                        .and(criteriaActive)
                        .order(Account.$.number)
                ), true);
        }

    }

    public static AccountRange getRange(int accountGroupNumber) {
        // Uses the configured number length, so the result depends on AccountConfiguration.
        return getRange(accountGroupNumber, Account.get().getNonGroupAccountNumberStart());
    }

    /**
     * Multiplies the group number and the range size by 10 until the number reaches the non-group
     * start. With start 1000, group 10 becomes 1000 with size 100, giving [1000, 1100), and group
     * 3 gives [3000, 4000). A number already at or above the start gives the single-number range
     * [n, n+1).
     */
    public static AccountRange getRange(int accountGroupNumber, int nonGroupAccountNumberStart) {
        int rangeStart = accountGroupNumber;
        int rangeSize = 1;
        while (rangeStart < nonGroupAccountNumberStart) {
            rangeStart = rangeStart * 10;
            rangeSize = rangeSize * 10;
        }
        int rangeEnd = rangeStart + rangeSize;
        return new AccountRange(rangeStart, rangeEnd);
    }
    
    public boolean contains(@NotNull Account account) {
        // Only group accounts have a range; calling this on a normal account throws.
        if (!isGroup) {
            throw new IllegalArgumentException("Konto ist keine Gruppe");
        }
        AccountRange accountRange = getRange(number);
        return accountRange.contains(account.number);
    }

    /**
     * @return True, wenn Konto 1 oder 2
     */
    public boolean isBalance() {
        // Any first digit up to 2 qualifies.
        return getFirstDigit() <= 2 ? true : false;
    }

    /**
     * @return True, wenn Konto 3-8
     */
    public boolean isProfitLoss() {
        // First digit 9 is excluded, as are balance accounts.
        return getFirstDigit() >= 3 && getFirstDigit() < 9 ? true : false;
    }

    public boolean isTenantCurrency() {
        return StringUtils.equals(currency, Settings.get().currency);
    }

    /* RENDERING */
    public transient boolean bold = false;

    public Collection<FontStyle> getFontStyles() {
        // Null means no special style; a group account is bold even without the transient bold
        // flag.
        return bold || Boolean.TRUE.equals(isGroup)? BOLD : null;
    }

    // VALIDATION
    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> validationMessages = new ArrayList<>();
        // Only membership in the active currencies is checked here; a null currency produces no
        // message from this method.
        if (currency != null && !Settings.get().getActiveCurrencies().contains(currency)) {
            validationMessages.add(Validation.createInvalidValidationMessage($.currency));
        }
        return validationMessages;
    }
    
    // OPENING
    
    /**
     * Returns the opening account trx,of the given business year.
     * If multiple trx are find with this attributes, a IllegalStateExcpetion is thrown.
     * 
     * @param businessYear the business year in which to find the opening trx
     * @return the opening trx
     */
    public @Nullable AccountTrx getOpeningTransaction(@Nullable BusinessYear businessYear) {
        // A null year returns null without any backend call.
        if (businessYear == null) {
            return null;
        }
        return Backend.execute((Transaction<AccountTrx> & Serializable) () -> {
            // Accounts starting with 1 hold their opening on the soll side; all others hold it on
            // the haben side.
            boolean active = this.getFirstDigit() == 1;
            List<AccountTrx> trxs = Backend.getInstance().getRepository().find(AccountTrx.class, 
                By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening)
                .and(businessYear.criteria(AccountTrx.$.date))
                .and(By.field(active ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount, this))
            );
            // remove the stornoed
            trxs = trxs.stream().filter(t -> {
                // Drops transactions that have an AccountStornoTrx with the same id, and negative
                // amounts, which AccountTrx describes as storno entries.
                return Backend.getInstance().getRepository().read(AccountStornoTrx.class, t.id) == null && t.amount.signum() >= 0;
            }).toList();
            // More than one remaining opening is treated as corrupt data rather than being picked
            // from.
            if (trxs.size() > 1) {
                throw new IllegalStateException("Business year " + businessYear.name + " has " + trxs.size() +
			    " opening transactions on account " + number + " (id: " + id + ")"
                );
            }
            return !trxs.isEmpty() ? trxs.get(0) : null;
        }, true);
    }
    
    /**
     * Returns the opening saldo of this account for the given business year i.e.
     * a debit account returns a positive amount, a credit account a negative.
     * 
     * @param businessYear the business year which opening saldo to get
     * @return the opening saldo in main currency
     */
    public @NotNull BigDecimal getOpeningSaldo(@NotNull BusinessYear businessYear) {
	AccountTrx openingTransaction = getOpeningTransaction(businessYear);
	if (openingTransaction == null) {
	    return BigDecimal.ZERO;
	}
	BigDecimal amount = openingTransaction.amount;
	// The stored amount is absolute; for an account starting with 2, an opening of 500 gives -500.
	return getFirstDigit() == 1 ? amount : amount.negate();
    }
    
    /**
     * Updates the opening account transaction for this account in the given business year.
     * 
     * @param businessYear the business year for which to set the opening
     * @param amount the absolute amount to set or change to
     * @param openingAccount the business years opening balance account
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount) {
	updateOpening(businessYear, amount, openingAccount, businessYear);
    }
    
    /**
     * Updates the opening account transaction for this account in the given business year. 
     * 
     * @param businessYear the business year for which to set the opening
     * @param amount the absolute amount to set or change to
     * @param openingAccount the business years opening balance account
     * @param preEditBusinessYear the business year which was the effective latest year before editing this BusinessYear.
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount, 
            @Nullable BusinessYear preEditBusinessYear) {
	// Openings exist only for balance accounts; other accounts throw.
	if (!isBalance()) {
	    throw new IllegalArgumentException();
	}
	boolean active = this.getFirstDigit() == 1;
        // The old opening is searched in preEditBusinessYear, which can differ from businessYear
        // while a year is being edited.
        AccountTrx oldOpeningTransaction = preEditBusinessYear != null ? getOpeningTransaction(preEditBusinessYear) : null;
	// do nothing if amount did not change and there are the right transactions 
	if ((oldOpeningTransaction != null || amount.signum() == 0)
	 && (oldOpeningTransaction == null || oldOpeningTransaction.amount.compareTo(amount) == 0)
	 && (oldOpeningTransaction == null || oldOpeningTransaction.date.compareTo(businessYear.start) == 0)) {
	    // Nothing changes when the old opening matches in amount and is dated on
	    // businessYear.start, or when there is none and the amount is zero; any other case
	    // rebooks.
	    return;
	}
        if (oldOpeningTransaction != null) {
            // Stornoes the old opening first, so that getOpeningTransaction does not later find
            // two and throw.
            new AccountStornoTransaction(oldOpeningTransaction.id, null).execute();
        }
        // createOpening takes a signed saldo: negative for passive accounts
        BusinessYearCreator.createOpening(businessYear, this, active ? amount : amount.negate(), openingAccount, active);
    }

    // CONFIGURATION
    public static AccountConfiguration get() {
        // Configuration is read as a Code instance through lish.model.common.Code.
        return lish.model.common.Code.getInstance(AccountConfiguration.class);
    }

    /**
     * Returns the first date from which profit/loss bookings count, taken from the latest
     * BusinessYear starting on or before at, or the latest of all years when at is null.
     */
    public record GetAccountingStartDateTransaction(@Nullable LocalDate at) implements Transaction<LocalDate> {

        @Override
        public LocalDate execute() {
            Criteria criteria = at != null ? By.field(BusinessYear.$.start, FieldOperator.lessOrEqual, at) : By.ALL;
            List<BusinessYear> businessYears = repository().find(BusinessYear.class,
                    criteria.order(BusinessYear.$.start, false).limit(1));

            if (businessYears == null || businessYears.isEmpty()) {
                // With no business year there is no start date, and getSaldo then never treats a
                // booking as too old.
                return null;
            }
            BusinessYear businessYear = businessYears.get(0);

            // only account after closing date
            if (businessYear.closeTrx != null) {
                // When that year is already closed and its close date D lies before at (or at is
                // null), bookings count from D+1. If at equals D, the year start is returned.
                if (at == null || businessYear.closeTrx.date.isBefore(at)) {
                    return businessYear.closeTrx.date.plusDays(1);
                }
            }
            return businessYear.start;
        }

        public @Nullable LocalDate at() {
            return at;
        }

    }
}
