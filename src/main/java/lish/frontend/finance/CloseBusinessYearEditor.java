/*
 * Closes an open business year. It shows a read-only sheet of the active balance accounts in which
 * the profit/loss account carries the negated sum of the saldi of all balance accounts at the
 * year's end. Saving runs CloseBusinessYearTransaction. selectionChanged must supply a year before
 * run, since createObject fills the stored instance.
 */
package lish.frontend.finance;

import static lish.frontend.util.LisheaneForm.moneyRight;
import static org.minimalj.frontend.form.Form.readonly;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;
import lish.model.finance.BusinessYear.BusinessYearEditMode;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage.ObjectAction;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class CloseBusinessYearEditor extends SimpleEditor<BusinessYear> implements ObjectAction<BusinessYear> {

	private BusinessYear businessYear;
	private TableFormElement<AccountPair> accountTableFormElement;
	
	public CloseBusinessYearEditor() {
		setEnabled(false);
	}
	
	/**
	 * Enabled only for a selected year that has no closing transaction yet.
	 */
	@Override
	public void selectionChanged(BusinessYear businessYear) {
		this.businessYear = businessYear;
		setEnabled(businessYear != null && businessYear.closeTrx == null);
	}
	
	/**
	 * The total is computed inside a backend transaction because getSaldo needs the repository; it
	 * adds the year-end saldo of each balance account, active or not. For example, saldi summing
	 * to 500 put -500 on the profit/loss account row.
	 */
	@Override
	protected BusinessYear createObject() {
		businessYear.accounts = Codes.get(Account.class).stream().filter(Account::isBalance).filter(Dbo::isActive).map(CloneHelper::clone).sorted(Comparator.comparing(Account::getSortString)).map(CloneHelper::clone).toList();
		businessYear.businessYearEditMode = BusinessYearEditMode.kompletterKontoRahmen;
				
		BigDecimal profitLoss = Backend.execute(new Transaction<BigDecimal>() {
			@Override
			public BigDecimal execute() {
				return Codes.get(Account.class).stream().filter(Account::isBalance).map(a -> a.getSaldo(repository(), businessYear.end)).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
		});
		
		Integer profitLossAccountNumber = Account.get().profitLoss.number;
		businessYear.accounts.stream().filter(a -> Objects.equals(a.number, profitLossAccountNumber)).forEach(a -> a.saldo = profitLoss.negate());
		businessYear.accountPairs = businessYear.getAccountPairs();
		return businessYear;
	}
	
	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = new Form<>(true, 22, 25);
		FormElementList line = new FormElementList();
		line.add(readonly(BusinessYear.$.name), 4).add("", 2).add(readonly(BusinessYear.$.start), 2).add(readonly(BusinessYear.$.end), 2).add("", 12);
		form.line(line.toArray());
		
		form.group("accounts");
		
		form.addTitle("Abschlusssaldo");
		
		form.setIgnoreCaption(true);
		accountTableFormElement = new TableFormElement<>(BusinessYear.$.accountPairs, new AccountTableRowFormFactory(), true);
		form.line(accountTableFormElement);
		
		form.addDependency(BusinessYear.$.businessYearEditMode, (showOnlyRelevant, old) -> {
			return businessYear.getAccountPairs();
			}, BusinessYear.$.accountPairs);
		
		return form;
	}
	
	/**
	 * Returns null rather than the closed year; finished still invalidates the cached years so
	 * later lookups reread them.
	 */
	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		Backend.execute(new CloseBusinessYearTransaction(businessYear));
		return null;
	}
	
	@Override
	protected void finished(BusinessYear result) {
		Codes.invalidateCodeCache(BusinessYear.class);
		super.finished(result);
	}
	
	/**
	 * Needs no editor state. Every amount cell is a right-aligned read-only money display, soll on
	 * the left and haben on the right, and it is empty where a side is null.
	 */
	private static class AccountTableRowFormFactory implements TableFormElement.TableRowFormFactory<AccountPair> {
		
		public Form<AccountPair> create(AccountPair account, int row, boolean editable) {
			var line = new FormElementList();
			line.add(readonly(AccountPair.$.left.number), 1).add(readonly(AccountPair.$.left.name), 7);
			line.add(account.left != null ? moneyRight(AccountPair.$.left.getSoll0()) : "", 2);
			line.add("", 2);
			line.add(readonly(AccountPair.$.right.number), 1).add(readonly(AccountPair.$.right.name), 7);
			line.add(account.right != null ? moneyRight(AccountPair.$.right.getHaben0()) : "", 2);
						
			Form<AccountPair> form = new Form<>(true, line.size(), 25);
			form.setIgnoreCaption(true);
			form.line(line.toArray());
			return form;
		}
	}
}
