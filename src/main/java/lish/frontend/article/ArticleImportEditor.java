/*
 * Imports articles from an uploaded CSV file. The edit model holds the file bytes, required and
 * limited to 1000000. save runs ArticleImportTransaction, which reads each row as an Article and
 * fills in a missing number. Each article gets a new plain-article base with piece unit and type
 * accounts, is inserted, and gets an initial inventory in the root stock when the row has a
 * quantity.
 */
package lish.frontend.article;

import java.io.ByteArrayInputStream;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;

public class ArticleImportEditor extends Editor.SimpleEditor<ArticleImportEditor.ArticleImportEditModel> {

	public static class ArticleImportEditModel {
		public static final ArticleImportEditModel $ = Keys.of(ArticleImportEditModel.class);

		@Size(1000000)
		@NotEmpty
		public byte[] bytes;
	}

	/**
	 * Nested transactions are run through their own execute, within this transaction's execute,
	 * rather than through Backend.execute.
	 */
	private static record ArticleImportTransaction(ArticleImportEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			CsvReader csvReader = new CsvReader(new ByteArrayInputStream(model.bytes));
			List<Article> articles = csvReader.readValues(Article.class);
			for (Article article : articles) {
				if (EmptyObjects.isEmpty(article.number)) {
					article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
				}
				// Every imported row gets its own new ArticleBase, so imported articles never
				// share a base or form variants.
				article.articleBase = new ArticleBase();
				article.articleBase.type = ArticleBase.ArticleType.article;
				article.articleBase.articleUnit = ArticleUnit.piece();
				article.articleBase.accountRevenue = article.articleBase.type.getRevenueAccount();
				article.articleBase.accountExpense = article.articleBase.type.getExpenseAccount();

				if (article.articleBase.vat == null) {
					article.articleBase.vat = Vat.CH_Normalsatz;
				}
			
				// The generated id is stored back because the inventory reference below is built
				// from the inserted article.
				article.id = (Integer) repository().insert(article);
				
				// Rows without a quantity are imported without any stock booking.
				if (!EmptyObjects.isEmpty(article.qty)) {
					InitialInventoryTrxTransaction initialInventoryTrxTransaction = new InitialInventoryTrxTransaction();
					initialInventoryTrxTransaction.article = ViewUtils.view(article, new Article.ArticleRef());
					initialInventoryTrxTransaction.stock = Settings.get().rootStock;
					initialInventoryTrxTransaction.qty = article.qty;
					initialInventoryTrxTransaction.execute();
				}
			}
			return null;
		}

	}

	@Override
	protected ArticleImportEditModel createObject() {
		return new ArticleImportEditModel();
	}

	protected Form<ArticleImportEditModel> createForm() {
		Form<ArticleImportEditModel> form = new Form<>();
		// The upload element only supplies the raw file bytes, which the transaction parses as
		// CSV.
		form.line(new ImageFormElement(ArticleImportEditModel.$.bytes, true));
		return form;
	}

	public int getWidth() {
		return 400;
	}

	@Override
	protected ArticleImportEditModel save(ArticleImportEditModel model) {
		Backend.execute(new ArticleImportTransaction(model));
		// The model is returned unchanged because the transaction produces no result.
		return model;
	}

}
