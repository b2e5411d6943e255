/*
 * Creates a tenant's default chart of accounts from ACCOUNTS and then its AccountConfiguration.
 * Every account the configuration references is flagged essential. It returns early when a
 * configuration with the tenant id exists, so a second run does nothing. For each row, an existing
 * account with that number is reused; otherwise a new one is inserted in the settings currency.
 * The resulting map from number to account feeds the configuration fields.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Legt für einen Mandanten den Basis-Kontenplan (nach KMU-Kontenrahmen, vierstellig) und die
 * AccountConfiguration an. Existiert die AccountConfiguration des Mandanten bereits, passiert
 * nichts. Bereits vorhandene Konten (gleiche Nummer) werden übernommen.
 */
public record InitializeAccountsTransaction(int tenant) implements Transaction<Void> {

	/**
	 * Nummer, Name. Nummern mit weniger als vier Stellen sind Kontengruppen.
	 */
	private static final Object[][] ACCOUNTS = {
			{ 1, "Aktiven" },
			{ 10, "Flüssige Mittel" },
			{ 1000, "Kasse" },
			{ 1020, "Bank" },
			{ 11, "Forderungen" },
			{ 1100, "Forderungen aus Lieferungen und Leistungen" },
			{ 1170, "Vorsteuer MWST Material, Waren, Dienstleistungen, Energie" },
			{ 12, "Vorräte" },
			{ 1200, "Handelswaren" },
			{ 15, "Mobile Sachanlagen" },
			{ 1500, "Maschinen und Apparate" },
			{ 1510, "Mobiliar und Einrichtungen" },
			{ 2, "Passiven" },
			{ 20, "Kurzfristige Verbindlichkeiten aus Lieferungen und Leistungen" },
			{ 2000, "Verbindlichkeiten aus Lieferungen und Leistungen" },
			{ 22, "Übrige kurzfristige Verbindlichkeiten" },
			{ 2200, "Geschuldete MWST (Umsatzsteuer)" },
			{ 28, "Eigenkapital" },
			{ 2800, "Eigenkapital" },
			{ 2850, "Privat" },
			{ 2979, "Jahresgewinn oder Jahresverlust" },
			{ 3, "Betrieblicher Ertrag aus Lieferungen und Leistungen" },
			{ 3200, "Handelserlöse" },
			{ 3400, "Dienstleistungserlöse" },
			{ 3600, "Übrige Erlöse aus Lieferungen und Leistungen" },
			{ 4, "Aufwand für Material, Handelswaren, Dienstleistungen" },
			{ 4200, "Handelswarenaufwand" },
			{ 4400, "Aufwand für bezogene Dienstleistungen" },
			{ 5, "Personalaufwand" },
			{ 5000, "Lohnaufwand" },
			{ 6, "Übriger betrieblicher Aufwand" },
			{ 6000, "Raumaufwand" },
			{ 6500, "Verwaltungsaufwand" },
			{ 6800, "Finanzaufwand" },
			{ 9, "Abschluss" },
			{ 9100, "Eröffnungsbilanz" },
			{ 9200, "Jahresabschluss" },
	};

	@Override
	public Void execute() {
		// The configuration uses the tenant as its id, so its existence marks the tenant as
		// already initialized.
		if (read(AccountConfiguration.class, tenant) != null) {
			return null;
		}
		Settings settings = read(Settings.class, tenant);
		// Falls back to CHF when no settings exist or their currency is empty.
		String currency = settings != null && !StringUtils.isEmpty(settings.currency) ? settings.currency : "CHF";

		Map<Integer, Account> accounts = new HashMap<>();
		for (Object[] row : ACCOUNTS) {
			int number = (Integer) row[0];
			// Looks up only by number and reuses the first match; its name, group flag and
			// currency are left unchanged.
			List<Account> existing = find(Account.class, By.field(Account.$.number, number));
			if (!existing.isEmpty()) {
				accounts.put(number, existing.get(0));
				continue;
			}
			Account account = new Account();
			account.number = number;
			account.name = (String) row[1];
			// Numbers below 1000 become groups, e.g. 10 is a group and 1000 an account.
			account.isGroup = number < 1000;
			account.currency = currency;
			// Both the tenant-currency and the foreign-currency saldo start at zero.
			account.saldo = BigDecimal.ZERO;
			account.saldoCcy = BigDecimal.ZERO;
			// The id returned by insert is stored so the configuration references the inserted
			// row.
			account.id = (Integer) insert(account);
			accounts.put(number, account);
		}

		// Every number read from the map below appears in ACCOUNTS, and the loop puts each row, so
		// each get finds an account.
		AccountConfiguration configuration = new AccountConfiguration();
		configuration.id = tenant;
		// Four matches the length of the account numbers in ACCOUNTS.
		configuration.accountNumberLength = 4;
		configuration.liquidGroup = essential(accounts.get(10));
		configuration.debitoren = essential(accounts.get(1100));
		configuration.vatVorsteuer = essential(accounts.get(1170));
		configuration.creditoren = essential(accounts.get(2000));
		configuration.vatGeschuldet = essential(accounts.get(2200));
		configuration.proprietorGroup = essential(accounts.get(28));
		configuration.proprietor = essential(accounts.get(2800));
		configuration.privateAccount = essential(accounts.get(2850));
		configuration.profitLoss = essential(accounts.get(2979));
		configuration.revenueArticle = essential(accounts.get(3200));
		configuration.revenueService = essential(accounts.get(3400));
		configuration.revenueUnspecified = essential(accounts.get(3600));
		configuration.expenseArticle = essential(accounts.get(4200));
		configuration.expenseService = essential(accounts.get(4400));
		configuration.opening = essential(accounts.get(9100));
		configuration.closing = essential(accounts.get(9200));
		insert(configuration);
		return null;
	}

	/**
	 * A null essential counts as false; the account is updated only when the flag changes, so a
	 * reused account already flagged is not written again.
	 */
	private Account essential(Account account) {
		if (!Boolean.TRUE.equals(account.essential)) {
			account.essential = true;
			update(account);
		}
		return account;
	}
}
