/*
 * Balance sheet report built on AccountReportPage: load fetches the items from a BilanzLoader for
 * the filter date and an optional reference date. Accounts whose first digit is 1 go on the left
 * side. The constructor flag switches between a simple form and an extended one that adds change
 * type and reference date for capital changes. Building the form also resets the reference date to
 * the start of the current business year.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;

/**
 * Bilanz - mit optionalem erweiterten Filter für Kapitalveränderungen
 */
public class BalanceReportPage extends AccountReportPage {

	private final boolean extendedFilter;

	public BalanceReportPage() {
		this(false);
	}

	public BalanceReportPage(boolean extendedFilter) {
		this.extendedFilter = extendedFilter;
	}

	@Override
    protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form;
		if (!extendedFilter) {
			form = new Form<>(true, 2, 100);
			form.line(AccountReportFilter.$.date, AccountReportFilter.createSaldoDisplayFormElement());
		} else {
			form = new Form<>(true, 4, 50);
			form.line(AccountReportFilter.$.date, AccountReportFilter.$.changeType, AccountReportFilter.$.referenceDate, AccountReportFilter.createSaldoDisplayFormElement());
		}
		form.setChangeListener(s -> { });

		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// Falls back to January 1st of the current year when no business year covers today.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		form.setObject(filter);

        return form.getContent();
    }

	@Override
	protected List<AccountReportItem> load() {
		// The reference date is only passed when a change type is chosen and the date is valid;
		// otherwise the loader gets null.
		LocalDate referenceDate = filter.changeType != null && !InvalidValues.isInvalid(filter.referenceDate) ? filter.referenceDate : null;
		return Backend.execute(new BilanzLoader(filter.date, referenceDate));
	}

	@Override
	protected boolean isAccountLeft(Account account) {
		if (account.getFirstDigit() == 1) {
			return true;
		} else {
			return false;
		}
	}

}
