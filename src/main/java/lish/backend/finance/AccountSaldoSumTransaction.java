/*
 * Sums the bookings of one account, or of all non-group accounts in a group's number range, from a
 * start date up to an optional end date. It builds one OR criteria over the soll and haben side of
 * each account and loads the matching AccountTrx rows. It then adds them with soll positive and
 * haben negative, optionally using the amounts in account currency.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Summe der Buchungen eines Kontos von from bis und mit to (ohne to: bis heute und später), Soll
 * positiv und Haben negativ. Für Erfolgskonten der Saldo einer Periode. Bei einer Kontengruppe
 * zählen alle Konten der Gruppe. Mit ccy in der Währung des Kontos.
 */
public record AccountSaldoSumTransaction(Account account, @NotNull LocalDate from, @Nullable LocalDate to, boolean ccy) implements Transaction<BigDecimal> {

	@Override
	public BigDecimal execute() {
		Criteria accountCriteria;
		List<Account> accounts;
		if (Boolean.TRUE.equals(account.isGroup)) {
			Account.AccountRange range = Account.getRange(account.number);
			accounts = find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start())
					.and(By.field(Account.$.number, FieldOperator.less, range.endExclusive()))
					.and(By.field(Account.$.isGroup, false)));
			// A group without member accounts returns zero here, before the loop below would leave
			// accountCriteria null.
			if (accounts.isEmpty()) {
				return BigDecimal.ZERO;
			}
			accountCriteria = null;
			for (Account a : accounts) {
				Criteria c = By.field(AccountTrx.$.sollAccount, a).or(By.field(AccountTrx.$.habenAccount, a));
				accountCriteria = accountCriteria == null ? c : accountCriteria.or(c);
			}
		} else {
			accounts = List.of(account);
			accountCriteria = By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account));
		}
		Criteria criteria = By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from).and(accountCriteria);
		if (to != null) {
			criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to));
		}
		List<AccountTrx> trxs = find(AccountTrx.class, criteria);
		BigDecimal sum = BigDecimal.ZERO;
		for (AccountTrx trx : trxs) {
			// A booking may touch accounts of the group on both sides. It would then add and
			// subtract the same amount, so it is skipped.
			boolean soll = accounts.stream().anyMatch(a -> EqualsHelper.equalsById(a, trx.sollAccount));
			boolean haben = accounts.stream().anyMatch(a -> EqualsHelper.equalsById(a, trx.habenAccount));
			if (soll && haben) {
				// Umbuchung innerhalb der Gruppe
				continue;
			}
			BigDecimal amount = trx.amount;
			if (ccy) {
				Account bookedAccount = soll ? trx.sollAccount : trx.habenAccount;
				// Only a side booked on a foreign-currency account uses the AccountTrxCcy row,
				// which shares the booking id. If that row is missing, the main-currency amount is
				// used.
				if (!bookedAccount.isTenantCurrency()) {
					AccountTrxCcy trxCcy = read(AccountTrxCcy.class, trx.id);
					if (trxCcy != null) {
						amount = soll ? trxCcy.amountSollAccountCcy : trxCcy.amountHabenAccountCcy;
					}
				}
			}
			amount = Calculation.nullAsZero(amount);
			// Example: a soll booking of 100 and a haben booking of 30 on the account give 70.
			sum = soll ? sum.add(amount) : sum.subtract(amount);
		}
		return sum;
	}
}
