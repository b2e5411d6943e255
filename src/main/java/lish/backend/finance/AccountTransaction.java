/*
 * Inserts one double-entry booking and keeps the stored running totals consistent with it. execute
 * validates the booking and replaces its accounts by the stored ones. It computes the running
 * saldi after this booking from the saldo at the end of its day. It inserts the booking, plus its
 * optional currency and text rows under the same id. Then it shifts the running saldi of later
 * bookings of both accounts and updates the account and group saldi. The soll side moves by plus
 * amount and the haben side by minus amount in every step.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.Nullable;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Fügt eine Buchung ein. Die laufenden Saldi der Buchung werden gerechnet, spätere Buchungen der
 * beiden Konten nachgeführt, die Saldi der Konten und ihrer Kontengruppen aktualisiert und falls
 * nötig ein AccountTrxCcy (Fremdwährung) und ein AccountTrxText (Beschreibung) geschrieben.
 *
 * @return die Id der neuen Buchung
 */
public class AccountTransaction implements Transaction<Long> {
	private static final long serialVersionUID = 1L;

	private final AccountTrx accountTrx;
	private final AccountTrxCcy accountTrxCcy;

	/**
	 * Uses the currency data already attached to the booking, which may be null.
	 */
	public AccountTransaction(AccountTrx accountTrx) {
		this(accountTrx, accountTrx.accountTrxCcy);
	}

	public AccountTransaction(AccountTrx accountTrx, @Nullable AccountTrxCcy accountTrxCcy) {
		this.accountTrx = Objects.requireNonNull(accountTrx);
		this.accountTrxCcy = accountTrxCcy;
	}

	@Override
	public Long execute() {
		AccountTrx trx = accountTrx;
		// Amount, date, type and both accounts are required before anything is read or written.
		if (trx.amount == null || trx.date == null || trx.sollAccount == null || trx.habenAccount == null || trx.type == null) {
			throw new IllegalArgumentException("Buchung unvollständig (Betrag, Datum, Typ, Soll- und Habenkonto sind nötig)");
		}
		if (EqualsHelper.equalsById(trx.sollAccount, trx.habenAccount)) {
			throw new IllegalArgumentException("Soll- und Habenkonto dürfen nicht gleich sein: " + trx.sollAccount.number);
		}
		if (!BusinessYear.openAt(trx.date)) {
			throw new IllegalStateException("Das Geschäftsjahr zum Datum " + DateUtils.format(trx.date) + " ist bereits abgeschlossen");
		}
		// The stored accounts replace the ones on the booking, so currency, group flag and number
		// come from the repository and not from the caller's copy.
		Account sollAccount = readAccount(trx.sollAccount);
		Account habenAccount = readAccount(trx.habenAccount);
		trx.sollAccount = sollAccount;
		trx.habenAccount = habenAccount;

		AccountTrxCcy trxCcy = accountTrxCcy;
		// Currency amounts are only created when the caller gave none and at least one side is in
		// foreign currency.
		if (trxCcy == null && (!sollAccount.isTenantCurrency() || !habenAccount.isTenantCurrency())) {
			trxCcy = createAccountTrxCcy(trx);
		}

		// Saldi vor dieser Buchung. Die neue Buchung erhält die höchste Id und ist damit die letzte
		// ihres Tages
		BigDecimal sollSaldo = sollAccount.getSaldo(repository(), trx.date);
		BigDecimal habenSaldo = habenAccount.getSaldo(repository(), trx.date);
		// The running saldo includes this booking: e.g. a soll saldo of 500 and an amount of 100
		// give 600, and a haben saldo of 200 gives 100.
		trx.sollAccountSaldo = sollSaldo.add(trx.amount);
		trx.habenAccountSaldo = habenSaldo.subtract(trx.amount);
		if (trxCcy != null) {
			trxCcy.sollAccountSaldoCcy = getSaldoCcy(sollAccount, trx.date).add(Calculation.nullAsZero(trxCcy.amountSollAccountCcy));
			trxCcy.habenAccountSaldoCcy = getSaldoCcy(habenAccount, trx.date).subtract(Calculation.nullAsZero(trxCcy.amountHabenAccountCcy));
		}

		// The insert returns the new id, which the currency and text rows reuse as their own id so
		// they can be read by the booking id.
		Long id = (Long) insert(trx);
		trx.id = id;

		if (trxCcy != null) {
			trxCcy.id = id;
			insert(trxCcy);
			trx.accountTrxCcy = trxCcy;
		}
		if (!StringUtils.isEmpty(trx.description)) {
			AccountTrxText text = new AccountTrxText();
			text.id = id;
			// A description longer than 255 characters is cut to 255.
			text.text = StringUtils.take(trx.description, 255, false);
			insert(text);
		}

		// spätere Buchungen der beiden Konten nachführen
		updateLaterTrxs(sollAccount, id, trx.date, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null);
		// The haben account gets the negated amount, which matches the minus sign of its running
		// saldo.
		updateLaterTrxs(habenAccount, id, trx.date, trx.amount.negate(), trxCcy != null ? Calculation.negate(trxCcy.amountHabenAccountCcy) : null);

		// Kontosaldi
		LocalDate accountingStart = new Account.GetAccountingStartDateTransaction(null).execute();
		// The accounting start is read once and reused for both accounts.
		updateAccountSaldo(sollAccount, trx.date, accountingStart, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null);
		updateAccountSaldo(habenAccount, trx.date, accountingStart, trx.amount.negate(), trxCcy != null ? Calculation.negate(trxCcy.amountHabenAccountCcy) : null);

		return id;
	}

