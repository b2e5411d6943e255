/*
 * Tests accounts and manual bookings. It covers creating a bank account through the account
 * creator, booking between accounts, how bookings change the stored saldo of each account and
 * booking, reversal by storno, recalculation of saldos, and refused bookings. Each test creates
 * fresh accounts with createAccount, which takes the first unused number in a range, so repeated
 * runs do not clash. Per the assertions, a booking adds its amount to the soll account's saldo and
 * subtracts it from the haben account's saldo.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.backend.finance.AccountTrxViewLoader;
import lish.frontend.finance.AccountCreator.AccountEditModel;
import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BankAccount;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

/**
 * Konten anlegen, manuelle Buchungen, Storno und die Buchungsliste eines Kontos.
 */
public class AccountBookingTest {

	/**
	 * A constant date for the bookings. Saldo queries use it and the day before.
	 */
	private static final LocalDate DATE = LocalDate.of(2011, 3, 15);

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void accountCreatorInsertsBankAccountAndRefusesWrongNumbers() {
		AccountCreator creator = new AccountCreator();
		// The creator's model holds the account, its type and the bank details.
		AccountEditModel model = creator.createObject();
		// wie das Formular: die Nummer wird vorgeschlagen, bevor die Kontoart im Modell steht
		model.account.number = model.findFreeAccountNumber(AccountType.bank);
		model.accountType = AccountType.bank;
		model.account.name = "Testbank Booking";
		model.bankAccount = new BankAccount();
		model.bankAccount.bank = "Testbank";
		// The IBAN must pass validation for the message list to stay empty.
		model.bankAccount.iban = "CH9300762011623852957";
		List<ValidationMessage> messages = new ArrayList<>();
		creator.validate(model, messages);
		assertTrue(messages.isEmpty(), messages.toString());

		Account account = creator.save(model);
		assertNotNull(account.id);
		assertEquals("Testbank Booking", Backend.read(Account.class, account.id).name);
		// The bank account is stored under the id of its account.
		assertNotNull(Backend.read(BankAccount.class, account.id), "Bankkonto hat die Id des Kontos");
		// The account code cache is cleared so that the duplicate-number check below sees the new
		// account.
		Codes.invalidateCodeCache(Account.class);

		// gleiche Nummer nochmals, Nummer ausserhalb der flüssigen Mittel, zu kurze Nummer
		for (int number : new int[] { account.number, 6500, 12 }) {
			// Each wrong number is tried on a new model of type cash.
			AccountEditModel other = new AccountCreator().createObject();
			other.accountType = AccountType.cash;
			other.account.number = number;
			other.account.name = "Falsch";
			List<ValidationMessage> otherMessages = new ArrayList<>();
			new AccountCreator().validate(other, otherMessages);
			assertFalse(otherMessages.isEmpty(), "Nummer " + number + " müsste abgelehnt werden");
		}
	}

