/*
 * Builds one item per calendar month, from the month of from through the month of to. It then
 * scans the transactions in that span, skipping opening and closing bookings. An amount is added
 * to in when only the soll account is liquid, and to out when only the haben account is liquid. An
 * account counts as liquid when it lies in the range of the configured liquid group.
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
 * Geldzufluss (in) und Geldabfluss (out) der flüssigen Mittel pro Monat, vom Monat von from bis
 * und mit dem Monat von to. Umbuchungen zwischen flüssigen Mitteln zählen nicht. Das Datum eines
 * Eintrags ist der Monatserste.
 */
public record LiquidityInOutReportLoader(LocalDate from, LocalDate to) implements Transaction<List<LiquidityInOutReportLoader.LiquidityInOutReportItem>> {

	public static class LiquidityInOutReportItem {
		public LocalDate date;
		public BigDecimal in = BigDecimal.ZERO;
		public BigDecimal out = BigDecimal.ZERO;
	}

	@Override
	public List<LiquidityInOutReportItem> execute() {
		// end is exclusive: from in month 3 and to in month 5 give start on the first of month 3,
		// end on the first of month 6, and three items.
		LocalDate start = from.withDayOfMonth(1);
		LocalDate end = to.withDayOfMonth(1).plusMonths(1);

		List<LiquidityInOutReportItem> items = new ArrayList<>();
		for (LocalDate month = start; month.isBefore(end); month = month.plusMonths(1)) {
			LiquidityInOutReportItem item = new LiquidityInOutReportItem();
			item.date = month;
			items.add(item);
		}

		Account.AccountRange liquidRange = Account.getRange(Account.get().liquidGroup.number);
		List<AccountTrx> trxs = find(AccountTrx.class, By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, start)
				.and(By.field(AccountTrx.$.date, FieldOperator.less, end)));
		for (AccountTrx trx : trxs) {
			if (trx.type == AccountTrx.AccountTrxType.opening || trx.type == AccountTrx.AccountTrxType.closing) {
				continue;
			}
			boolean sollLiquid = liquidRange.contains(trx.sollAccount);
			boolean habenLiquid = liquidRange.contains(trx.habenAccount);
			// Both liquid is a transfer between liquid accounts; neither liquid does not touch
			// liquidity.
			if (sollLiquid == habenLiquid) {
				continue;
			}
			// The query keeps trx.date within [start, end), so the index lies between 0 and
			// items.size() - 1.
			LiquidityInOutReportItem item = items.get(monthIndex(start, trx.date));
			// A liquid soll account means money flows in; otherwise only the haben side is liquid
			// and money flows out.
			if (sollLiquid) {
				item.in = item.in.add(trx.amount);
			} else {
				item.out = item.out.add(trx.amount);
			}
		}
		return items;
	}

	/**
	 * Month distance across years: start in month 11 and a date in month 2 of the next year give
	 * 12 + 2 - 11 = 3.
	 */
	private static int monthIndex(LocalDate start, LocalDate date) {
		return (date.getYear() - start.getYear()) * 12 + date.getMonthValue() - start.getMonthValue();
	}
}
