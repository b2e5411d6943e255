/*
 * Checks the base data of tenant 100 that the application creates when it starts. It then checks
 * that running CreateTenantTransaction again for the same id changes nothing.
 */
package lish.backend.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.stock.Stock;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Die Firma (Tenant 100) wird beim Start mit CreateTenantTransaction angelegt, mit Lager,
 * Hauptsitz, Nummernkreisen, Anreden, Titeln, Wechselkursen, Druckformat und Konten.
 */
public class CreateTenantTransactionTest {

	@Test
	public void tenantIsCreatedOnceWithItsBaseData() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		// Settings and DocumentPrintFormat are read by the tenant id 100; settings.rootStock
		// points at the stock named "Lager".
		Settings settings = Backend.read(Settings.class, 100);
		assertEquals("Firma", settings.name);
		assertEquals("Lager", Backend.read(Stock.class, settings.rootStock.id).name);
		assertTrue(Backend.find(Department.class, By.ALL).stream().anyMatch(d -> Boolean.TRUE.equals(d.main) && "Hauptsitz".equals(d.name)));

		List<Numbering> numberings = Backend.find(Numbering.class, By.ALL);
		// There is exactly one Numbering for each NumberType value.
		assertEquals(Numbering.NumberType.values().length, numberings.size());
		assertEquals("RG-", Numbering.get(Numbering.NumberType.invoice).prefix);
		assertTrue(Numbering.custom(Numbering.NumberType.article));

		List<String> salutations = Backend.find(Salutation.class, By.ALL).stream().map(s -> s.name).collect(Collectors.toList());
		assertTrue(salutations.containsAll(List.of("Herr", "Frau", "Herr und Frau", "Familie")), salutations.toString());
		List<String> titles = Backend.find(Title.class, By.ALL).stream().map(t -> t.name).collect(Collectors.toList());
		assertTrue(titles.containsAll(List.of("Dr.", "Prof.")), titles.toString());

		// Wechselkurse aus lish/backend/sync/common/exchangeRates.xml
		ExchangeRate eur = Backend.find(ExchangeRate.class, By.field(ExchangeRate.$.currency, "EUR")).get(0);
		// compareTo ignores scale, so a rate stored as 0.9376 with a different scale still
		// matches.
		assertEquals(0, new BigDecimal("0.93760").compareTo(eur.rate));
		assertEquals(100, Backend.find(ExchangeRate.class, By.field(ExchangeRate.$.currency, "JPY")).get(0).factor);

		DocumentPrintFormat printFormat = Backend.read(DocumentPrintFormat.class, 100);
		// The logo is only expected in development mode, which LisheaneTestSupport.start switches
		// on.
		assertNotNull(printFormat.logo, "im Entwicklungsmodus mit Logo");
		assertTrue(Backend.count(Account.class, By.ALL) > 0);

		// eine vorhandene Firma bleibt, wie sie ist
		assertEquals(100, Backend.execute(new CreateTenantTransaction(100, "Andere Firma")));
		assertEquals("Firma", Backend.read(Settings.class, 100).name);
		assertEquals(numberings.size(), Backend.count(Numbering.class, By.ALL));
	}
}
