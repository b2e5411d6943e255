/*
 * Collects one bank account and the transactions read for it, without storing them. The list is
 * final and starts empty, so callers add to it rather than replace it.
 */
package lish.model.finance;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

@Comment("Kontoauszug einer Bank (z.B. aus camt.053), wird nicht gespeichert")
public class BankAccountStatement {
	public static final BankAccountStatement $ = Keys.of(BankAccountStatement.class);

	public BankAccount bankAccount;

	public final List<BankAccountTrx> trxs = new ArrayList<>();
}
