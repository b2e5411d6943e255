/*
 * Marks a reversed booking with a row whose id reuses the reversed AccountTrx's id. The row points
 * to the counter-booking and carries an optional description.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Markiert eine stornierte AccountTrx. Die Id ist diejenige der stornierten Buchung")
public class AccountStornoTrx {
	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	/**
	 * The id is not generated, so it must be set by hand before saving.
	 */
	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen der stornierten AccountTrx entsprechen.")
	public Long id;

	@NotEmpty
	@Comment("Die Gegenbuchung (mit negativem Betrag)")
	public AccountTrx.AccountTrxRef stornoTrx;

	@Size(255)
	public String description;
}
