/*
 * Starts from the summed saldo of all non-group liquid accounts at the day before from. It then
 * walks each day from from through to, applying that day's transactions in date order with one
 * moving index. Each day produces one item holding the running saldo at day end.
 */
package lish.backend.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

/**
 * Saldo aller flüssigen Mittel (in Hauptwährung) am Ende jedes Tages von from bis und mit to.
 */
public record LiquiditySaldoReportLoader(LocalDate from, LocalDate to) implements Transaction<List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem>> {

	public static class LiquiditySaldoReportItem {
		public LocalDate date;
		public BigDecimal saldo;
	}

	@Override
	public List<LiquiditySaldoReportItem> execute() {
		Account.AccountRange liquidRange = Account.getRange(Account.get().liquidGroup.number);
		// Selects the accounts in the liquid range, excluding group accounts.
		List<Account> liquidAccounts = find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, liquidRange.start())
				.and(By.field(Account.$.number, FieldOperator.less, liquidRange.endExclusive()))
				.and(By.field(Account.$.isGroup, false)));

		// Saldo am Vortag als Ausgangswert
		BigDecimal saldo = BigDecimal.ZERO;
		for (Account account : liquidAccounts) {
			saldo = saldo.add(account.getSaldo(repository(), from.minusDays(1)));
		}

		List<AccountTrx> trxs = find(AccountTrx.class, By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from)
				.and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to)).order(AccountTrx.$.date));

		List<LiquiditySaldoReportItem> items = new ArrayList<>();
		int index = 0;
		for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
			// The index only moves forward over the date-ordered list; all transactions up to and
			// including the day are applied before its item is added.
			while (index < trxs.size() && !trxs.get(index).date.isAfter(date)) {
				AccountTrx trx = trxs.get(index++);
				// Soll on a liquid account adds and haben subtracts, so a transfer between two
				// liquid accounts nets to zero.
				if (liquidRange.contains(trx.sollAccount)) {
					saldo = saldo.add(trx.amount);
				}
				if (liquidRange.contains(trx.habenAccount)) {
					saldo = saldo.subtract(trx.amount);
				}
			}
			LiquiditySaldoReportItem item = new LiquiditySaldoReportItem();
			item.date = date;
			// BigDecimal is immutable, so each item keeps the saldo of its own day.
			item.saldo = saldo;
			items.add(item);
		}
		return items;
	}
}
