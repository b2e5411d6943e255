/*
 * Edits articles of the service kind and, through ServiceCreator, creates new ones. The editor
 * works on a clone of the given article, so edits go to the copy until save. save persists the
 * article base first and then the article. ServiceCreator passes no article and replaces
 * createObject with a fresh service article, prefilled from numbering, accounts and settings.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.CloneHelper;

public class ServiceEditor extends Editor.SimpleEditor<Article> {
	private final Article article;

	public ServiceEditor(Article article) {
		this.article = article;
	}
	
	public ServiceEditor(ArticleView articleView) {
		// The view only supplies the id; the full article is read from the backend.
		this.article = Backend.read(Article.class, articleView.articleId);
	}

	@Override
	protected Article createObject() {
		return CloneHelper.clone(article);
	}

	protected Form<Article> createForm() {
		return new ServiceArticleForm();
	}

	@Override
	protected Article save(Article article) {
		// The base is saved first and its returned instance is set on the article, so the article
		// is saved with the stored base.
		article.articleBase = Backend.save(article.articleBase);
		return Backend.save(article);
	}

	public static class ServiceArticleForm extends Form<Article> {

		public ServiceArticleForm() {
			super(true, 8, 50);
			group("article");
			line(Article.$.number, Article.$.number, Article.$.name, Article.$.name, Article.$.name, Article.$.name, Article.$.purchasePrice, Article.$.price);
			group("base");
			ComboBoxFormElement<Account> accountRevenue = new ComboBoxFormElement<>(Keys.getProperty(Article.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING);
			ComboBoxFormElement<Account> accountExpense = new ComboBoxFormElement<>(Keys.getProperty(Article.$.articleBase.accountExpense), Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);
			line(Article.$.articleBase.articleGroup, Article.$.articleBase.salesCategory, accountRevenue, accountExpense);
			List<Vat> vats = Vat.getVats();
			ComboBoxFormElement<Vat> vatFormElement = new ComboBoxFormElement<>(Article.$.articleBase.vat, vats);
			line(Form.noNull(Article.$.articleBase.articleUnit), "", Article.$.articleBase.vatType, vatFormElement);
			group("description");
			line(Article.$.articleBase.description, "");
		}

	}

	public static class ServiceCreator extends ServiceEditor {

		public ServiceCreator() {
			// The cast picks the Article constructor; the null article is never cloned because
			// createObject is overridden.
			super((Article) null);
		}

		@Override
		protected Article createObject() {
			Article article = new Article();
			// The article number is drawn from the article numbering when the object is created,
			// before any save.
			article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			article.articleBase = new ArticleBase();
			article.articleBase.type = ArticleBase.ArticleType.service;
			article.articleBase.articleUnit = ArticleUnit.piece();
			article.articleBase.accountRevenue = Account.get().revenueService;
			article.articleBase.accountExpense = Account.get().expenseService;
			// VAT type and rate come from the global settings; the unit defaults to piece.
			article.articleBase.vatType = Settings.get().defaultVatType;
			article.articleBase.vat = Settings.get().defaultVat;
			return article;
		}

	}

}
