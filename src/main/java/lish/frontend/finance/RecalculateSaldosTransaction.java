/*
 * Recomputes, as one transaction, every account saldo and the running saldos stored on bookings
 * since the accounting start date, or over all bookings when there is no start date. Opening
 * bookings are summed first, then all other bookings in date and id order, both into one map keyed
 * by account id. Accounts whose new saldo differs are updated, and the saldos of their account
 * groups are recalculated after that. The result is the number of accounts updated.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

@Comment("Aktualisiert alle Saldo der Konten und Transaktionen seit dem letzten geschlossenen Geschäftsjahr")
public class RecalculateSaldosTransaction implements Transaction<Long> {
	private static final long serialVersionUID = 1L;

	@Override
	public Long execute() {
		// A null start date means no closed year exists, so all bookings are used.
		LocalDate startDate = new Account.GetAccountingStartDateTransaction(null).execute();
		Criteria startDateCriteria = startDate != null ? By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, startDate) : By.ALL;
		
		// saldo jedes Kontos
		Map<Integer, BigDecimal> saldos = new HashMap<>();
		
		// Opening bookings go first so that later running saldos build on them; date and id order
		// keeps the running totals repeatable.
		List<AccountTrx> openTrxList = repository().find(AccountTrx.class, 
				startDateCriteria.and(By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening)).order(AccountTrx.$.date).order(AccountTrx.$.id));
		sumSaldos(openTrxList, saldos, null);
		
		List<AccountTrx> trxList = repository().find(AccountTrx.class, 
				startDateCriteria.and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrx.AccountTrxType.opening)).order(AccountTrx.$.date).order(AccountTrx.$.id));
		// Balance accounts first seen here start from their saldo at the day before the start
		// date. An account that already had an opening booking is already in the map, so its
		// earlier saldo is not fetched.
		sumSaldos(trxList, saldos, startDate != null ? startDate.minusDays(1) : null);

		Set<Integer> groupsToUpdate = new HashSet<>();
		
		// Konten ggf. aktualisieren
		long updates = 0;
		for (Map.Entry<Integer, BigDecimal> entry : saldos.entrySet()) {
			Account account = repository().read(Account.class, entry.getKey());
			BigDecimal saldo = entry.getValue();
			// compareTo ignores scale, so 10.0 and 10.00 count as equal and cause no update.
			if (saldo.compareTo(account.saldo) != 0) {
				account.saldo = saldo;
				repository().update(account);
				updates++;
				
				// The group is the account number without its last digit; account 1020 updates
				// group 102.
				groupsToUpdate.add(account.number.intValue() / 10);
			}
		}
		
		// Kontengruppen ggf. aktualisieren
		groupsToUpdate.forEach(group -> AccountTransaction.updateGroupSaldo(repository(), group));
		
		return updates;
	}

	/**
	 * Adds each booking to the running saldo of both its accounts and stores the new saldos on the
	 * booking, writing it back only when one of them changed or was still null.
	 */
	private void sumSaldos(List<AccountTrx> trxList, Map<Integer, BigDecimal> saldos, LocalDate end) {
		for (AccountTrx accountTrx : trxList) {
			// The soll account gains the amount and the haben account loses it; a booking of 100
			// adds 100 to one side and -100 to the other.
			BigDecimal saldoSollAccount = putOrAdd(saldos, accountTrx.sollAccount, accountTrx.amount, end);
			BigDecimal saldoHabenAccount = putOrAdd(saldos, accountTrx.habenAccount, accountTrx.amount.negate(), end);

			boolean saldoChanged = false;
			if (accountTrx.sollAccountSaldo == null || saldoSollAccount.compareTo(accountTrx.sollAccountSaldo) != 0) {
				accountTrx.sollAccountSaldo = saldoSollAccount;
				saldoChanged = true;
			}
			if (accountTrx.habenAccountSaldo == null || saldoHabenAccount.compareTo(accountTrx.habenAccountSaldo) != 0) {
				accountTrx.habenAccountSaldo = saldoHabenAccount;
				saldoChanged = true;
			}
			if (saldoChanged) {
				repository().update(accountTrx);
			}
		}
	}

	@NotNull
	private BigDecimal putOrAdd(Map<Integer, BigDecimal> saldos, Account account, BigDecimal amount, LocalDate end) {
		Integer key = account.id;
		if (!saldos.containsKey(key)) {
			if (account.isBalance() && end != null) {
				BigDecimal saldo = new AccountSaldoTransaction(account, end, false).execute();
				amount = amount.add(saldo);
			}
			saldos.put(key, amount);
			return amount;
		} else {
			BigDecimal saldo = saldos.get(key).add(amount);
			saldos.put(key, saldo);
			return saldo;
		}
	}

}
