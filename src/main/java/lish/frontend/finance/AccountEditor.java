/*
 * createObject reads the selected account anew and clones it, attaching a clone of its bank
 * account when Codes has one for that id. The bank flag set there decides whether createForm shows
 * the bank fields, so createObject has to run first. Saving goes through SaveAccountTransaction,
 * which copies only the name onto the stored account and writes the bank account under the
 * account's id.
 */
package lish.frontend.finance;

import lish.model.finance.Account;
import lish.model.finance.BankAccount;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

/**
 * Bearbeitet die Bezeichnung eines Kontos und bei Bankkonten die Bankverbindung. Nummer und
 * Währung bleiben, da bereits Buchungen darauf verweisen können.
 */
public class AccountEditor extends Editor.ObjectEditor<Account> {

	private boolean bank;

	@Override
	protected Account createObject() {
		Account account = CloneHelper.clone(Backend.read(Account.class, getSelectedObject().id));
		BankAccount bankAccount = Codes.get(BankAccount.class, account.id);
		bank = bankAccount != null;
		if (bank) {
			account.bankAccount = CloneHelper.clone(bankAccount);
		}
		return account;
	}

	@Override
	protected Form<Account> createForm() {
		Form<Account> form = new Form<>(2);
		form.line(Form.readonly(Account.$.getNumberString()), Form.readonly(Account.$.currency));
		form.line(Account.$.name);
		if (bank) {
			form.line(Account.$.bankAccount.iban, Account.$.bankAccount.bank);
			form.line(Account.$.bankAccount.invoiceAccount);
		}
		return form;
	}

	@Override
	protected Account save(Account account) {
		return Backend.execute(new SaveAccountTransaction(account));
	}

	public static record SaveAccountTransaction(Account account) implements Transaction<Account> {

		@Override
		public Account execute() {
			// Only name is taken from the edited object; the other fields stay as stored.
			Account storedAccount = read(Account.class, account.id);
			storedAccount.name = account.name;
			update(storedAccount);
			BankAccount bankAccount = account.bankAccount;
			if (bankAccount != null) {
				BankAccount storedBankAccount = read(BankAccount.class, account.id);
				// The bank account shares the account's id; it is inserted when none is stored yet
				// and updated otherwise.
				bankAccount.id = account.id;
				if (storedBankAccount != null) {
					update(bankAccount);
				} else {
					insert(bankAccount);
				}
			}
			// Both are read back, so the editor gets the stored state, with a null bank account
			// when none exists.
			Account result = read(Account.class, account.id);
			result.bankAccount = read(BankAccount.class, account.id);
			return result;
		}
	}
}
