/*
 * Keeps the description of an AccountTrx in its own row with the same id, so a booking without
 * text needs no row at all.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Beschreibung einer AccountTrx. Nur vorhanden, wenn eine Beschreibung erfasst wurde")
public class AccountTrxText {
	public static final AccountTrxText $ = Keys.of(AccountTrxText.class);

	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen.")
	public Long id;

	/**
	 * The text is required, so a row always carries a non-empty description.
	 */
	@NotEmpty
	@Size(255)
	public String text;
}
