/*
 * Imports an article spreadsheet twice through ArticleXlsxImport and checks the stored articles by
 * their exact names. After the first run, the test checks prices, units and numbers. A row without
 * a product code must get a generated number. After the second run, no article may be doubled, and
 * the generated number must stay the same.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.article.Article;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class ArticleXlsxImportTest {

	@Test
	public void rowsBecomeArticlesOnceWithTheirUnit() throws Exception {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		// beim Kolophonium fehlt der Einkaufspreis in der letzten Spalte, die letzte Zeile ist eine Summenzeile ohne ID
		new ArticleXlsxImport().imprt(PersonImportTest.file("articles.xlsx"));

		Article band = find("Tanzband 2 m").get(0);
		// Prices are compared with compareTo, so a stored 12.50 matches 12.5.
		assertEquals(0, new BigDecimal("12.5").compareTo(band.price));
		assertEquals(0, new BigDecimal("5").compareTo(band.purchasePrice));
		assertEquals("C62", band.articleBase.articleUnit.id);
		assertFalse(band.number == null || band.number.isEmpty(), "ohne Produktcode die nächste Nummer");
		Article kolophonium = find("Kolophonium 1 kg").get(0);
		assertEquals("XL-7002", kolophonium.number);
		assertEquals("KGM", kolophonium.articleBase.articleUnit.id);

		new ArticleXlsxImport().imprt(PersonImportTest.file("articles.xlsx"));
		// find returns every article with that name, so a size of 1 shows the second import
		// updated the row instead of adding it.
		assertEquals(1, find("Kolophonium 1 kg").size(), "zweiter Import legt nichts doppelt an");
		assertEquals(band.number, find("Tanzband 2 m").get(0).number, "ohne Produktcode bleibt die Nummer beim zweiten Import");
	}

	/**
	 * Looks up articles by exact name. All matches are returned, which lets the callers count
	 * duplicates.
	 */
	private static List<Article> find(String name) {
		return Backend.find(Article.class, By.field(Article.$.name, name));
	}
}
