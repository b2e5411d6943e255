/*
 * Builds one SQL query over the transactions and filters it by the given account, business year
 * and storno setting, newest first. Each transaction is joined with its soll and haben accounts,
 * and optionally with its text, its foreign-currency amounts and its storno links. The account
 * filter matches either the account itself or, for a group, an account-number range. Parameters go
 * into a list in the same order as the "?" placeholders are appended. After loading, each view
 * gets the requested account and a signed amount; for a single account, the sign, saldo and
 * currency follow the side it is booked on.
 */
package lish.backend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.Nullable;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Lädt die Buchungen eines Kontos (bei einer Kontengruppe aller Konten der Gruppe, ohne Konto aller
 * Konten) im Geschäftsjahr, neueste zuerst. Stornierte Buchungen und ihre Gegenbuchungen werden nur
 * mit showStorno geladen.
 */
public record AccountTrxViewLoader(@Nullable Account account, @Nullable BusinessYear businessYear, Boolean showStorno) implements Transaction<List<AccountTrxView>> {

	/**
	 * Row limit passed to find; matching transactions beyond this count are not returned.
	 */
	private static final int MAX_RESULTS = 10000;

	@Override
	public List<AccountTrxView> execute() {
		// Parameters are bound by position, so each value must be added in exactly the order its
		// "?" is appended to query.
		List<Object> parameters = new ArrayList<>();
		StringBuilder query = new StringBuilder();
		query.append("SELECT t.id");
		// Each append adds one column of the transaction (t), its text (x) or its currency row
		// (c), aliased to the AccountTrxView property so find can map the result.
		append(query, "t", AccountTrx.$.type, AccountTrxView.$.type);
		append(query, "t", AccountTrx.$.date, AccountTrxView.$.date);
		append(query, "t", AccountTrx.$.amount, AccountTrxView.$.amount);
		append(query, "t", AccountTrx.$.sollAccount, AccountTrxView.$.sollAccount);
		append(query, "t", AccountTrx.$.habenAccount, AccountTrxView.$.habenAccount);
		append(query, "t", AccountTrx.$.sollAccountSaldo, AccountTrxView.$.sollAccountSaldo);
		append(query, "t", AccountTrx.$.habenAccountSaldo, AccountTrxView.$.habenAccountSaldo);
		append(query, "t", AccountTrx.$.createDate, AccountTrxView.$.createDate);
		append(query, "t", AccountTrx.$.createUser, AccountTrxView.$.createUser);
		append(query, "t", AccountTrx.$.document, AccountTrxView.$.document);
		append(query, "t", AccountTrx.$.vatMult10000, AccountTrxView.$.vatMult10000);
		append(query, "x", AccountTrxText.$.text, AccountTrxView.$.description);
		append(query, "c", AccountTrxCcy.$.amountSollAccountCcy, AccountTrxView.$.amountSollAccountCcy);
		append(query, "c", AccountTrxCcy.$.amountHabenAccountCcy, AccountTrxView.$.amountHabenAccountCcy);
		append(query, "c", AccountTrxCcy.$.sollAccountSaldoCcy, AccountTrxView.$.sollAccountSaldoCcy);
		append(query, "c", AccountTrxCcy.$.habenAccountSaldoCcy, AccountTrxView.$.habenAccountSaldoCcy);
		// bei der stornierten Buchung die Gegenbuchung, bei der Gegenbuchung die stornierte Buchung
		query.append(", COALESCE(s.").append($(AccountStornoTrx.$.stornoTrx)).append(", s2.id) AS ").append($(AccountTrxView.$.storno));
		query.append(" FROM ").append($(AccountTrx.class)).append(" t");
		// Inner joins to both accounts make their numbers available to the group filter; a
		// transaction missing either account row is not returned.
		query.append(" JOIN ").append($(Account.class)).append(" sa ON sa.id = t.").append($(AccountTrx.$.sollAccount));
		query.append(" JOIN ").append($(Account.class)).append(" ha ON ha.id = t.").append($(AccountTrx.$.habenAccount));
		// LEFT JOINs keep transactions without text, currency amounts or storno rows; those
		// columns come back null.
		query.append(" LEFT JOIN ").append($(AccountTrxText.class)).append(" x ON x.id = t.id");
		query.append(" LEFT JOIN ").append($(AccountTrxCcy.class)).append(" c ON c.id = t.id");
		query.append(" LEFT JOIN ").append($(AccountStornoTrx.class)).append(" s ON s.id = t.id");
		query.append(" LEFT JOIN ").append($(AccountStornoTrx.class)).append(" s2 ON s2.").append($(AccountStornoTrx.$.stornoTrx)).append(" = t.id");
		// "1 = 1" lets every optional filter below start with " AND" without tracking whether a
		// condition came before.
		query.append(" WHERE 1 = 1");

		if (account != null) {
			// A null isGroup counts as a single account.
			if (Boolean.TRUE.equals(account.isGroup)) {
				// A group matches when the soll or haben account number lies in [start,
				// endExclusive) of its range, so the two bounds are bound twice: once for sa and
				// once for ha.
				Account.AccountRange range = Account.getRange(account.number);
				String number = $(Account.$.number);
				query.append(" AND ((sa.").append(number).append(" >= ? AND sa.").append(number).append(" < ?) OR (ha.").append(number).append(" >= ? AND ha.").append(number).append(" < ?))");
				parameters.add(range.start());
				parameters.add(range.endExclusive());
				parameters.add(range.start());
				parameters.add(range.endExclusive());
			} else {
				// A single account is compared by id on either side, so its id is bound twice.
				query.append(" AND (t.").append($(AccountTrx.$.sollAccount)).append(" = ? OR t.").append($(AccountTrx.$.habenAccount)).append(" = ?)");
				parameters.add(account.id);
				parameters.add(account.id);
			}
		}
		if (businessYear != null) {
			// Without a dated closing transaction there is no upper bound, so an open year
			// includes everything from its start on.
			query.append(" AND t.").append($(AccountTrx.$.date)).append(" >= ?");
			parameters.add(businessYear.start);
			if (businessYear.closeTrx != null && businessYear.closeTrx.date != null) {
				query.append(" AND t.").append($(AccountTrx.$.date)).append(" <= ?");
				parameters.add(businessYear.closeTrx.date);
			}
		}
		// A null showStorno hides stornos like false; both the cancelled transaction (s) and its
		// counter-transaction (s2) are excluded.
		if (!Boolean.TRUE.equals(showStorno)) {
			query.append(" AND s.id IS NULL AND s2.id IS NULL");
		}
		// t.id DESC breaks ties within a date, giving a stable order with the higher id first.
		query.append(" ORDER BY t.").append($(AccountTrx.$.date)).append(" DESC, t.id DESC");

		List<AccountTrxView> views = sqlRepository().find(AccountTrxView.class, query.toString(), MAX_RESULTS, parameters.toArray());
		// With no account or a group, signedAmount is the raw amount and accountSaldo is left as
		// loaded.
		boolean singleAccount = account != null && !Boolean.TRUE.equals(account.isGroup);
		for (AccountTrxView view : views) {
			view.account = account;
			if (singleAccount) {
				// When the account is not the soll side it is taken as the haben side; e.g. amount
				// 100 on the haben side gives signedAmount -100 and accountSaldo =
				// habenAccountSaldo.
				boolean soll = EqualsHelper.equalsById(account, view.sollAccount);
				// Foreign-currency values are used only if the account is not in tenant currency
				// and the currency amount for its side is present; otherwise tenant-currency
				// amounts are used and currency stays unset.
				if (!account.isTenantCurrency() && (soll ? view.amountSollAccountCcy : view.amountHabenAccountCcy) != null) {
					view.currency = account.currency;
					view.signedAmount = soll ? view.amountSollAccountCcy : view.amountHabenAccountCcy.negate();
					view.accountSaldo = soll ? view.sollAccountSaldoCcy : view.habenAccountSaldoCcy;
				} else {
					view.signedAmount = soll ? view.amount : view.amount.negate();
					view.accountSaldo = soll ? view.sollAccountSaldo : view.habenAccountSaldo;
				}
			} else {
				view.signedAmount = view.amount;
			}
		}
		return views;
	}

	/**
	 * Appends ", alias.column AS viewColumn", where both names are produced by $.
	 */
	private void append(StringBuilder query, String alias, Object key, Object viewKey) {
		query.append(", ").append(alias).append(".").append($(key)).append(" AS ").append($(viewKey));
	}
}
