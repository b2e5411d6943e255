/*
 * Profit-and-loss version of the account report page. getOverview builds the filter form and sets
 * the reference date to the start of the current business year, or to January 1 when no business
 * year is found. load passes the filter dates and period to ProfitLossLoader, and isAccountLeft
 * decides which accounts go in the left column.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.ProfitLossLoader;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;

public class ProfitLossReportPage extends AccountReportPage {
	private final boolean extendedFilter;

	public ProfitLossReportPage() {
		this(false);
	}

	public ProfitLossReportPage(boolean extendedFilter) {
		this.extendedFilter = extendedFilter;
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form;
		// The plain filter shows only date and saldo display; the extended one adds reference date
		// and change type in four narrower columns.
		if (!extendedFilter) {
			form = new Form<>(true, 2, 100);
			form.line(AccountReportFilter.$.date, AccountReportFilter.createSaldoDisplayFormElement());
		} else {
			form = new Form<>(true, 4, 50);
			form.line(AccountReportFilter.$.date, AccountReportFilter.$.referenceDate, AccountReportFilter.$.changeType, AccountReportFilter.createSaldoDisplayFormElement());
		}
		// The listener does nothing, so form changes only update the shared filter object.
		form.setChangeListener(f -> { });
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// Overwritten on every call, so a reference date entered earlier is reset whenever the
		// overview is rebuilt.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		filter.isProfitLoss = true;
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected List<AccountReportItem> load() {
		return Backend.execute(new ProfitLossLoader(filter.date, filter.referenceDate, filter.period));
	}

	@Override
	protected boolean isAccountLeft(Account account) {
		// Accounts whose number starts with 3 go on the left side; all others go on the right.
		if (account.getFirstDigit() == 3) {
			return true;
		} else {
			return false;
		}
	}

}
