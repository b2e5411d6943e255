/*
 * Builds an export object of the kind ExportArticlesAction writes, serializes it with
 * EntityJsonWriter and imports it twice through ArticleImport. The export holds the current VAT
 * codes, one article base and one article, each with fixed ids of its own. The first import must
 * create the article with its base resolved from the file and reuse the existing VAT codes. The
 * second import must not create the article again.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.common.EntityJsonWriter;
import lish.frontend.article.ArticleTablePage;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.finance.Vat;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

/**
 * Artikel aus einem JSON Export, aufgebaut wie ArticleTablePage.ExportArticlesAction ihn schreibt
 * (Code-Tabellen ganz, Referenzen als Ids des Exports).
 */
public class ArticleImportTest {

	@Test
	public void exportedArticlesAreImportedOnce() throws Exception {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		ArticleBase articleBase = new ArticleBase();
		// Fixed ids inside the file; the article refers to its base through them.
		articleBase.id = 501;
		articleBase.description = "Importierte Tanzschuhbürste";
		articleBase.vat = Settings.get().defaultVat;
		articleBase.articleUnit = ArticleUnit.piece();
		// Both accounts are taken from the base's type, so the exported base is complete.
		articleBase.accountRevenue = articleBase.type.getRevenueAccount();
		articleBase.accountExpense = articleBase.type.getExpenseAccount();
		Article article = new Article();
		article.id = 601;
		article.number = "JS-601";
		article.name = "Importierte Tanzschuhbürste";
		article.articleBase = articleBase;
		article.price = new BigDecimal("9.50");
		article.active = true;
		ArticleTablePage.ExportArticlesAction.ArticlesDto export = new ArticleTablePage.ExportArticlesAction.ArticlesDto();
		// Every stored VAT code goes into the file. They all match existing codes, so the count
		// taken before the import must be unchanged afterwards.
		export.vatList = Backend.find(Vat.class, By.ALL);
		export.articleBaseList = List.of(articleBase);
		export.articleList = List.of(article);
		Frontend.NamedFile file = new Frontend.NamedFile();
		file.name = "articles_2024-03-01T10_00_00.000.json";
		// The JSON is stored as UTF-8 bytes, the form ArticleImport receives a file in.
		file.content = EntityJsonWriter.write(export, true).getBytes(StandardCharsets.UTF_8);
		long vats = Backend.count(Vat.class, By.ALL);

		new ArticleImport().imprt(file);
		List<Article> articles = Backend.find(Article.class, By.field(Article.$.number, "JS-601"));
		assertEquals(1, articles.size());
		Article imported = articles.get(0);
		// compareTo, because 9.50 written and read back may return with another scale.
		assertEquals(0, new BigDecimal("9.5").compareTo(imported.price));
		assertEquals("Importierte Tanzschuhbürste", imported.articleBase.description, "Referenz auf die Basis aus der Datei");
		assertEquals(vats, Backend.count(Vat.class, By.ALL), "gleiche Codes werden wiederverwendet");

		// A second import of the same file must find the article already there and keep exactly
		// one row with its number.
		new ArticleImport().imprt(file);
		assertEquals(1, Backend.count(Article.class, By.field(Article.$.number, "JS-601")), "gleicher Artikel wird wiederverwendet");
	}
}
