/*
 * Reverses a booking by inserting a counter booking through AccountTransaction. The counter
 * booking has the same accounts, date, type, document and VAT, with the amount negated. It then
 * records an AccountStornoTrx under the original id that points to the counter booking.
 */
package lish.backend.finance;

import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;

import org.jetbrains.annotations.Nullable;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Storniert eine Buchung: eine Gegenbuchung mit gleichen Konten, gleichem Datum und negativem Betrag
 * wird eingefügt und die stornierte Buchung mit einem AccountStornoTrx markiert.
 *
 * @return die Id der Gegenbuchung
 */
public record AccountStornoTransaction(Long accountTrxId, @Nullable String description) implements Transaction<Long> {

	public AccountStornoTransaction {
		Objects.requireNonNull(accountTrxId);
	}

	@Override
	public Long execute() {
		AccountTrx original = read(AccountTrx.class, accountTrxId);
		if (original == null) {
			throw new IllegalArgumentException("Unbekannte Buchung: " + accountTrxId);
		}
		// The AccountStornoTrx uses the original booking id as its own id, so finding one means
		// the booking was already reversed.
		if (read(AccountStornoTrx.class, accountTrxId) != null) {
			throw new IllegalStateException("Buchung wurde bereits storniert: " + accountTrxId);
		}

		AccountTrx storno = new AccountTrx();
		storno.type = original.type;
		storno.date = original.date;
		// Keeping both accounts and negating the amount makes the running saldi drop back by
		// exactly the original amount.
		storno.amount = original.amount.negate();
		storno.sollAccount = original.sollAccount;
		storno.habenAccount = original.habenAccount;
		storno.document = original.document;
		storno.vatMult10000 = original.vatMult10000;
		if (!StringUtils.isEmpty(description)) {
			storno.description = description;
		} else {
			// Without a given description, the text is "Storno" followed by the original booking
			// text, read under the same id, if there is one.
			AccountTrxText text = read(AccountTrxText.class, accountTrxId);
			storno.description = "Storno" + (text != null ? " " + text.text : "");
		}

		AccountTrxCcy originalCcy = read(AccountTrxCcy.class, accountTrxId);
		AccountTrxCcy stornoCcy = null;
		if (originalCcy != null) {
			stornoCcy = new AccountTrxCcy();
			// Currency amounts are negated too. With no original row, stornoCcy stays null, and
			// AccountTransaction then computes currency amounts at the current rate if either
			// account is in foreign currency.
			stornoCcy.amountSollAccountCcy = Calculation.negate(originalCcy.amountSollAccountCcy);
			stornoCcy.amountHabenAccountCcy = Calculation.negate(originalCcy.amountHabenAccountCcy);
		}

		Long stornoId = new AccountTransaction(storno, stornoCcy).execute();

		AccountStornoTrx stornoTrx = new AccountStornoTrx();
		stornoTrx.id = accountTrxId;
		stornoTrx.stornoTrx = AccountTrx.AccountTrxRef.of(stornoId);
		stornoTrx.description = storno.description;
		insert(stornoTrx);

		return stornoId;
	}
}
