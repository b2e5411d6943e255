/*
 * Books three manual transactions between freshly created accounts and checks the two liquidity
 * loaders. LiquidityInOutReportLoader returns inflow and outflow per month, and
 * LiquiditySaldoReportLoader returns the liquid balance per day. Accounts come from createAccount
 * and bookings go through AccountTransaction, so both loaders read what the normal booking path
 * stores. Only differences between days are asserted, so amounts already booked before the range
 * do not change the outcome.
 */
package lish.backend.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.finance.AccountTransaction;
import lish.backend.report.LiquidityInOutReportLoader.LiquidityInOutReportItem;
import lish.backend.report.LiquiditySaldoReportLoader.LiquiditySaldoReportItem;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

/**
 * Liquiditätsberichte: Zu- und Abfluss pro Monat und Saldo der flüssigen Mittel pro Tag. Die
 * Buchungen liegen im Jahr 2015, das nur hier verwendet wird.
 */
public class LiquidityReportLoaderTest {

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void liquidityInOutAndSaldoPerDay() {
		// Cash and bank come from the same number range, which the results below treat as liquid;
		// revenue and expense come from other ranges.
		Account cash = createAccount(1000, 1100, "Testkasse Liquidität");
		Account bank = createAccount(1000, 1100, "Testbank Liquidität");
		Account revenue = createAccount(3600, 3700, "Testertrag Liquidität");
		Account expense = createAccount(6500, 6600, "Testaufwand Liquidität");
		// Revenue into cash, 400, is an inflow; cash into expense, 150, is an outflow; the 100
		// between bank and cash stays inside the liquid accounts.
		book(LocalDate.of(2015, 4, 10), cash, revenue, "400");
		book(LocalDate.of(2015, 5, 5), expense, cash, "150");
		book(LocalDate.of(2015, 5, 6), bank, cash, "100"); // Umbuchung zählt nicht

		// The range starts on the 15th, yet the first item is dated the 1st of the month and holds
		// the 400 booked on the 10th. Items are whole months keyed by their first day, not cut at
		// the range start.
		List<LiquidityInOutReportItem> inOut = Backend.execute(new LiquidityInOutReportLoader(LocalDate.of(2015, 4, 15), LocalDate.of(2015, 5, 20)));
		// Two monthly items: April with in 400 and out 0, May with in 0 and out 150. The 100
		// transfer appears in neither.
		assertEquals(2, inOut.size());
		assertEquals(LocalDate.of(2015, 4, 1), inOut.get(0).date);
		assertEquals(0, new BigDecimal("400").compareTo(inOut.get(0).in));
		assertEquals(0, BigDecimal.ZERO.compareTo(inOut.get(0).out));
		assertEquals(0, BigDecimal.ZERO.compareTo(inOut.get(1).in));
		assertEquals(0, new BigDecimal("150").compareTo(inOut.get(1).out));

		// Both ends are inclusive: 22 April days (9 to 30) plus 6 May days gives 28 items, the
		// last one dated on the end date.
		List<LiquiditySaldoReportItem> saldos = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.of(2015, 4, 9), LocalDate.of(2015, 5, 6)));
		assertEquals(28, saldos.size());
		assertEquals(LocalDate.of(2015, 5, 6), saldos.get(27).date);
		// Index 0 is the 9th and index 1 the 10th, so their difference is the 400 inflow. Index 25
		// and 26 are May 4 and 5, so their difference is the 150 outflow. Index 27, May 6, equals
		// index 26 because the transfer leaves the liquid balance unchanged.
		assertEquals(0, new BigDecimal("400").compareTo(saldos.get(1).saldo.subtract(saldos.get(0).saldo)));
		assertEquals(0, new BigDecimal("-150").compareTo(saldos.get(26).saldo.subtract(saldos.get(25).saldo)));
		assertEquals(0, saldos.get(27).saldo.compareTo(saldos.get(26).saldo));
	}

	/**
	 * Books amount with the first account as soll and the second as haben, through the same
	 * AccountTransaction the application uses.
	 */
	private static void book(LocalDate date, Account soll, Account haben, String amount) {
		AccountTrx trx = new AccountTrx();
		trx.type = AccountTrx.AccountTrxType.manual;
		trx.date = date;
		trx.amount = new BigDecimal(amount);
		trx.sollAccount = soll;
		trx.habenAccount = haben;
		Backend.execute(new AccountTransaction(trx));
	}

	/**
	 * Tries numbers from from up to, but excluding, to and inserts the account under the first
	 * number not yet in use. The code cache is invalidated so Account lookups include the new
	 * account, and the re-read returns the stored entity. If every number in the range is taken,
	 * it throws.
	 */
	private static Account createAccount(int from, int to, String name) {
		for (int number = from; number < to; number++) {
			if (Backend.count(Account.class, By.field(Account.$.number, number)) == 0) {
				Account account = new Account();
				account.number = number;
				account.name = name;
				account.currency = Settings.get().currency;
				Object id = Backend.insert(account);
				Codes.invalidateCodeCache(Account.class);
				return Backend.read(Account.class, id);
			}
		}
		throw new IllegalStateException("Keine freie Kontonummer " + from + "-" + to);
	}
}
