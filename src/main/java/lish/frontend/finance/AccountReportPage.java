/*
 * Shows account report items in two tables side by side, with the subclass deciding through
 * isAccountLeft which table each account goes to. A filter builds the columns: number, name and
 * currency, then optional reference saldo and change columns, then the saldo in one of three
 * displays. getContent builds the double table for the JSON and Swing frontends and falls back to
 * the inherited single table otherwise. refresh reapplies the filter's columns and splits the
 * loaded items, and a selected item opens the transaction page of its account. The file also holds
 * an action that makes sure a business year exists before showing a page.
 */
package lish.frontend.finance;

import java.awt.Component;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.ITable;
import org.minimalj.frontend.Frontend.TableActionListener;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonTable;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingTable;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

/**
 * Page to show balance or cost-earning cost for a list of accounts
 */
public abstract class AccountReportPage extends TableDetailPage<AccountReportPage.AccountReportItem> {

	public static enum AccountReportPeriod {
		week, month, year;
		
		/**
		 * The start lies exactly one week, month or year before the given end date.
		 */
		public LocalDate startDate(LocalDate endDate) {
			switch (this) {
			case week:
				return endDate.minusWeeks(1);
			case month:
				return endDate.minusMonths(1);
			case year:
				return endDate.minusYears(1);
			}
			// Reached by no current constant; the compiler needs an exit after the switch.
			throw new IllegalStateException();
		}
	}
	
	public static class AccountReportFilter {
		public static enum SaldoDisplay {
			SOLL_HABEN, PLUS_MINUS, AMOUNT;
		}

		public static enum AccountReportChangeType {
			absolute, relative, absoluteAndRelative;
		}
		
		public static final AccountReportFilter $ = Keys.of(AccountReportFilter.class);
		
		public boolean isProfitLoss;
		@Visible("referenceDateVisible")
		public LocalDate referenceDate;

		@NotEmpty
		public AccountReportPeriod period = AccountReportPeriod.year;
		
		@NotEmpty
		public LocalDate date = LocalDate.now();
		
		public AccountReportChangeType changeType;

		/**
		 * The reference date is shown for profit/loss reports, or for balance reports once a
		 * change type is chosen.
		 */
		public boolean referenceDateVisible() {
			if (!isProfitLoss && changeType == null) {
				return false;
			} else {
				return true;
			}
		}
		
		public SaldoDisplay saldoDisplay = SaldoDisplay.AMOUNT;
		
		/**
		 * With absoluteAndRelative, a valid reference date and SOLL_HABEN, the columns are number,
		 * name, currency, reference soll and haben, absolute change, relative change, then soll
		 * and haben: nine in all.
		 */
		protected Object[] getColumns() {
			List<Object> columnList = new ArrayList<>();
			columnList.add(AccountReportItem.$.account.getNumberString());
			columnList.add(AccountReportItem.$.account.name);
			columnList.add(AccountReportItem.$.account.currency);
			
			// Change columns need both a change type and a valid reference date; otherwise only
			// the current saldo follows currency.
			if (changeType != null && referenceDate != null && !InvalidValues.isInvalid(referenceDate)) {
				addSaldoColumn(columnList, AccountReportItem.$.reference);
				if (changeType == AccountReportChangeType.absolute || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getAbsoluteChange());
				}
				if (changeType == AccountReportChangeType.relative || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getRelativeChange());
				}
			}
			
			addSaldoColumn(columnList, AccountReportItem.$.account);
			
