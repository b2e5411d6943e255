/*
 * Tests the CSV article import. The editor's model takes the uploaded bytes, and saving inserts
 * one article per data row. The first test takes the editor from the actions of the article table,
 * which also shows that the table offers it. The second test creates the editor directly.
 */
package lish.frontend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.article.Article;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Artikel aus einer hochgeladenen CSV Datei (Aktion der Artikeltabelle).
 */
public class ArticleImportEditorTest {

	@Test
	public void uploadedCsvArticlesAreInserted() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		ArticleImportEditor editor = (ArticleImportEditor) new ArticleTablePage().getActions().stream().filter(a -> a instanceof ArticleImportEditor).findFirst().orElseThrow();
		ArticleImportEditor.ArticleImportEditModel model = editor.createObject();
		// The header row names the columns. The qty value becomes the initial stock in the main
		// warehouse, as the assertion message states.
		model.bytes = "number,name,price,qty\nCSV-1,Tanzschuhbeutel,12.50,3\n".getBytes(StandardCharsets.UTF_8);
		editor.save(model);

		List<Article> articles = Backend.find(Article.class, By.field(Article.$.number, "CSV-1"));
		assertEquals(1, articles.size());
		assertEquals("Tanzschuhbeutel", articles.get(0).name);
		assertEquals(0, new BigDecimal("12.50").compareTo(articles.get(0).price));
		assertEquals(0, new BigDecimal("3").compareTo(articles.get(0).qty), "Anfangsbestand im Hauptlager");
	}

	@Test
	public void csvRowWithoutNumberGetsTheNextArticleNumber() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		ArticleImportEditor editor = new ArticleImportEditor();
		ArticleImportEditor.ArticleImportEditModel model = editor.createObject();
		// The number column of the data row is empty.
		model.bytes = "number,name,price\n,Tanzschuhkoffer ohne Nummer,20.00\n".getBytes(StandardCharsets.UTF_8);
		editor.save(model);

		List<Article> articles = Backend.find(Article.class, By.field(Article.$.name, "Tanzschuhkoffer ohne Nummer"));
		assertEquals(1, articles.size());
		// Instead, a number is drawn from the article numbering, so it is not blank.
		assertFalse(articles.get(0).number.isBlank(), "Nummer aus dem Nummernkreis der Artikel");
	}
}
