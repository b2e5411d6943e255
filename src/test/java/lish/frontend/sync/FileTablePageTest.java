/*
 * Tests that FileImportModel preselects an import from an uploaded file's name and content. Each
 * case reads a test resource from the sync package and gives it a file name, which may differ from
 * the resource's own name, so that name and content can point to different imports.
 */
package lish.frontend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import lish.LisheaneTestSupport;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.VcardImport;
import lish.backend.sync.finance.Camt53Import;

import org.junit.jupiter.api.Test;
import org.minimalj.frontend.Frontend;

/**
 * Beim Hochladen einer Datei wird der passende Import vorausgewählt (nach Name und erster Zeile).
 */
public class FileTablePageTest {

	@Test
	public void uploadPreselectsTheFittingImport() throws IOException {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		assertEquals(PersonImport.class, preselected("persons.csv", "persons.csv"));
		assertEquals(VcardImport.class, preselected("contacts.vcf", "contacts.vcf"));
		assertEquals(ArticleXlsxImport.class, preselected("articles.xlsx", "articles.xlsx"));
		// The content of persons.csv under a json name selects ArticleImport, so in this case the
		// name decides.
		assertEquals(ArticleImport.class, preselected("persons.csv", "articles_2024.json"));
		assertEquals(Camt53Import.class, preselected("camt053.xml", "auszug.xml"));
		// Both names differ from the resource, and a pdf name still leads to ExpenseImport.
		assertEquals(ExpenseImport.class, preselected("Rechnung_scan.pdf", "Quittung.pdf"));
	}

	private static Class<?> preselected(String resource, String name) throws IOException {
		FileTablePage.FileImportModel model = new FileTablePage.FileImportModel();
		model.file = new Frontend.NamedFile();
		model.file.name = name;
		// A missing resource makes getResourceAsStream return null, and the test fails at
		// readAllBytes.
		model.file.content = FileTablePageTest.class.getResourceAsStream("/lish/backend/sync/" + resource).readAllBytes();
		FileImport fileImport = model.findMostRelevantImport().selectedValue;
		// With no import found, null is returned and the assertion reports the mismatch.
		return fileImport != null ? fileImport.getClass() : null;
	}
}
