/*
 * Creates a new account through an editor whose transient edit model holds the account, its type,
 * an optional bank account, an opening saldo and the existing accounts. run settles the business
 * year before the editor opens, createObject fills defaults, and the form reproposes the number
 * and bank account whenever the type changes. validate checks the number's length, uniqueness and
 * group against the type. save inserts account and bank account in one backend transaction and
 * books the opening saldo against the opening account, adding it to the proprietor's opening
 * amount.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.frontend.util.MoneyFormElement;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.Form.PropertyUpdater;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.mock.Mocking;

public class AccountCreator extends Editor<AccountCreator.AccountEditModel, Account> implements Mocking {

	/**
	 * When true, the new object is preset as a bank account and the type choice offers only bank
	 * and cash.
	 */
	private final boolean onlyBalanceAccount;
	protected BusinessYear businessYear;

	public AccountCreator() {
		// Without a year, run fetches the last open business year.
		this(null, false);
	}

	public AccountCreator(BusinessYear businessYear, boolean onlyBalanceAccount) {
		this.businessYear = businessYear;
		this.onlyBalanceAccount = onlyBalanceAccount;
	}

	@Override
	public void run() {
		// A year given without an id is kept; a missing year or one that already has an id is
		// replaced by the last open business year, so createObject and createForm see the final
		// value.
		if (businessYear == null || businessYear.id != null) {
			businessYear =  Backend.execute(new BusinessYear.GetLastOpenBusinessYear());
		}
		super.run();
	}
	
	public static class AccountEditModel {
		public static enum AccountType {
			cash, bank, profitLoss;
		}
		
		/**
		 * Key object used to name model properties in the form, its dependencies and validation
		 * messages.
		 */
		public static final AccountEditModel $ = Keys.of(AccountEditModel.class);

		@NotEmpty
		public AccountType accountType;
		public Boolean isBankAccount;
		public Account account;
		/**
		 * Booked in save only when the business year has an id, the same condition under which the
		 * form shows it.
		 */
		public transient BigDecimal openingSaldo;
		@Enabled("isBankAccount")
		public BankAccount bankAccount;
		
		/**
		 * Must be set before findFreeAccountNumber or validate run; createObject fills it.
		 */
		public transient List<Account> accounts;

		public AccountEditModel() {
			this.account = new Account();
		}

		public boolean isBankAccount() {
			if (accountType == AccountType.bank) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Uses the type given, as the form calls this before the field accountType is changed.
		 * Returns null unless the type is cash or bank.
		 */
		public Integer findFreeAccountNumber(AccountType accountType) {
			// Cash and bank both give the liquid group number; profit/loss gives null, so no
			// number is proposed.
			Integer accountNumber = getGroupNumber(accountType);
			if (accountNumber != null) {
				// Counts upward from the start of the group's range to the first number no
				// existing account uses. If the range starts at 1000 and 1000 and 1001 are taken,
				// the result is 1002; AtomicInteger lets the lambda read a counter that changes.
				AtomicInteger ai = new AtomicInteger(Account.getRange(accountNumber).start());
				while (accounts.stream().anyMatch(a -> a.number.equals(ai.get()))) {
					ai.addAndGet(1);
				}
				return ai.get();
			} else {
				return null;
			}
		}

		private Integer getGroupNumber(AccountType accountType) {
			if (accountType == AccountType.cash || accountType == AccountType.bank) {
				return Account.get().liquidGroup.number;
			} else {
				return null;
			}
		}
	}
	
	@Override
	protected AccountEditModel createObject() {
		AccountEditModel editModel = new AccountEditModel();
		editModel.account.currency = Settings.get().currency;
		editModel.openingSaldo = BigDecimal.ZERO;
		// Uses the business year's own account list when it has one, otherwise the cached Account
		// codes.
		editModel.accounts = (businessYear != null && businessYear.accounts != null) ? businessYear.accounts : Codes.get(Account.class);
		// Balance-only mode starts as bank with a free liquid number and an empty bank account,
		// matching what the type dependency would set.
		if (onlyBalanceAccount) {
			editModel.accountType = AccountType.bank;
			editModel.account.number = editModel.findFreeAccountNumber(editModel.accountType);
			editModel.bankAccount = new BankAccount();
		}
		return editModel;
	}
	
	@Override
	protected Form<AccountEditModel> createForm() {
		Form<AccountEditModel> form = new Form<>(true, 3, 90);
		
		Object accountTypeElement = $.accountType;
		if (onlyBalanceAccount) {
			// A combo box without a null entry, limited to bank and cash, replaces the plain type
			// field.
			accountTypeElement = new ComboBoxFormElement<AccountType>($.accountType, List.of(AccountType.bank, AccountType.cash), ComboBoxFormElement.NO_NULL_STRING);
		}
		
		form.line(accountTypeElement, "");
		
		form.line($.account.number, $.account.name, $.account.name);
		
		// Same condition as in save, so an opening saldo is only entered when it will be booked.
		if (businessYear != null && businessYear.id != null) {
			form.line(new MoneyFormElement($.openingSaldo, true), "", "");
		}
		
		form.line($.bankAccount.iban, $.bankAccount.bank);
		
		// A bank type gets a fresh BankAccount, any other type null, so save inserts a bank record
		// only for bank accounts.
		PropertyUpdater<AccountType, BankAccount, AccountEditModel> bankAccountUpdater = (accountType, model) -> {
			return accountType == AccountType.bank ? new BankAccount() : null;
		};

		// Each type change replaces the number with the first free one in the new type's group, or
		// clears it for profit/loss.
		form.addDependency($.accountType, (accountType, model) -> model.findFreeAccountNumber(accountType), $.account.number);
		form.addDependency($.accountType, bankAccountUpdater, $.bankAccount);
		
		return form;
	}

	@Override
	protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
		Integer number = editModel.account.number;
		// Nothing is checked while number or type is empty.
		if (number != null && editModel.accountType != null) {
			// Numbers below the first non-group number, or with more digits than
			// accountNumberLength, are rejected; with a length of 4, 10000 has 5 digits and fails.
			if (editModel.account.number < Account.get().getNonGroupAccountNumberStart() || String.valueOf(number).length() > Account.get().accountNumberLength) {
				validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
			} else {
				// A number already used by an existing account is invalid.
				if (editModel.accounts.stream().anyMatch(a -> a.number.equals(number))) {
					validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
				} else {
					// Cash and bank numbers must lie in the liquid group, and profit/loss numbers
					// must make a profit/loss account.
					switch (editModel.accountType) {
					case cash, bank:
						Account accountRange = Account.get().liquidGroup;
						if (!accountRange.contains(editModel.account)) {
							validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
						}
						break;
					case profitLoss:
						if (!editModel.account.isProfitLoss()) {
							validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
						}
						break;
					}
				}
			}
		}
	}

	@Override
	protected Account save(AccountEditModel editModel) {
		// The intersection cast makes the lambda serializable, so it can be handed to the backend
		// as a Transaction.
		Backend.execute((Transaction & Serializable) () -> {
			// The account is inserted first because the bank account takes its id.
			editModel.account.id = (Integer) Backend.getInstance().getRepository().insert(editModel.account);
			if (editModel.bankAccount != null) {
				// The bank account shares the account's id, linking the two records one to one.
				editModel.bankAccount.id = editModel.account.id;
				Backend.getInstance().getRepository().insert(editModel.bankAccount);
			}
			if (businessYear != null && businessYear.id != null) {
				// An empty opening saldo books nothing.
				if (!EmptyObjects.isEmpty(editModel.openingSaldo)) {
					Account opening = Account.get().opening;					
					
					editModel.account.updateOpening(businessYear, editModel.openingSaldo, opening);
					
					Account proprietorAccount = Account.get().proprietor;
					AccountTrx openingTransaction = proprietorAccount.getOpeningTransaction(businessYear);
					// The proprietor's opening amount becomes the new saldo plus its existing
					// opening amount, or zero without one: existing 5000 and new 300 give 5300.
					proprietorAccount.updateOpening(businessYear, editModel.openingSaldo.add(openingTransaction != null ? openingTransaction.amount : BigDecimal.ZERO), opening);
				}
				// Runs for every stored year, even when no saldo was booked.
				assertSingleOpeningTransaction(businessYear);
			}
			return null;
		});
		// Set after the transaction so the returned account carries its bank account and the
		// entered saldo.
		editModel.account.bankAccount = editModel.bankAccount;
		editModel.account.saldo = editModel.openingSaldo;
		return editModel.account;
	}	
	
	/**
	 * Loads all accounts and calls getOpeningTransaction for each whose first digit is at most 2,
	 * discarding the results; any effect comes from that call itself.
	 */
	public static void assertSingleOpeningTransaction(BusinessYear businessYear) {
		List<Account> accounts = Backend.getInstance().getRepository().find(Account.class, By.all());
		accounts.stream().filter(a -> a.getFirstDigit() <= 2).forEach(a -> a.getOpeningTransaction(businessYear));
	}

	@Override
	public void mock() {
		// Fills the current object as a bank account with a free number, mocked bank data and a
		// random saldo in steps of 10 from 0 to 990; objectChanged then updates the form.
		AccountEditModel object = getObject();
		object.accountType = AccountType.bank;
		object.account.number = object.findFreeAccountNumber(object.accountType);
		object.bankAccount = new BankAccount();
		object.bankAccount.mock();
		object.account.saldo = BigDecimal.valueOf((int) (Math.random() * 100) * 10);
		objectChanged();
	}

}
