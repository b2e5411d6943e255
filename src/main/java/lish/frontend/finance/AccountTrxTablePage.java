/*
 * Shows the transactions of one account, or of all accounts when none is set, as a table whose
 * rows come from an AccountTrxViewLoader executed through the Backend. setObjects takes the
 * account from the first selected object, and a small filter form edits the business year and the
 * storno flag. Changing either the account or the filter calls refresh, which reloads the rows
 * through load. The column layout depends on the account: a single non-group account gets
 * counter-account, signed amount and running balance, otherwise both sides with their balances are
 * shown.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.AccountTrxViewLoader;
import lish.frontend.document.DocumentPage;
import lish.frontend.person.PersonPage;
import lish.model.document.Document;
import lish.model.finance.Account;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AccountTrxTablePage extends TablePage<AccountTrxView> implements TableDetailPage.ChangeableDetailPage<Account> {

	/**
	 * Null means no account is selected; load then passes null to the loader, getColumns picks the
	 * two-sided layout and getTableActions offers the manual booking and account list actions.
	 */
	private Account account;
	/**
	 * Shared by the filter form and load: the form edits this very object, so load always reads
	 * the year and storno flag currently shown.
	 */
	private AccountTrxOverview overview = new AccountTrxOverview();

	/**
	 * Static because it uses no page state; missing dates render as empty cells instead of failing
	 * in DateUtils.format.
	 */
	private static final Column<AccountTrxView, LocalDate> dateColumn = new Column<>(AccountTrxView.$.date) {
		@Override
		public String getHeader() {
			return Resources.getString("date");
		}
		@Override
		public ColumnAlignment getAlignment() {
			return ColumnAlignment.center;
		}
		@Override
		public CharSequence render(AccountTrxView object, LocalDate value) {
			return value != null ? DateUtils.format(value) : null;
		}
	};

	/**
	 * Rows with a document show its number as a link that opens the document page; other rows show
	 * plain text and clicking does nothing.
	 */
	private final Column<AccountTrxView, String> linkColumn = new Column<>(AccountTrxView.$.getDocumentNumber()) {
		@Override
		public boolean isLink(AccountTrxView object, String value) {
			return object.hasDocument();
		}

		@Override
		public void run(AccountTrxView object) {
			if (object.hasDocument()) {
				Document<?, ?> document = object.getDocument();
				Frontend.show(new DocumentPage((Document) document, null));
			}
		}

		@Override
		public CharSequence render(AccountTrxView object, String value) {
			if (object.hasDocument()) {
				return object.getDocumentNumber();
			} else {
				// Without a document the description is shown instead, cut to 20 characters so a
				// long text does not widen the column.
				return StringUtils.take(object.description, 20, true);
			}
		}
	};

	private static final Column<AccountTrxView, String> linkContact = new Column<>(AccountTrxView.$.getPerson()) {

		@Override
		public String getHeader() {
			return Resources.getString(Person.class);
		}

		// Link only when the rendered person text is non-empty; run still checks the document and
		// its person, so a click without either is ignored.
		@Override
		public boolean isLink(AccountTrxView object, String value) {
			return !StringUtils.isEmpty(value);
		}

		@Override
		public void run(AccountTrxView object) {
			if (object.getDocument() != null && object.getDocument().getPerson() != null) {
				Frontend.show(new PersonPage(object.getDocument().getPerson()));
			}
		}

	};

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountTrxOverview> form = new Form<>(true, 2, 100);
		form.line(AccountTrxOverview.$.businessYear, AccountTrxOverview.$.showStorno);
		// Reloads the table on every edit of business year or storno, so the filter takes effect
		// without an extra button.
		form.setChangeListener(s -> refresh());
		form.setObject(overview);
		return form.getContent();
	}

	@Override
	public Integer getHeightBasis() {
		return 120;
	}

	@Override
	public float getHeightGrow() {
		return .35f;
	}

	/**
	 * Only the first element is inspected; an empty list clears the account, while an element of
	 * another type leaves the previous account unchanged. Refresh runs in every case.
	 */
	@Override
	public void setObjects(List objects) {
		if (objects.isEmpty()) {
			account = null;
		} else {
			if (objects.get(0) instanceof Account account) {
				this.account = account;
			} else if (objects.get(0) instanceof AccountReportPage.AccountReportItem item) {
				this.account = item.account;
 			}
		}
		refresh();
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(dateColumn);
		columns.add(AccountTrxView.$.type);
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.getOtherAccount());
			columns.add(linkColumn);
			columns.add(linkContact);
		} else {
			columns.add(AccountTrxView.$.sollAccount);
			columns.add(AccountTrxView.$.habenAccount);
			columns.add(linkColumn);
		}
		columns.add(AccountTrxView.$.currency);
		// Same condition as above, so the amount columns always match the account columns chosen
		// before.
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.signedAmount);
			columns.add(AccountTrxView.$.accountSaldo);
		} else {
			columns.add(AccountTrxView.$.amount);
			columns.add(AccountTrxView.$.sollAccountSaldo);
			columns.add(AccountTrxView.$.habenAccountSaldo);
		}
		columns.add(AccountTrxView.$.storno);
		columns.add(AccountTrxView.$.getVatPercent());

		columns.add(AccountTrxView.$.id);
		columns.add(AccountTrxView.$.createDate);
		columns.add(AccountTrxView.$.createUser);

		return columns.toArray();
	}

	@Override
	protected List<AccountTrxView> load() {
		return Backend.execute(new AccountTrxViewLoader(account, overview.businessYear, overview.showStorno));
	}

	@Override
	public List<Action> getTableActions() {
		if (account == null) {
			return List.of(new ManualAccountTransactionEditor(), new PageAction(new AccountTablePage()));
		} else {
			return super.getTableActions();
		}
	}

	public static class AccountTrxOverview {
		public static final AccountTrxOverview $ = Keys.of(AccountTrxOverview.class);

		/**
		 * Defaults to the business year that contains today.
		 */
		public BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());

		public Boolean showStorno = false;
	}
}