	@Test
	public void manualBookingUpdatesSaldosAndShowsInAccountList() {
		// Cash takes a number from 1000 upward, and the expense account one from 6500 upward.
		Account cash = createAccount(1000, 1100, "Testkasse Manuell");
		Account expense = createAccount(6500, 6600, "Testaufwand Manuell");

		ManualAccountTransactionEditor editor = new ManualAccountTransactionEditor();
		AccountTrx trx = editor.createObject();
		trx.date = DATE;
		trx.amount = new BigDecimal("120.50");
		trx.sollAccount = expense;
		// Expense is debited and cash credited, so cash goes to -120.50 and expense to +120.50.
		trx.habenAccount = cash;
		trx.description = "Büromaterial";
		List<ValidationMessage> messages = new ArrayList<>();
		editor.validate(trx, messages);
		assertTrue(messages.isEmpty(), messages.toString());
		// save returns the stored booking, and its id is used later to read the booking's saldo.
		Long id = editor.save(trx).id;

		assertEquals(0, new BigDecimal("-120.50").compareTo(Backend.read(Account.class, cash.id).saldo));
		assertEquals(0, new BigDecimal("120.50").compareTo(Backend.read(Account.class, expense.id).saldo));
		// AccountSaldoTransaction gives an account's saldo at a date: -120.50 on the booking date
		// and zero on the day before.
		assertEquals(0, new BigDecimal("-120.50").compareTo(Backend.execute(new AccountSaldoTransaction(cash, DATE, false))));
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.execute(new AccountSaldoTransaction(cash, DATE.minusDays(1), false))));

		// eine frühere Buchung führt den Saldo der späteren nach
		AccountTrx earlier = new AccountTrx();
		earlier.type = AccountTrx.AccountTrxType.manual;
		earlier.date = DATE.minusDays(5);
		earlier.amount = new BigDecimal("500");
		earlier.sollAccount = cash;
		earlier.habenAccount = expense;
		// The earlier booking debits cash by 500, so the later booking's cash saldo becomes 500 -
		// 120.50 = 379.50.
		Backend.execute(new AccountTransaction(earlier));
		assertEquals(0, new BigDecimal("379.50").compareTo(Backend.read(AccountTrx.class, id).habenAccountSaldo));

		// With false as the third argument, reversed bookings are left out, as the storno test
		// shows. The later-dated booking comes first.
		List<AccountTrxView> views = Backend.execute(new AccountTrxViewLoader(Backend.read(Account.class, cash.id), null, false));
		assertEquals(2, views.size());
		AccountTrxView view = views.get(0);
		assertEquals(id, view.id);
		assertEquals("Büromaterial", view.description);
		// Cash is the credited account here, so the signed amount is negative, and accountSaldo is
		// the running saldo after the booking.
		assertEquals(0, new BigDecimal("-120.50").compareTo(view.signedAmount));
		assertEquals(0, new BigDecimal("379.50").compareTo(view.accountSaldo));
	}

	@Test
	public void stornoReversesBookingOnce() {
		Account cash = createAccount(1000, 1100, "Testkasse Storno");
		Account revenue = createAccount(3600, 3700, "Testertrag Storno");
		AccountTrx trx = new AccountTrx();
		trx.type = AccountTrx.AccountTrxType.manual;
		trx.date = DATE;
		trx.amount = new BigDecimal("80");
		trx.sollAccount = cash;
		trx.habenAccount = revenue;
		trx.description = "Barverkauf";
		// AccountTransaction returns the id of the stored booking.
		Long id = Backend.execute(new AccountTransaction(trx));

		// The storno stores a new booking with the negated amount.
		Long stornoId = Backend.execute(new AccountStornoTransaction(id, null));
		AccountTrx storno = Backend.read(AccountTrx.class, stornoId);
		assertEquals(0, new BigDecimal("-80").compareTo(storno.amount));
		// Read as AccountStornoTrx, the original booking points to its storno booking.
		assertEquals(stornoId, Backend.read(AccountStornoTrx.class, id).stornoTrx.id);
		// The booking and its storno cancel out, so both saldos are back to zero.
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Account.class, cash.id).saldo));
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Account.class, revenue.id).saldo));

		Account storedCash = Backend.read(Account.class, cash.id);
		// By default the reversed booking and its storno are hidden. With true both are shown, and
		// each has storno set.
		assertTrue(Backend.execute(new AccountTrxViewLoader(storedCash, null, false)).isEmpty(), "Stornierte Buchungen sind versteckt");
		List<AccountTrxView> withStorno = Backend.execute(new AccountTrxViewLoader(storedCash, null, true));
		assertEquals(2, withStorno.size());
		assertTrue(withStorno.stream().allMatch(v -> v.storno != null));

		// A booking that has already been reversed cannot be reversed again.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new AccountStornoTransaction(id, null)));
	}

	@Test
	public void recalculateSaldosRepairsStoredSaldos() {
		Account cash = createAccount(1000, 1100, "Testkasse Neuberechnung");
		Account revenue = createAccount(3600, 3700, "Testertrag Neuberechnung");
		Long id = Backend.execute(new AccountTransaction(booking(cash, revenue, "70")));
		Account broken = Backend.read(Account.class, cash.id);
		// The stored saldos of the account and of the booking are falsified so that the
		// recalculation has something to correct.
		broken.saldo = new BigDecimal("999");
		Backend.update(broken);
		AccountTrx brokenTrx = Backend.read(AccountTrx.class, id);
		brokenTrx.sollAccountSaldo = new BigDecimal("1");
		Backend.update(brokenTrx);

		// The transaction returns a positive count here.
		assertTrue(Backend.execute(new RecalculateSaldosTransaction()) > 0);
		// The 70 debited to cash gives 70 on both the account and the booking.
		assertEquals(0, new BigDecimal("70").compareTo(Backend.read(Account.class, cash.id).saldo));
		assertEquals(0, new BigDecimal("70").compareTo(Backend.read(AccountTrx.class, id).sollAccountSaldo));
	}

	@Test
	public void wrongBookingsAreRefused() {
		Account cash = createAccount(1000, 1100, "Testkasse Fehler");
		// Account number 10 is used as a group account, on which bookings are refused.
		Account group = Backend.find(Account.class, By.field(Account.$.number, 10)).get(0);

		// A booking on the same account, one on a group account and one without an amount each
		// throw IllegalArgumentException.
		AccountTrx sameAccount = booking(cash, cash, "10");
		assertThrows(IllegalArgumentException.class, () -> Backend.execute(new AccountTransaction(sameAccount)));
		AccountTrx onGroup = booking(cash, group, "10");
		assertThrows(IllegalArgumentException.class, () -> Backend.execute(new AccountTransaction(onGroup)));
		AccountTrx noAmount = booking(cash, Account.get().privateAccount, null);
		assertThrows(IllegalArgumentException.class, () -> Backend.execute(new AccountTransaction(noAmount)));
		// None of the refused bookings changed the cash saldo.
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Account.class, cash.id).saldo));

		ManualAccountTransactionEditor editor = new ManualAccountTransactionEditor();
		// A negative amount is checked by the editor's validation.
		AccountTrx negative = booking(cash, Account.get().privateAccount, "-5");
		List<ValidationMessage> messages = new ArrayList<>();
		editor.validate(negative, messages);
		assertFalse(messages.isEmpty(), "Negativer Betrag wird im Editor abgelehnt");
	}

	/**
	 * Builds an unsaved manual booking on the constant date. A null amount stays null for the
	 * refusal case.
	 */
	private static AccountTrx booking(Account soll, Account haben, String amount) {
		AccountTrx trx = new AccountTrx();
		trx.type = AccountTrx.AccountTrxType.manual;
		trx.date = DATE;
		trx.amount = amount != null ? new BigDecimal(amount) : null;
		trx.sollAccount = soll;
		trx.habenAccount = haben;
		return trx;
	}

	/**
	 * Ein neues Konto mit der ersten freien Nummer im Bereich.
	 */
	static Account createAccount(int from, int to, String name) {
		// The range includes from and excludes to, and the first number without an account is
		// taken.
		for (int number = from; number < to; number++) {
			if (Backend.count(Account.class, By.field(Account.$.number, number)) == 0) {
				Account account = new Account();
				account.number = number;
				account.name = name;
				account.currency = Settings.get().currency;
				Object id = Backend.insert(account);
				// Clearing the code cache lets later account lookups see the new account.
				Codes.invalidateCodeCache(Account.class);
				return Backend.read(Account.class, id);
			}
		}
		// Thrown when every number in the range is taken.
		throw new IllegalStateException("Keine freie Kontonummer " + from + "-" + to);
	}
}
