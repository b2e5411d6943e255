/*
 * Lists, creates and edits the serialized articles of one article in a table page. load finds them
 * by the article id of the given view, and createObject links each new entry to that same article.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.SerializedArticle;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class SerialNumberTablePage extends SimpleTableEditorPage<SerializedArticle> {

	private final ArticleView articleView;

	public SerialNumberTablePage(ArticleView articleView) {
		this.articleView = articleView;
	}
	
	protected Object[] getNameArguments() {
		return new Object[] { Resources.getString("serialNumber") };
	}

	@Override
	protected SerializedArticle createObject() {
		SerializedArticle serializedArticle = new SerializedArticle();
		Article article = Backend.read(Article.class, articleView.articleId);
		// The new entry stores a reference view of the freshly read article, which the form then
		// shows read-only.
		serializedArticle.article = ViewUtils.view(article, new Article.ArticleRef());
		return serializedArticle;
	}

	protected Form<SerializedArticle> createForm(boolean editable, boolean newObject) {
		Form<SerializedArticle> form = new Form<>(2);
		form.line(Form.readonly(SerializedArticle.$.article));
		// A serial number must be entered before the entry can be saved.
		form.line(Form.notEmpty(SerializedArticle.$.serialNumber));
		return form;
	}

	protected Object[] getColumns() {
		return new Object[] { SerializedArticle.$.serialNumber, SerializedArticle.$.expiryDate };
	}

	protected List<SerializedArticle> load() {
		return Backend.find(SerializedArticle.class, By.field(SerializedArticle.$.article.id, articleView.articleId));
	}
}
