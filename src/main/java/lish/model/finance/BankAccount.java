/*
 * Holds the bank details of a liquid-funds account in a row that shares the account's id. It
 * renders as the IBAN plus the bank name and fills in fixed sample values when mocked.
 */
package lish.model.finance;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;
import org.minimalj.util.mock.Mocking;

@Comment("Bankverbindung eines Kontos der flüssigen Mittel")
public class BankAccount implements Code, Rendering, Mocking {
	public static final BankAccount $ = Keys.of(BankAccount.class);

	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen des Account entsprechen.")
	public Integer id;

	@NotEmpty
	@Size(34)
	@Width(250)
	public String iban;

	@Size(100)
	@Width(250)
	public String bank;

	/**
	 * The default is true, so a new bank account is offered on invoices unless it is switched off.
	 */
	@NotEmpty
	@Comment("Dieses Konto wird auf Rechnungen (QR-Rechnung) angegeben")
	public Boolean invoiceAccount = Boolean.TRUE;

	@Override
	public CharSequence render() {
		// When bank is null or empty only the IBAN is shown. Otherwise the bank name is appended
		// in parentheses.
		return StringUtils.isEmpty(bank) ? iban : iban + " (" + bank + ")";
	}

	@Override
	public void mock() {
		iban = "CH93 0076 2011 6238 5295 7";
		bank = "Musterbank";
		invoiceAccount = Boolean.TRUE;
	}
}
