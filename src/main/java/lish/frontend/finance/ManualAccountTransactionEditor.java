/*
 * Captures a manual double-entry booking. createObject prefills a manual transaction dated today.
 * The form offers one shared list of active, non-group accounts for both the soll and the haben
 * side. validate rejects identical accounts, amounts that are not positive and dates outside an
 * open business year. save hands the object to an AccountTransaction on the backend.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

/**
 * Erfasst eine manuelle Buchung (Soll an Haben) auf zwei aktive Konten.
 */
public class ManualAccountTransactionEditor extends Editor.SimpleEditor<AccountTrx> {

	@Override
	protected AccountTrx createObject() {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.manual;
		accountTrx.date = LocalDate.now();
		return accountTrx;
	}

	@Override
	protected Form<AccountTrx> createForm() {
		// Group accounts are left out, and a null isGroup counts as not a group. The list is
		// sorted by the account sort string and shared by both combo boxes, so both sides offer
		// the same choices in the same order.
		List<Account> accounts = Codes.get(Account.class).stream().filter(a -> a.isActive() && !Boolean.TRUE.equals(a.isGroup))
				.sorted(Comparator.comparing(Account::getSortString)).toList();
		Form<AccountTrx> form = new Form<>(2);
		form.line(AccountTrx.$.date, new MoneyFormElement(AccountTrx.$.amount, true));
		form.line(new ComboBoxFormElement<>(AccountTrx.$.sollAccount, accounts), new ComboBoxFormElement<>(AccountTrx.$.habenAccount, accounts));
		form.line(AccountTrx.$.description);
		return form;
	}

	@Override
	protected void validate(AccountTrx accountTrx, List<ValidationMessage> validationMessages) {
		// The accounts are compared by id, so two different instances of the same account still
		// count as equal, and the message goes on the haben field. With no soll account chosen the
		// check is skipped.
		if (accountTrx.sollAccount != null && EqualsHelper.equalsById(accountTrx.sollAccount, accountTrx.habenAccount)) {
			validationMessages.add(Validation.createInvalidValidationMessage(AccountTrx.$.habenAccount));
		}
		// Zero and negative amounts are refused, e.g. 0.00 fails while 0.01 passes. An empty
		// amount is not reported here.
		if (accountTrx.amount != null && accountTrx.amount.compareTo(BigDecimal.ZERO) <= 0) {
			validationMessages.add(Validation.createInvalidValidationMessage(AccountTrx.$.amount));
		}
		// In abgeschlossenen Geschäftsjahren kann nicht mehr gebucht werden
		if (InvalidValues.isValid(accountTrx.date) && accountTrx.date != null && !BusinessYear.openAt(accountTrx.date)) {
			validationMessages.add(Validation.createInvalidValidationMessage(AccountTrx.$.date));
		}
	}

	@Override
	protected AccountTrx save(AccountTrx accountTrx) {
		// The id returned by the backend transaction is written back, so the returned object
		// carries the id of the stored booking.
		accountTrx.id = Backend.execute(new AccountTransaction(accountTrx));
		return accountTrx;
	}
}
