/*
 * Holds one bank statement transaction: a signed amount, a value date, free text, a counterparty
 * address, and remittance data kept as a JSON string.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

@Comment("Eine Transaktion eines Kontoauszugs. Belastungen haben einen negativen Betrag")
public class BankAccountTrx {
	public static final BankAccountTrx $ = Keys.of(BankAccountTrx.class);

	@Decimal(2)
	@Width(70)
	public BigDecimal amount;

	public LocalDate valueDate;

	@Size(255)
	@Width(250)
	public String info;

	/**
	 * The address is final and created with the object, so it is never null and is filled in
	 * place.
	 */
	@Comment("Gegenpartei: bei einer Gutschrift der Zahlende, bei einer Belastung der Empfänger")
	public final BankAccountTrxAddress address = new BankAccountTrxAddress();

	@Size(4000)
	@Comment("Zahlungsinformationen (unstrukturiert und Referenzen) als JSON")
	public String remittanceInformationJson;

	/**
	 * The counterparty gets two free lines of up to 140 characters each.
	 */
	public static class BankAccountTrxAddress {
		public static final BankAccountTrxAddress $ = Keys.of(BankAccountTrxAddress.class);

		@Size(140)
		@Width(250)
		public String addressLine1;

		@Size(140)
		public String addressLine2;
	}
}
