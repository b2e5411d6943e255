package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;

import org.jetbrains.annotations.Nullable;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

/**
 * Saldo eines Kontos am Ende des Tages date (positiv im Soll). Bei einer Kontengruppe die Summe der
 * Saldi aller Konten der Gruppe. Ohne date der aktuelle Saldo des Kontos. Mit ccy in der Währung
 * des Kontos.
 */
public record AccountSaldoTransaction(Account account, @Nullable LocalDate date, boolean ccy) implements Transaction<BigDecimal> {

	@Override
	public BigDecimal execute() {
		// The account is reread by id so that saldo and isGroup reflect the stored state. An
		// account without an id counts as unknown.
		Account storedAccount = account.id != null ? read(Account.class, account.id) : null;
		if (storedAccount == null) {
			throw new IllegalArgumentException("Unbekanntes Konto: " + account.number);
		}
		if (Boolean.TRUE.equals(storedAccount.isGroup)) {
			Account.AccountRange range = Account.getRange(storedAccount.number);
			List<Account> accounts = find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start())
					.and(By.field(Account.$.number, FieldOperator.less, range.endExclusive()))
					.and(By.field(Account.$.isGroup, false)));
			BigDecimal sum = BigDecimal.ZERO;
			// The group's own stored saldo is not used; the saldi of its member accounts are
			// summed.
			for (Account a : accounts) {
				sum = sum.add(saldo(a));
			}
			return sum;
		} else {
			return saldo(storedAccount);
		}
	}

	private BigDecimal saldo(Account a) {
		// With a date, the saldo is computed from bookings up to that day. Without one, the
		// running saldo stored on the account is returned, and for main currency accounts ccy
		// makes no difference.
		if (date != null) {
			return ccy ? a.getSaldoCcy(repository(), date) : a.getSaldo(repository(), date);
		} else {
			if (ccy && !a.isTenantCurrency()) {
				return Calculation.nullAsZero(a.saldoCcy);
			} else {
				return Calculation.nullAsZero(a.saldo);
			}
		}
	}
}
