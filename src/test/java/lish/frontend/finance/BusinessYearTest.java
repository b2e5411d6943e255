/*
 * Takes one business year through its whole life: opening with opening saldos, changing them,
 * reporting, closing with transfer of the profit, and reopening. Accounts come from
 * AccountBookingTest.createAccount, and the book helper posts bookings directly through
 * AccountTransaction. The business year code cache is cleared after each open and close so that
 * later reads see the new state. The steps depend on each other in order, because each saldo
 * builds on the previous ones.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.finance.AccountTransaction;
import lish.backend.finance.BilanzLoader;
import lish.backend.finance.ProfitLossLoader;
import lish.frontend.finance.AccountReportPage.AccountReportItem;
import lish.frontend.finance.AccountReportPage.AccountReportPeriod;
import lish.frontend.finance.BusinessYearCreator.OpenBusinessYearTransaction;
import lish.frontend.finance.CloseBusinessYearTransaction.ReopenBusinessYearTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

/**
 * Geschäftsjahr eröffnen (mit Eröffnungssaldi), Bilanz und Erfolgsrechnung, abschliessen und wieder
 * eröffnen. Das Jahr 2001 wird nur hier verwendet und bleibt am Ende abgeschlossen.
 */
public class BusinessYearTest {

	private static final LocalDate START = LocalDate.of(2001, 1, 1);
	private static final LocalDate END = LocalDate.of(2001, 12, 31);

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void openReportCloseAndReopenBusinessYear() {
		Account cash = AccountBookingTest.createAccount(1000, 1100, "Testkasse Jahr");
		Account equity = AccountBookingTest.createAccount(2800, 2900, "Testkapital Jahr");
		Account revenue = AccountBookingTest.createAccount(3600, 3700, "Testertrag Jahr");
		Account expense = AccountBookingTest.createAccount(6000, 6100, "Testaufwand Jahr");

		// eröffnen mit Kasse 1000 gegen Eigenkapital
		BusinessYear businessYear = new BusinessYear();
		businessYear.start = START;
		businessYear.end = END;
		// The name comes from the standard naming for the given start and end.
		businessYear.name = BusinessYear.getStandardName(START, END);
		businessYear.vatMethodType = VatMethod.VatMethodType.none;
		Account cashOpening = Backend.read(Account.class, cash.id);
		cashOpening.saldo = new BigDecimal("1000");
		Account equityOpening = Backend.read(Account.class, equity.id);
		equityOpening.saldo = new BigDecimal("-1000");
		// Opening saldos are passed as account copies with their saldo set: 1000 on cash against
		// -1000 on equity.
		businessYear.accounts = List.of(cashOpening, equityOpening);
		businessYear = Backend.execute(new OpenBusinessYearTransaction(businessYear));
		Codes.invalidateCodeCache(BusinessYear.class);

		assertEquals(0, new BigDecimal("1000").compareTo(Backend.read(Account.class, cash.id).saldo));
		assertEquals(0, new BigDecimal("-1000").compareTo(Backend.read(Account.class, equity.id).saldo));
		// The opening saldo in the year equals the saldo given when opening.
		assertEquals(0, new BigDecimal("1000").compareTo(Backend.read(Account.class, cash.id).getOpeningSaldo(businessYear)));
		assertEquals(0, new BigDecimal("-1000").compareTo(Backend.read(Account.class, equity.id).getOpeningSaldo(businessYear)));

		// Eröffnungssaldi im Geschäftsjahr ändern
		cashOpening = Backend.read(Account.class, cash.id);
		cashOpening.saldo = new BigDecimal("1500");
		equityOpening = Backend.read(Account.class, equity.id);
		equityOpening.saldo = new BigDecimal("-1500");
		businessYear.accounts = List.of(cashOpening, equityOpening);
		// The update replaces the opening saldos, and the account saldos follow to 1500 and -1500.
		Backend.execute(new BusinessYearEditor.UpdateBusinessYearTransaction(businessYear));
		assertEquals(0, new BigDecimal("1500").compareTo(Backend.read(Account.class, cash.id).saldo));
		assertEquals(0, new BigDecimal("-1500").compareTo(Backend.read(Account.class, equity.id).saldo));
		assertEquals(0, new BigDecimal("-1500").compareTo(Backend.read(Account.class, equity.id).getOpeningSaldo(businessYear)));
		// The opening account stays at zero after the change.
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Account.class, Account.get().opening.id).saldo));

		// ein zweites offenes Jahr ist nicht erlaubt
		BusinessYear next = new BusinessYear();
		next.start = END.plusDays(1);
		next.end = END.plusYears(1);
		next.name = "2002";
		// A second year cannot be opened while this one is open.
		assertThrows(RuntimeException.class, () -> Backend.execute(new OpenBusinessYearTransaction(next)));

		book(LocalDate.of(2001, 6, 30), cash, revenue, "300");
		// Cash becomes 1500 + 300 - 100 = 1700; revenue gets -300 and expense +100.
		book(LocalDate.of(2001, 7, 31), expense, cash, "100");

		// In the balance at year end cash shows 1700, and the reference at year start shows 1500.
		List<AccountReportItem> balance = Backend.execute(new BilanzLoader(END, START));
		assertEquals(0, new BigDecimal("1700").compareTo(item(balance, cash).account.saldo));
		assertEquals(0, new BigDecimal("1500").compareTo(item(balance, cash).reference.saldo));
		List<AccountReportItem> profitLoss = Backend.execute(new ProfitLossLoader(END, null, AccountReportPeriod.year));
		assertEquals(0, new BigDecimal("-300").compareTo(item(profitLoss, revenue).account.saldo));
		assertEquals(0, new BigDecimal("100").compareTo(item(profitLoss, expense).account.saldo));

		// abschliessen: Gewinn 200 geht ins Eigenkapital des Eigentümers
		BigDecimal proprietorBefore = Backend.read(Account.class, Account.get().proprietor.id).saldo;
		businessYear = Backend.execute(new CloseBusinessYearTransaction(businessYear));
		Codes.invalidateCodeCache(BusinessYear.class);
		AccountTrx closing = Backend.read(AccountTrx.class, businessYear.closeTrx.id);
		assertEquals(AccountTrx.AccountTrxType.closing, closing.type);
		assertEquals(END, closing.date);
		// The closing booking on the last day is 300 - 100 = 200. It is credited to the
		// proprietor, whose saldo therefore drops by 200.
		assertEquals(0, new BigDecimal("200").compareTo(closing.amount));
		assertEquals(Account.get().proprietor.id, closing.habenAccount.id);
		assertEquals(0, proprietorBefore.subtract(new BigDecimal("200")).compareTo(Backend.read(Account.class, Account.get().proprietor.id).saldo));

		// im abgeschlossenen Jahr kann nicht mehr gebucht werden
		assertFalse(BusinessYear.openAt(END));
		// Booking into the closed year throws, and the editor's validation also gives a message
		// for such a date.
		assertThrows(IllegalStateException.class, () -> book(LocalDate.of(2001, 8, 1), cash, revenue, "10"));
		AccountTrx late = new ManualAccountTransactionEditor().createObject();
		late.date = LocalDate.of(2001, 8, 1);
		List<ValidationMessage> messages = new ArrayList<>();
		new ManualAccountTransactionEditor().validate(late, messages);
		assertFalse(messages.isEmpty());
		// ein Beleg ohne Datum wird geprüft, ohne dass die Prüfung des Geschäftsjahrs scheitert
		Bill undated = new Bill();
		undated.init();
		undated.date = null;
		new BillCreator(BillCreator.BillCreatorType.niu).validateDocument(undated, messages);
		final BusinessYear closed = businessYear;
		// Closing a year that is already closed throws.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new CloseBusinessYearTransaction(closed)));

		// wieder eröffnen: Abschluss wird storniert, Buchungen sind wieder möglich
		businessYear = Backend.execute(new ReopenBusinessYearTransaction(businessYear));
		// Reopening clears closeTrx and returns the proprietor's saldo to its value before
		// closing.
		assertNull(Backend.read(BusinessYear.class, businessYear.id).closeTrx);
		assertEquals(0, proprietorBefore.compareTo(Backend.read(Account.class, Account.get().proprietor.id).saldo));
		book(LocalDate.of(2001, 8, 1), cash, revenue, "50");
		final BusinessYear reopened = businessYear;
		// Reopening a year that is open throws.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new ReopenBusinessYearTransaction(reopened)));

		businessYear = Backend.execute(new CloseBusinessYearTransaction(businessYear));
		Codes.invalidateCodeCache(BusinessYear.class);
		// The second close transfers 300 + 50 - 100 = 250.
		assertEquals(0, new BigDecimal("250").compareTo(Backend.read(AccountTrx.class, businessYear.closeTrx.id).amount));
	}

	/**
	 * Books directly through AccountTransaction, so a date in a closed year makes it throw.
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

	private static AccountReportItem item(List<AccountReportItem> items, Account account) {
		// Report items are matched by account number. A missing account fails with
		// NoSuchElementException.
		return items.stream().filter(i -> account.number.equals(i.account.number)).findFirst().orElseThrow();
	}
}
