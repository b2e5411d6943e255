/*
 * Checks that a BMEcat catalog in the directory named by the files setting is imported for a
 * supplier. The test copies a bundled XML resource into a new temporary directory and points the
 * setting at it. It then inserts a supplier person and runs the import transaction. Finally it
 * verifies the stored assortment, one article and its purchase prices.
 */
package lish.backend.sync.opentrans;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.person.PersonPage;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Lieferanten-Katalog BMEcat aus dem Dateiverzeichnis (Einstellung files).
 */
public class BmeImportTransactionTest {

	@Test
	public void catalogIsImportedForTheSupplier() throws Exception {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Path files = Files.createTempDirectory("lisheane-files");
		try (InputStream in = getClass().getResourceAsStream("bmecat.xml")) {
			// The resource gets a fixed file name in the temporary directory, and the files
			// setting set next makes the import look in that directory.
			Files.copy(in, files.resolve("BMECAT_ETIM_FISCHER.xml"));
		}
		Configuration.set("files", files.toString());
		Person supplier = new Person();
		supplier.isCompany = true;
		supplier.isSupplier = true;
		supplier.name = "Dübel Lieferant AG";
		supplier.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		// Reading the inserted person back gives the stored object with its id, which the
		// assortment's supplier is compared against.
		supplier = Backend.read(Person.class, Backend.insert(supplier));

		// The page of a supplier person must offer the BMEcat import action.
		assertTrue(new PersonPage(supplier).getActions().stream().anyMatch(a -> a instanceof PersonPage.SupplierBmeImportAction), "Aktion auf der Seite des Lieferanten");
		// The transaction returns a count. One is expected because, as the message says, a product
		// without a supplier key is skipped.
		assertEquals(1, Backend.execute(new BmeImportTransaction(supplier)), "Produkt ohne SUPPLIER_PID wird übergangen");

		SupplierAssortment assortment = Backend.find(SupplierAssortment.class, By.field(SupplierAssortment.$.name, "Testkatalog Dübel")).get(0);
		assertEquals(supplier.id, assortment.supplier.id);
		assertEquals("CHF", assortment.currency);
		List<SupplierAssortmentArticle> articles = Backend.find(SupplierAssortmentArticle.class, By.field(SupplierAssortmentArticle.$.supplierKey, "D-8"));
		assertEquals(1, articles.size());
		SupplierAssortmentArticle article = articles.get(0);
		assertEquals("Dübel 8 mm", article.name);
		assertEquals("4006209000008", article.barcode);
		// Only two prices are stored, because a recommended retail price is not taken as a
		// purchase price.
		assertEquals(2, article.prices.size(), "Preisempfehlung (nrp) ist kein Einkaufspreis");
		// One of them is the tier for a minimum quantity of 100 at 0.10. compareTo is used so that
		// the scale of the BigDecimal values does not matter.
		assertTrue(article.prices.stream().anyMatch(p -> new BigDecimal("100").compareTo(p.minQty) == 0 && new BigDecimal("0.10").compareTo(p.price) == 0));
	}
}