			return columnList.toArray();
		}

		/**
		 * SOLL_HABEN adds two columns, AMOUNT one via getAmount, and PLUS_MINUS the signed saldo.
		 * The account argument is a key path, either account or reference.
		 */
		private void addSaldoColumn(List<Object> columnList, Account account) {
			if (saldoDisplay == SaldoDisplay.SOLL_HABEN) {
				columnList.add(account.getSoll());
				columnList.add(account.getHaben());
			} else if (saldoDisplay == SaldoDisplay.AMOUNT) {
				columnList.add(account.getAmount());
			} else {
				columnList.add(account.saldo);
			}
		}
		
		public static FormElement<SaldoDisplay> createSaldoDisplayFormElement() {
			// A form element without a null choice, so a display is always selected.
			return Form.noNull($.saldoDisplay);
		}

	}

	/**
	 * Read again on each refresh, so filter changes show up once refresh runs.
	 */
	protected AccountReportFilter filter = new AccountReportFilter();

	/**
	 * Created on first use and then reused for every selected item.
	 */
	private AccountTrxTablePage detailPage;
	
	public static class BusinessYearMandatoryAction extends Action implements Routing.Routable {
		private final Page page;
		
		public BusinessYearMandatoryAction(Page page) {
			super(page.getTitle());
			this.page = page;
		}
		
		@Override
		public void run() {
			// Without any business year, a message is shown and the creator runs first; the page
			// opens only from the creator's callback once a year is made.
			boolean hasBusinessYear = !Codes.get(BusinessYear.class).isEmpty();
			if (!hasBusinessYear) {
				Frontend.showMessage(Resources.getString("BusinessYearMandatoryAction.noBusinessYear"));
				BusinessYearCreator creator = new BusinessYearCreator();
				creator.run(year -> Frontend.show(page));
			} else {
				Frontend.show(page);
			}

		}

		@Override
		public String getRoute() {
			return Routing.getRouteSafe(page);
		}
		
		
	}
	
	private DoubleTable<AccountReportItem> doubleTable;
	
	
	
	@Override
	public IContent getContent() {
		// Built again on each call, with this page handling table actions and refresh wired to the
		// refresh action.
		doubleTable = new DoubleTable<>(getOverview(), getColumns(), this, this::refresh);
		// Null content means neither JSON nor Swing, so the inherited table content is used.
		if (doubleTable.content != null) {
			// Fills both tables before the content is returned.
			refresh();
			return doubleTable.content;
		} else {
			return super.getContent();
		}
	}
	
	/**
	 * Two tables with the same columns and listener; content is null on frontends other than JSON
	 * and Swing.
	 */
	public static class DoubleTable<T> {
		public ITable<T> tableLeft;
		public ITable<T> tableRight;

		public final IContent content;

		public DoubleTable(FormContent overview, Object[] columns, TableActionListener<T> listener, Runnable refresh) {
			this.tableLeft = Frontend.getInstance().createTable(columns, false, listener);
			this.tableRight = Frontend.getInstance().createTable(columns, false, listener);

			Action refreshAction = new Action(Resources.getString("RefreshAction")) {
				@Override
				public void run() {
					refresh.run();
				}
			};

			// For both frontends the per-table filters are hidden and the two tables are grouped
			// side by side, then wrapped with the overview form and the refresh action.
			if (Frontend.getInstance() instanceof JsonFrontend) {
				JsonFrontend jsonFrontend = (JsonFrontend) Frontend.getInstance();
				
				((JsonTable<T>) tableLeft).setFilterVisible(false);
				((JsonTable<T>) tableRight).setFilterVisible(false);
				
				IComponent bothTable = jsonFrontend.createHorizontalGroup((JsonTable<T>) tableLeft, (JsonTable<T>) tableRight);
				this.content = jsonFrontend.createFilteredTable(overview, bothTable, refreshAction, null);
			} else if (Frontend.getInstance() instanceof SwingFrontend) {
				SwingFrontend swingFrontend = (SwingFrontend) Frontend.getInstance();

				((SwingTable<T>) tableLeft).setFilterVisible(false);
				((SwingTable<T>) tableRight).setFilterVisible(false);
				
				SwingDoubleTablePanel bothTable = new SwingDoubleTablePanel(tableLeft, tableRight);
				this.content = swingFrontend.createFilteredTable(overview, bothTable, refreshAction, null);
			} else {
				this.content = null;
			}
		}

	}
	
	private static class SwingDoubleTablePanel extends JPanel implements IContent {
		private static final long serialVersionUID = 1L;
		
		public SwingDoubleTablePanel(ITable<?>... tables) {
			// One row with a column per table and 10 pixel gaps; each table is cast to an AWT
			// Component, so only Swing tables fit.
			super(new GridLayout(1, tables.length, 10, 10));
			for (ITable<?> table : tables) {
				add((Component) table);
			}
			setInheritsPopupMenu(true);
		}
	}
	
	public void refresh() {
		if (doubleTable != null && doubleTable.content != null) {
			// Columns are set before the objects so rows render against the current filter.
			Object[] newColumns = getColumns();
			
			doubleTable.tableLeft.setColumns(newColumns);
			doubleTable.tableRight.setColumns(newColumns);
			
			List<AccountReportItem> items = load();
			// Left and right use opposite tests, so each item lands in exactly one table.
			doubleTable.tableLeft.setObjects(items.stream().filter(item -> isAccountLeft(item.account)).toList());
			doubleTable.tableRight.setObjects(items.stream().filter(item ->!isAccountLeft(item.account)).toList());
		} else {
			super.refresh();
		}
	}
	
	protected abstract boolean isAccountLeft(Account account);
	
	@Override
	protected boolean immediateRefresh() {
		return false;
	}

	@Override
	protected Object[] getColumns() {
		return filter.getColumns();
	}
	
	@Override
	protected Page getDetailPage(AccountReportItem object) {
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(object.account));
		return detailPage;
	}

	public static class AccountReportItem implements Rendering {
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);
		
		/**
		 * account holds the values at the report date and reference those at the reference date;
		 * both feed the change columns.
		 */
		public final Account account = new Account();
		public final Account reference = new Account();
		
		@NotEmpty
		@Comment("true -> Das ist die Zusatzzeile, die bei Konten in Fremdw\u00e4hrung mit dem Betrag in Kontow\u00e4hrung angezeigt wird")
		public Boolean ccy = false;

		@Decimal(2)
		public BigDecimal getAbsoluteChange() {
			// On the key object this returns the method key used as a column, not a value.
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "absoluteChange");
			
			// Current saldo minus reference saldo, or null when either is missing.
			return account.saldo != null && reference.saldo != null ? account.saldo.subtract(reference.saldo) : null;
		}
		
		@Decimal(1)
		public BigDecimal getRelativeChange() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "relativeChange");
			
			// Percentage of the reference saldo, computed with six decimals half up: reference 200
			// and current 250 give 50 × 100 / 200 = 25. Null for a zero or missing reference.
			if (reference.saldo != null && reference.saldo.signum() != 0) {
				return Calculation.multiply(getAbsoluteChange(), Calculation.HUNDRED).divide(reference.saldo, 6, RoundingMode.HALF_UP);
			} else {
				return null;
			}
		}

		@Override
		public CharSequence render() {
			return "";
		}
		
		public Collection<FontStyle> getFontStyles() {
			// Group accounts are shown bold.
			return Boolean.TRUE.equals(account.isGroup) ? BOLD : null;
		}
		
		public ColorName getColor() {
			// Gray marks the extra currency line.
			return ccy ? ColorName.GRAY : null;
		}
		

	}
}