	/**
	 * Fails for an account with no id or an unknown id, and for a group, whose saldo
	 * updateGroupSaldo derives from its member accounts.
	 */
	private Account readAccount(Account account) {
		Account result = account.id != null ? read(Account.class, account.id) : null;
		if (result == null) {
			throw new IllegalArgumentException("Unbekanntes Konto: " + account.number);
		}
		if (Boolean.TRUE.equals(result.isGroup)) {
			throw new IllegalArgumentException("Auf eine Kontengruppe kann nicht gebucht werden: " + result.number);
		}
		return result;
	}

	/**
	 * Rechnet die Beträge für Konten in Fremdwährung mit dem aktuellen Wechselkurs. Konten in
	 * Hauptwährung erhalten den Betrag in Hauptwährung.
	 */
	private static AccountTrxCcy createAccountTrxCcy(AccountTrx trx) {
		AccountTrxCcy trxCcy = new AccountTrxCcy();
		trxCcy.amountSollAccountCcy = amountInCurrency(trx.amount, trx.sollAccount);
		trxCcy.amountHabenAccountCcy = amountInCurrency(trx.amount, trx.habenAccount);
		return trxCcy;
	}

	/**
	 * The foreign-currency amount is the main amount times the rate of the account currency, e.g.
	 * 100.00 at 0.90 gives 90.00.
	 */
	private static BigDecimal amountInCurrency(BigDecimal amount, Account account) {
		if (account.isTenantCurrency()) {
			return amount;
		}
		return Calculation.multiply(amount, ExchangeRate.get(account.currency));
	}

