/*
 * Builds the rows of the balance sheet report. The saldo of each non-group balance account at
 * date, and optionally at previousDate, is added into AccountReportTree under the account number
 * and every leading-digit prefix of it, so each group number collects the total of its accounts.
 * The rows are then produced for the balance accounts and groups in sort order. AccountReportTree
 * is shared with the profit and loss loader. All put and putPastValue calls must come before
 * getItems reads the maps.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.document.Calculation;
import lish.frontend.finance.AccountReportPage;
import lish.frontend.finance.AccountReportPage.AccountReportItem;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record BilanzLoader(LocalDate date, LocalDate previousDate) implements Transaction<List<AccountReportPage.AccountReportItem>> {
	
	@Override
	public List<AccountReportPage.AccountReportItem> execute() {
		// Only non-group accounts feed the tree; group totals arise from the prefix sums in
		// AccountReportTree.put.
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false));
		accounts.removeIf(a -> !a.isBalance());
		AccountReportTree report = new AccountReportTree();
		for (Account account : accounts) {
			report.put(account.number, account.getSaldo(repository(), date), account.getSaldoCcy(repository(), date));
			if (previousDate != null) {
				report.putPastValue(account.number, account.getSaldo(repository(), previousDate), account.getSaldoCcy(repository(), previousDate));
			}
		}
		List<Account> accountsAndGroups = repository().find(Account.class, By.ALL);
		accountsAndGroups.removeIf(a -> !a.isBalance());
		// The profit/loss account gets no row, but if it is a non-group balance account its saldo
		// was still added to its groups above.
		accountsAndGroups.removeIf(a -> EqualsHelper.equalsById(a, Account.get().profitLoss));
		return report.getItems(accountsAndGroups);
	}
	
	/**
	 * Keeps four sums per account or group number: current and reference date, each in main
	 * currency and in account currency.
	 */
	public static class AccountReportTree {
		Map<Integer, BigDecimal> valueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> valueCcyByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueCcyByNumber = new HashMap<>(100);
		
		public void put(int number, BigDecimal value, BigDecimal valueCcy) {
			put(valueByNumber, number, value);
			put(valueCcyByNumber, number, valueCcy);
		}

		public void putPastValue(int number, BigDecimal value, BigDecimal valueCcy) {
			put(pastValueByNumber, number, value);
			put(pastValueCcyByNumber, number, valueCcy);
		}
		
		public List<AccountReportPage.AccountReportItem> getItems(List<Account> accountsAndGroups) {
			// Sorts the caller's list in place, so the caller sees the new order too.
			accountsAndGroups.sort(Comparator.comparing(Account::getSortString));
			List<AccountReportItem> items = new ArrayList<>(accountsAndGroups.size());
			for (Account account : accountsAndGroups) {
				var item = new AccountReportItem();
				CloneHelper.deepCopy(account, item.account);
				Integer number = item.account.number;
				// A group number gets the total of every account whose number starts with its
				// digits; a number never put yields null.
				item.account.saldo = valueByNumber.get(number);
				item.reference.saldo = pastValueByNumber.get(number);
				// An inactive account is still listed while it has a non-empty saldo now or at the
				// reference date.
				if (account.isActive() || !EmptyObjects.isEmpty(item.account.saldo) || !EmptyObjects.isEmpty(item.reference.saldo)) {
					items.add(item);
					// For a foreign-currency account, this row shows main-currency values labelled
					// with the main currency. A second row directly after it, marked ccy and
					// without a name, shows the sums kept in the account's own currency.
					if (!StringUtils.equals(Settings.get().currency, account.currency)) {
						item.account.currency = Settings.get().currency;
						var itemCcy = new AccountReportItem();
						itemCcy.ccy = true;
						CloneHelper.deepCopy(account, itemCcy.account);
						itemCcy.account.name = null;
						itemCcy.account.saldo = valueCcyByNumber.get(number);
						itemCcy.reference.saldo = pastValueCcyByNumber.get(number);
						items.add(itemCcy);
					}
				}
			}
			return items;
		}
		
		// adds the value to the account number and to each of its group prefixes
		private static void put(Map<Integer, BigDecimal> map, int number, BigDecimal value) {
			// Integer division strips one trailing digit per step: putting 50 for account 1020
			// adds 50 to 1020, 102, 10 and 1. A number of zero or below is not stored at all.
			for (; number > 0; number /= 10) {
				map.put(number, Calculation.add(value, map.get(number)));
			}			
		}
	}
}
