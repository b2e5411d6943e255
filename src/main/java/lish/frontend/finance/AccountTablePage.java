/*
 * Lists all accounts sorted by their number string, offering actions to create, edit, activate and
 * deactivate accounts, plus recalculating saldos in dev mode. A foreign-currency saldo column
 * appears only when some account's currency differs from the settings currency. Selecting an
 * account opens a reused transaction page for it.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.finance.Account;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;

public class AccountTablePage extends TableDetailPage<Account> {

	public static class AccountEssentialColumn extends Column<Account, Boolean> {

		public AccountEssentialColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(Account row, Boolean value) {
			if (Boolean.TRUE.equals(value)) {
				// A check mark for true, blank otherwise.
				return "\u2713";
			} else {
				return null;
			}
		}
	}

	private AccountTrxTablePage detailPage;

	@Override
	public List<Action> getTableActions() {
		// Dev mode adds the saldo recalculation action.
		if (Configuration.isDevModeActive())
			return Arrays.asList(new AccountCreator(), new AccountEditor(), new CodeTablePage.ActivateTableAction<Account>(),
					new AccountDeactivateTableAction(), new RecalculateSaldosAction());
		else
			return Arrays.asList(new AccountCreator(), new AccountEditor(), new CodeTablePage.ActivateTableAction<Account>(),
					new AccountDeactivateTableAction());
	}
	
	@Override
	protected boolean allowMultiselect() {
		return true;
	}
	
	@Override
	protected Page getDetailPage(Account object) {
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(object));
		return detailPage;
	}	
		
	@Override
	protected Object[] getColumns() {
		// Counts accounts whose currency differs from the settings currency; the saldoCcy column
		// is added only when that count is above zero.
		long accountForeignCurrencyCount = Backend.count(Account.class, By.field(Account.$.currency, FieldOperator.notEqual, Settings.get().currency));
		if (accountForeignCurrencyCount > 0) {
			return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.saldo, Account.$.saldoCcy, new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential)};
		} else {
			return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.saldo, new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential)};
		}
	}
	
	public static class AccountActiveColumn extends Dbo.ActiveColumn {
		
		public AccountActiveColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(Object row, Boolean value) {
			if (row instanceof Account) {
				Account account = (Account) row;
				// Group accounts show no active mark.
				if (account.isGroup) return null;
			}
			
			return super.render(row, value);
		}
		
	}
	
	@Override
	protected List<Account> load() {
		List<Account> accountList = Backend.find(Account.class, By.all());
		accountList.sort(Comparator.comparing(Account::getNumberString));
		return accountList;
	}
	
	private static class AccountDeactivateTableAction extends CodeTablePage.DeactivateTableAction<Account> {
		@Override
		public void selectionChanged(List<Account> selectedObjects) {
			super.selectionChanged(selectedObjects);
			// Enabled only for a non-empty selection in which every account is active, not a group
			// and not essential.
			setEnabled(
				    !selectedObjects.isEmpty() &&
				    selectedObjects.stream().noneMatch(o -> o.isGroup || o.essential || !o.isActive())
				);
		}
	}

	private static class RecalculateSaldosAction extends Action {
		@Override
		public void run() {
			// Runs the recalculation as one backend transaction.
			Backend.execute(new RecalculateSaldosTransaction());
		}
	}

}
