/*
 * Edits the opening balances of a business year that has no closing transaction. When run, the
 * selected year gets copies of the active balance accounts, minus the profit/loss and private
 * accounts, each with its opening saldo. They appear as left/right account pairs in a table, and
 * each row edit recomputes the enclosing group sums and, in the simplified sole-proprietor mode,
 * the proprietor account. Validation demands a zero overall saldo and a start after the latest
 * other year's end. Saving runs UpdateBusinessYearTransaction, which rewrites each balance
 * account's opening booking and then the profit/loss accounts. selectionChanged must be called
 * before run, because createObject works on the year it stores.
 */
package lish.frontend.finance;

import static org.minimalj.frontend.form.Form.readonly;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.finance.BusinessYearCreator.OpenBusinessYearTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.Account.AccountRange;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;
import lish.model.finance.BusinessYear.BusinessYearEditMode;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.TablePage.ObjectAction;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class BusinessYearEditor extends SimpleEditor<BusinessYear> implements ObjectAction<BusinessYear> {

	/**
	 * The selected year; createObject returns this same instance, so the form edits it in place
	 * and every helper below reads and mutates it.
	 */
	protected BusinessYear businessYear;
	/**
	 * Kept so that row change listeners and the footer can push recalculated pairs back into the
	 * table.
	 */
	protected TableFormElement<AccountPair> accountTableFormElement;
	/**
	 * End of the latest other business year, or null when there is none; set in createObject and
	 * checked in validate.
	 */
	protected LocalDate lastBusinessYearEnd; 
	
	public BusinessYearEditor() {
		setEnabled(false);
	}
	
	/**
	 * Enables the action only for a selected year without a closing transaction, so closed years
	 * cannot be edited.
	 */
	@Override
	public void selectionChanged(BusinessYear businessYear) {
		this.businessYear = businessYear;
		setEnabled(businessYear != null && businessYear.closeTrx == null);
	}
	
	/**
	 * The edit mode starts as the full chart of accounts; after init, the saldo of each side of
	 * every pair is set again to its opening saldo for this year.
	 */
	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		this.businessYear.businessYearEditMode = BusinessYearEditMode.kompletterKontoRahmen;
		init(businessYear);
		this.businessYear.accountPairs.forEach(p -> {
			if (p.left != null) p.left.saldo = p.left.getOpeningSaldo(businessYear);
			if (p.right != null) p.right.saldo = p.right.getOpeningSaldo(businessYear);
		});
		return businessYear;
	}
	
	/**
	 * Keeps active balance accounts other than profit/loss and the private account, cloned so
	 * edits stay off the cached codes and sorted by sort string. Each account gets its bank
	 * account (looked up by the account id) and its opening saldo. The pairs are derived last
	 * because they are built from the finished list.
	 */
	protected void init(BusinessYear businessYear) {
		List<Integer> notRelevantAccountIs = List.of(Account.get().profitLoss.id, Account.get().privateAccount.id);
		businessYear.accounts = Codes.get(Account.class).stream().filter(Account::isBalance).filter(Dbo::isActive)
				.filter(account ->!notRelevantAccountIs.contains(account.id))
				.map(CloneHelper::clone)
				.sorted(Comparator.comparing(Account::getSortString)).map(CloneHelper::clone).toList();
		businessYear.accounts.stream().forEach(a -> a.bankAccount = Codes.get(BankAccount.class, a.id));
		businessYear.accounts.stream().forEach(a -> a.saldo = a.getOpeningSaldo(businessYear));
		businessYear.accountPairs = businessYear.getAccountPairs();
	}
	
	/**
	 * Finds the year with the latest end among all others by excluding this year's id and ordering
	 * by end descending; with no other year the result is null.
	 */
	protected void initLastBusinessYearEnd() {
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.id, FieldOperator.notEqual, businessYear.id).order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}
	
	/**
	 * A 22-column grid: a header line with name, start, end and the read-only overall saldo, then
	 * the account table titled opening saldo, plus whatever a subclass adds in buildVat.
	 */
	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = new Form<>(true, 22, 25);
		
		StringFormElement name = new StringFormElement(BusinessYear.$.name, 1);
		// Only the JSON frontend's text field accepts a placeholder; other frontends show the
		// field without one.
		if (name.getComponent() instanceof JsonTextField jsonTextField) {
			var placeholder = Resources.getPropertyName(Keys.getProperty(BusinessYear.$.name), "placeHolder");
			jsonTextField.setPlaceholder(placeholder);
		}
		
		BigDecimalFormElement saldo = new BigDecimalFormElement(BusinessYear.$.getSaldo(), true);
		saldo.setEnabled(false);
		LisheaneFrontend.setCssClass(saldo.getComponent(), "textAlignRight");

		FormElementList line = new FormElementList();
		var start = businessYear.id == null ? BusinessYear.$.start : BusinessYear.$.start;
		line.add(name, 4).add("", 2).add(start, 2).add(BusinessYear.$.end, 2).add("", 10).add(saldo, 2);
		form.line(line.toArray());
		
		form.group("accounts");
		// The edit mode can be picked only while creating a year, that is while it has no id; the
		// empty strings fill the rest of the line.
		if (businessYear.id == null) {
			EnumFormElement<BusinessYear.BusinessYearEditMode> businessYearEditMode = new EnumFormElement<>(BusinessYear.$.businessYearEditMode, false);
			form.line(businessYearEditMode, businessYearEditMode, "", "", "", "", "", "", "", "", "");
		}
		
		form.addTitle("Eröffnungssaldo");
		
		form.setIgnoreCaption(true);
		accountTableFormElement = new TableFormElement<>(BusinessYear.$.accountPairs, new AccountTableRowFormFactory(), true);
		form.line(accountTableFormElement);
		
		buildVat(form);
				
		// Switching the edit mode replaces accountPairs with the list updateAccounts returns, so
		// the table shows the recalculated saldi.
		form.addDependency(BusinessYear.$.businessYearEditMode, (mode, old) -> updateAccounts(mode), BusinessYear.$.accountPairs);
		
		return form;
	}

	protected void buildVat(Form<BusinessYear> form) {
	}
	
	/**
	 * Recalculates the proprietor account for the new mode, which has an effect only in the
	 * simplified sole-proprietor mode, then derives fresh pairs from the accounts.
	 */
	private List<AccountPair> updateAccounts(BusinessYearEditMode mode) {
		updateProprietorAccount();
		return businessYear.getAccountPairs();
	}
	
	@Override
	public int getHeight() {
		return 700;
	}

	/**
	 * Editable cells, used for non-group accounts, get a money input; read-only group cells get a
	 * right-aligned money display.
	 */
	private FormElement<?> createBigDecimalFormElement(BigDecimal field, boolean editable) {
		return editable ? new MoneyFormElement(field, editable) : LisheaneForm.moneyRight(field);
	}
		
	/**
	 * Sets the saldo of the account numbered accountGroupNumber to the sum of all accounts inside
	 * Account.getRange for that number, then moves to the parent group by integer division by 10.
	 * For example, 102 updates group 102, then 10, then 1, and stops there because 1 is below 10.
	 */
	private void updateGroupSaldo(int accountGroupNumber) {
		AccountRange range = Account.getRange(accountGroupNumber);
		var saldo = LisheaneRepository.sum(businessYear.accounts.stream().filter(a -> a.number.intValue() >= range.start() && a.number.intValue() < range.endExclusive()), a -> a.saldo);
		businessYear.accounts.stream().filter(a1 -> a1.number.equals(accountGroupNumber)).forEach(a2 -> a2.saldo = saldo);
		if (accountGroupNumber >= 10) {
			updateGroupSaldo(accountGroupNumber / 10);
		}
	}
	
	/**
	 * Sums the valid saldi of left-side leaf accounts that Account marks as relevant for a first
	 * business year. Every other left leaf is zeroed and its group refreshed, and every right-side
	 * saldo is zeroed. A non-zero total is booked negated on the proprietor account: relevant
	 * saldi of 1000 and 250 give the proprietor -1250. With a zero total the proprietor saldo
	 * keeps its value.
	 */
	private void updateProprietorAccount() {
		if (businessYear.businessYearEditMode == BusinessYearEditMode.einzelfirmaVereinfacht) {
			BigDecimal eigenkapital = BigDecimal.ZERO;
			for (AccountPair ap : businessYear.accountPairs) {
				if (ap.left != null && !ap.left.isGroup) {
					if (Account.get().isFirstBusinessYearRelevant(ap.left) && InvalidValues.isValid(ap.left.saldo)) {
						eigenkapital = eigenkapital.add(ap.left.saldo);
					} else {
						ap.left.saldo  = BigDecimal.ZERO;
						updateGroupSaldo(ap.left.number / 10);
					}
				}
				if (ap.right != null) {
					ap.right.saldo  = BigDecimal.ZERO;
				}
			}
			if (eigenkapital.signum() != 0) {
				Account account = Account.get().proprietor;
				for (Account a : businessYear.accounts) {
					if (a.number.equals(account.number)) {
						a.saldo = eigenkapital.negate();
						updateGroupSaldo(a.number / 10);
					}
				}
			}
		}
	}

	/**
	 * Rejects a non-zero overall saldo and a start on or before the previous year's end; with no
	 * earlier year only the saldo is checked.
	 */
	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		if (businessYear.getSaldo().signum() != 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.getSaldo()));
		}
		if (lastBusinessYearEnd != null && businessYear.start.compareTo(lastBusinessYearEnd) <= 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.start));
		}
	}

	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new UpdateBusinessYearTransaction(businessYear));
	}
	

	/**
	 * Invalidating the cached BusinessYear codes makes later Codes lookups reread the changed
	 * year.
	 */
	@Override
	protected void finished(BusinessYear result) {
		Codes.invalidateCodeCache(BusinessYear.class);
		super.finished(result);
	}

	/**
	 * Runs on the backend: it stores the year, then rewrites the opening booking of every
	 * repository balance account that the edited year also holds. It then recalculates the
	 * profit/loss accounts from the year's start and asserts that a single opening transaction
	 * remains.
	 */
	public record UpdateBusinessYearTransaction(BusinessYear businessYear) implements Transaction<BusinessYear> {
		
		@Override
		public BusinessYear execute() {
			BusinessYear preEditBusinessYear = repository().read(BusinessYear.class, businessYear.id); // after update businessYear is updated
			
			update(businessYear);
			
			Account openingAccount = Account.get().opening;
			// Accounts are matched by id, and repository accounts missing from the edited list are
			// skipped; a first digit of 1 marks an account as active.
			for (Account account : repository().find(Account.class, OpenBusinessYearTransaction.BALANCE_ACCOUNTS)) {
				businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(account, a)).findFirst().ifPresent(a -> updateOpening(a, openingAccount, a.getFirstDigit() == 1, preEditBusinessYear));
			} 
			OpenBusinessYearTransaction.updateProfitLossAccounts(repository(), businessYear.start);
			 
			AccountCreator.assertSingleOpeningTransaction(businessYear);
			return businessYear;
		}

		/**
		 * Active accounts open with their soll amount, all others with their haben amount.
		 */
		public void updateOpening(Account account, Account openingAccount, boolean active, BusinessYear preEditBusinessYear) {
			BigDecimal amount = active ? account.getSoll0() : account.getHaben0();
			account.updateOpening(businessYear, amount, openingAccount, preEditBusinessYear);
		}
	}

	/**
	 * Builds one table row: the left account with its soll cell, a blank gap, then the right
	 * account with its haben cell; a null side gets an empty cell.
	 */
	protected class AccountTableRowFormFactory implements TableFormElement.TableRowFormFactory<AccountPair> {
		
		public Form<AccountPair> create(AccountPair account, int row, boolean editable) {
			var line = new FormElementList();
			line.add(readonly(AccountPair.$.left.number), 1).add(readonly(AccountPair.$.left.name), 7);
			line.add(account.left != null ? createBigDecimalFormElement(AccountPair.$.left.getSoll0(), !account.left.isGroup) : "", 2);
			line.add("", 2);
			line.add(readonly(AccountPair.$.right.number), 1).add(readonly(AccountPair.$.right.name), 7);
			line.add(account.right != null ? createBigDecimalFormElement(AccountPair.$.right.getHaben0(), !account.right.isGroup) : "", 2);
			
			// recalculates the group saldi on every change of a row
			Form<AccountPair> form = new Form<>(true, line.size(), 25) {
				@Override
				public void setChangeListener(ChangeListener<Form<?>> changeListener) {
					// The wrapper recalculates before forwarding, so the editor's listener already
					// sees updated group sums; only left-side edits touch the proprietor account.
					// Setting the table value again redraws the other rows whose sums changed.
					super.setChangeListener(f -> {
						if (account.left != null) {
							updateGroupSaldo(account.left.number / 10);
							updateProprietorAccount();
						}
						if (account.right != null) {
							updateGroupSaldo(account.right.number / 10);
						}
						accountTableFormElement.setValue(BusinessYearEditor.this.getObject().accountPairs);
						changeListener.changed(f);
					});
				}
			};
			
			form.setIgnoreCaption(true);
			form.line(line.toArray());
			return form;
		}

		public IComponent createFooter() {
			AccountCreator accountCreator = new AccountCreator(businessYear, true);
			accountCreator.setFinishedListener(a -> {
				BusinessYear copy = businessYear;
				// The list built in init comes from Stream.toList and is unmodifiable, so it is
				// replaced by a mutable copy before adding; copy refers to the same year object.
				copy.accounts = new ArrayList<>(copy.accounts);
				copy.accounts.add(a);
				copy.accounts.sort(Comparator.comparing(Account::getSortString));
				// Group sums and the proprietor are recalculated before the pairs go to the table,
				// and setValueAndFireChange also reports the change to the form.
				updateGroupSaldo(a.number / 10);
				copy.accountPairs = copy.getAccountPairs();
				updateProprietorAccount();
				accountTableFormElement.setValueAndFireChange(copy.accountPairs);
			});
			return TableFormElement.TableRowFormFactory.createFooter(List.of(accountCreator), 5, 100);
		}
	}
}
