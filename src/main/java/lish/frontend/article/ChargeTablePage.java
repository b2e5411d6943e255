/*
 * Lists, creates and edits the Charge records of one article. load finds the charges whose article
 * id equals the view's articleId, or returns an empty list when no view is given. A new charge is
 * linked to a reference built from the article read by that id, and the form shows that reference
 * read-only above the number and both dates.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.Charge;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class ChargeTablePage extends SimpleTableEditorPage<Charge> {

	private final ArticleView articleView;

	public ChargeTablePage(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected Charge createObject() {
		Charge charge = new Charge();
		// Reads the full Article by id so that ViewUtils can build the reference from it.
		Article article = Backend.read(Article.class, articleView.articleId);
		charge.article = ViewUtils.view(article, new Article.ArticleRef());
		return charge;
	}

	@Override
	protected Form<Charge> createForm(boolean editable, boolean newObject) {
		Form<Charge> form = new Form<>(2);
		form.line(Form.readonly(Charge.$.article));
		form.line(Charge.$.number);
		form.line(Charge.$.entryDate, Charge.$.expiryDate);
		return form;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				Charge.$.number,
				Charge.$.entryDate,
				Charge.$.expiryDate
		};
	}

	@Override
	protected List<Charge> load() {
		if (articleView != null) {
			return Backend.find(Charge.class, By.field(Charge.$.article.id, articleView.articleId));
		} else {
			return List.of();
		}
	}
}
