/*
 * Generates random account bookings for development data and posts each one through
 * AccountTransaction. It first reads every account numbered 1000 or higher and the first user
 * reference. Then, for each of the 240 days before today except Sundays, it builds bookings with
 * random accounts, amounts and optional foreign-currency amounts. Any exception inside the loop is
 * printed and ends the remaining generation.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;

import lish.backend.finance.AccountTransaction;
import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/* 

 ! Nur fuer Entwicklungsumgebung !
 
 Erzeugt fuer Test- und Entwicklungszwecke zufaellige Buchungen.

 */

@Isolation(Isolation.Level.NONE)
public class AccountTrxGeneratorTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Buchungen";

	/**
	 * One shared unseeded Random, so each run produces different bookings.
	 */
	private static Random r = new Random();

	private Account ACCOUNT_ERLOESE_ARTIKEL;
	@SuppressWarnings("unused")
	private Account ACCOUNT_ERLOESE_DIENSTLEISTUNGEN;

	@Override
	public Void execute() {

		ACCOUNT_ERLOESE_ARTIKEL = Account.get().revenueArticle;
		ACCOUNT_ERLOESE_DIENSTLEISTUNGEN = Account.get().revenueService;
		
		// alle Buchungen sind entweder von den Userkonten zu ACCOUNT_ERLOESE_ARTIKEL
		// oder Erloesekonto zu irgendeiner Art Konto

		List<Account> accounts = repository().find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, 1000));
		// get(0) throws when no user reference exists, and this runs before the try block, so that
		// exception is not caught here.
		DboBase.UserRef user = repository().find(DboBase.UserRef.class, By.ALL).get(0);

		try {
			// One pass per day for the last 240 days up to yesterday.
			for (int i = -240; i < 0; i+=1) {
				LocalDate date = LocalDate.now().plusDays(i);
				if (date.getDayOfWeek() != DayOfWeek.SUNDAY) {
					// Each draw below 0.9 adds one more booking, so the count per day is geometric
					// with an average of 0.9 / 0.1 = 9.
					while (r.nextDouble() < 0.9) {
						AccountTrx trx = new AccountTrx();
						trx.date = date;

						if (r.nextDouble() < 0.8) {
							trx.habenAccount = ACCOUNT_ERLOESE_ARTIKEL;
						} else {
							trx.habenAccount = accounts.get(r.nextInt(accounts.size()));
						}
						trx.sollAccount = accounts.get(r.nextInt(accounts.size()));
						// continue drops this booking but goes back to the 0.9 draw, so the day
						// may still get further bookings.
						if (trx.habenAccount == trx.sollAccount)
							continue;
						// Debit and credit must lie in different thousand groups: 3200 and 3450
						// both give 3, so the debit account is drawn again.
						while (trx.sollAccount.number / 1000 == trx.habenAccount.number / 1000) {
							trx.sollAccount = accounts.get(r.nextInt(accounts.size()));
						}

						// select amount
						BigDecimal amount = Calculation.multiply(BigDecimal.ONE, BigDecimal.valueOf(r.nextDouble() * 100));
						while (r.nextDouble() < 0.7 && amount.compareTo(BigDecimal.valueOf(2000)) < 0) {
							amount = Calculation.multiply(amount, BigDecimal.valueOf(r.nextDouble() * 10));
						}
						trx.amount = amount;

						AccountTrxCcy trxCcy;
						// A currency part is only created when at least one side is not in the
						// tenant currency.
						if (trx.sollAccount.isTenantCurrency() && trx.habenAccount.isTenantCurrency()) {
							trxCcy = null;
						} else {
							trxCcy = new AccountTrxCcy();
							// One side's currency is picked at random. Its rate is ONE when it
							// equals the settings currency, otherwise ExchangeRate supplies it.
							String currency = r.nextDouble() < .5 ? trx.sollAccount.currency : trx.habenAccount.currency;
							BigDecimal exchangeRate = !StringUtils.equals(currency, Settings.get().currency) ? ExchangeRate.get(currency)
									: BigDecimal.ONE;
							BigDecimal amountCcy = Calculation.multiply(trx.amount, exchangeRate);
							// Sides whose currency matches the picked one get the converted
							// amount, the others the plain amount; e.g. amount 100, rate 1.1,
							// matching only debit: debit 110, credit 100.
							trxCcy.amountSollAccountCcy = StringUtils.equals(currency, trx.sollAccount.currency) ? amountCcy : trx.amount;
							trxCcy.amountHabenAccountCcy = StringUtils.equals(currency, trx.habenAccount.currency) ? amountCcy : trx.amount;
						}
						trx.createUser = user;

						new AccountTransaction(trx, trxCcy).execute();
					}
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the first account with this number, or null when none matches.
	 */
	private Account getAccount(int number) {
		List<Account> accounts = find(Account.class, By.field(Account.$.number, number));
		return accounts.isEmpty() ? null : accounts.get(0);
	}
}