	/**
	 * Saldo in Kontowährung bis und mit date, ohne die neue Buchung. Konten in Hauptwährung haben
	 * den Saldo in Hauptwährung.
	 */
	private BigDecimal getSaldoCcy(Account account, LocalDate date) {
		if (account.isTenantCurrency()) {
			return account.getSaldo(repository(), date);
		}
		// The last booking on or before date, by latest date and then highest id, carries the
		// running currency saldo of that day. Its value is taken from the side the account was on.
		List<AccountTrx> lastTrxs = find(AccountTrx.class, By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date)
				.and(By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account)))
				.order(AccountTrx.$.date, false).order(AccountTrx.$.id, false).limit(1));
		if (lastTrxs.isEmpty()) {
			return BigDecimal.ZERO;
		}
		AccountTrx lastTrx = lastTrxs.get(0);
		// A non-balance account starts over each period, so a last booking before the period start
		// means a saldo of zero.
		if (!account.isBalance()) {
			LocalDate startDate = new Account.GetAccountingStartDateTransaction(date).execute();
			if (startDate != null && lastTrx.date.isBefore(startDate)) {
				return BigDecimal.ZERO;
			}
		}
		AccountTrxCcy lastTrxCcy = read(AccountTrxCcy.class, lastTrx.id);
		if (lastTrxCcy == null) {
			// ältere Buchung ohne Fremdwährungsangaben
			return BigDecimal.ZERO;
		}
		boolean isSoll = EqualsHelper.equalsById(account, lastTrx.sollAccount);
		return Calculation.nullAsZero(isSoll ? lastTrxCcy.sollAccountSaldoCcy : lastTrxCcy.habenAccountSaldoCcy);
	}

	/**
	 * Buchungen nach date enthalten den Saldo ohne die neue Buchung und werden um amount
	 * korrigiert. Bei Erfolgskonten nur innerhalb der gleichen Abrechnungsperiode, da der Saldo mit
	 * jedem Geschäftsjahr neu beginnt.
	 */
	private void updateLaterTrxs(Account account, Long newId, LocalDate date, BigDecimal amount, BigDecimal amountCcy) {
		// Only bookings strictly after date are shifted. Bookings on the same day have lower ids
		// and stay before the new one.
		Criteria criteria = By.field(AccountTrx.$.date, FieldOperator.greater, date)
				.and(By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account)));
		// For non-balance accounts the shift stops before the start of the next business year,
		// where their saldo restarts.
		if (!account.isBalance()) {
			List<BusinessYear> nextBusinessYears = find(BusinessYear.class, By.field(BusinessYear.$.start, FieldOperator.greater, date).order(BusinessYear.$.start).limit(1));
			if (!nextBusinessYears.isEmpty()) {
				criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.less, nextBusinessYears.get(0).start));
			}
		}
		List<AccountTrx> laterTrxs = find(AccountTrx.class, criteria);
		for (AccountTrx laterTrx : laterTrxs) {
			// The new booking itself is excluded from the shift.
			if (laterTrx.id.equals(newId)) {
				continue;
			}
			boolean isSoll = EqualsHelper.equalsById(account, laterTrx.sollAccount);
			if (isSoll) {
				laterTrx.sollAccountSaldo = Calculation.nullAsZero(laterTrx.sollAccountSaldo).add(amount);
			} else {
				// The amount already carries the sign for this account, so it is added on either
				// side.
				laterTrx.habenAccountSaldo = Calculation.nullAsZero(laterTrx.habenAccountSaldo).add(amount);
			}
			update(laterTrx);
			// Currency saldi of later bookings are only adjusted when this booking has currency
			// amounts and the later booking has its own currency row.
			if (amountCcy != null) {
				AccountTrxCcy laterTrxCcy = read(AccountTrxCcy.class, laterTrx.id);
				if (laterTrxCcy != null) {
					if (isSoll) {
						laterTrxCcy.sollAccountSaldoCcy = Calculation.nullAsZero(laterTrxCcy.sollAccountSaldoCcy).add(amountCcy);
					} else {
						laterTrxCcy.habenAccountSaldoCcy = Calculation.nullAsZero(laterTrxCcy.habenAccountSaldoCcy).add(amountCcy);
					}
					update(laterTrxCcy);
				}
			}
		}
	}

	/**
	 * Der Saldo eines Kontos ist positiv im Soll. Konten ausserhalb der Bilanz zählen nur Buchungen
	 * ab Beginn der laufenden Abrechnungsperiode.
	 */
	private void updateAccountSaldo(Account account, LocalDate date, LocalDate accountingStart, BigDecimal amount, BigDecimal amountCcy) {
		// Non-balance accounts ignore bookings dated before the accounting start for their current
		// saldo.
		if (!account.isBalance() && accountingStart != null && date.isBefore(accountingStart)) {
			return;
		}
		Account storedAccount = read(Account.class, account.id);
		storedAccount.saldo = Calculation.nullAsZero(storedAccount.saldo).add(amount);
		// A foreign-currency account adds the currency amount, if there is one. A main-currency
		// account mirrors saldo into saldoCcy.
		if (!StringUtils.equals(storedAccount.currency, Settings.get().currency)) {
			if (amountCcy != null) {
				storedAccount.saldoCcy = Calculation.nullAsZero(storedAccount.saldoCcy).add(amountCcy);
			}
		} else {
			storedAccount.saldoCcy = storedAccount.saldo;
		}
		update(storedAccount);
		// Dropping the last digit gives the parent group, e.g. account 1020 starts at group 102.
		updateGroupSaldo(repository(), storedAccount.number / 10);
	}

	/**
	 * Setzt den Saldo der Kontengruppe groupNumber und aller übergeordneten Gruppen (die Nummer
	 * ohne die letzte Ziffer) auf die Summe der Saldi ihrer Konten. Nummern ohne Kontengruppe
	 * werden übersprungen, z.B. 102 bei Konto 1020.
	 */
	public static void updateGroupSaldo(Repository repository, int groupNumber) {
		// The loop goes 102, 10, 1 and stops at 0. Each existing group is recomputed from the
		// stored saldi of all its member accounts.
		for (int number = groupNumber; number > 0; number = number / 10) {
			List<Account> groups = repository.find(Account.class, By.field(Account.$.number, number).and(By.field(Account.$.isGroup, true)));
			if (groups.isEmpty()) {
				continue;
			}
			Account group = groups.get(0);
			Account.AccountRange range = Account.getRange(number);
			List<Account> accounts = repository.find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start())
					.and(By.field(Account.$.number, FieldOperator.less, range.endExclusive()))
					.and(By.field(Account.$.isGroup, false)));
			BigDecimal saldo = BigDecimal.ZERO;
			for (Account account : accounts) {
				saldo = saldo.add(Calculation.nullAsZero(account.saldo));
			}
			// Only changed group saldi are written, and the saldoCcy of a group is set equal to
			// its saldo.
			if (group.saldo == null || group.saldo.compareTo(saldo) != 0) {
				group.saldo = saldo;
				group.saldoCcy = saldo;
				repository.update(group);
			}
		}
	}
}
