/*
 * Builds the profit and loss report rows with the same AccountReportTree as the balance sheet.
 * Each value is the sum of an account's movements within the report period that ends at date, and
 * likewise for previousDate, rather than a saldo at a date. The rows are drawn from the active
 * profit and loss accounts and groups.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.finance.AccountReportPage;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record ProfitLossLoader(LocalDate date, LocalDate previousDate, AccountReportPage.AccountReportPeriod period) implements Transaction<List<AccountReportPage.AccountReportItem>> {

	@Override
	public List<AccountReportPage.AccountReportItem> execute() {
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false));
		accounts.removeIf(a -> !a.isProfitLoss());
		BilanzLoader.AccountReportTree report = new BilanzLoader.AccountReportTree();
		for (Account account : accounts) {
			boolean isMainCcy = StringUtils.equals(account.currency, Settings.get().currency);
			var amount = new AccountSaldoSumTransaction(account, period.startDate(date), date, false).execute();
			// The second query, with the flag set, runs only for accounts whose currency differs
			// from the main currency; for main-currency accounts both values are the same result.
			var amountCcy = isMainCcy ? amount : new AccountSaldoSumTransaction(account, period.startDate(date), date, true).execute();
			report.put(account.number, amount, amountCcy);
			if (previousDate != null) {
				var amountPast = new AccountSaldoSumTransaction(account, period.startDate(previousDate), previousDate, false).execute();
				var amountPastCcy = isMainCcy ? amountPast : new AccountSaldoSumTransaction(account, period.startDate(previousDate), previousDate, true).execute();
				report.putPastValue(account.number, amountPast, amountPastCcy);
			}
		}
		List<Account> accountsAndGroups = repository().find(Account.class, Account.$.active());
		accountsAndGroups.removeIf(a -> !a.isProfitLoss());
		return report.getItems(accountsAndGroups);
	}

}
