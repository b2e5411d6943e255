/*
 * Holds the account-currency amounts and balances of one AccountTrx in a side row with the same
 * id. The soll and haben sides are kept apart because each account may have its own currency.
 */
package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

@Comment("Beträge und Saldi in der Währung der Konten. Nur vorhanden, wenn mindestens ein Konto der AccountTrx nicht in Hauptwährung ist")
public class AccountTrxCcy {
	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);

	/**
	 * The id is copied from the owning AccountTrx rather than generated, which pairs the two rows
	 * one to one.
	 */
	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen.")
	public Long id;

	@Decimal(2)
	@Comment("Betrag in Währung des Soll Kontos")
	public BigDecimal amountSollAccountCcy;

	@Decimal(2)
	@Comment("Betrag in Währung des Haben Kontos")
	public BigDecimal amountHabenAccountCcy;

	@Decimal(2)
	@Comment("Saldo des Soll Kontos nach dieser Buchung, in Währung des Kontos")
	public BigDecimal sollAccountSaldoCcy;

	@Decimal(2)
	@Comment("Saldo des Haben Kontos nach dieser Buchung, in Währung des Kontos")
	public BigDecimal habenAccountSaldoCcy;
}
