package lish.frontend.article;

import java.util.function.Consumer;

import lish.model.article.ArticleBase;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Erster Schritt beim Erfassen eines Artikels: fragt nach der Art (Artikel, einzigartiger Artikel
 * oder Dienstleistung) und öffnet danach den passenden Editor.
 */
public class NewArticleMenu extends Editor.NewObjectEditor<NewArticleMenu.NewArticleEditModel> {

	private final Consumer<Object> articleFinishedListener;

	/**
	 * Model of the one-question dialog. It defaults to a normal article, so the radio buttons
	 * start with a choice.
	 */
	public static class NewArticleEditModel {
		public static final NewArticleEditModel $ = Keys.of(NewArticleEditModel.class);

		@NotEmpty
		public ArticleBase.ArticleType articleType = ArticleBase.ArticleType.article;
	}

	public NewArticleMenu() {
		this(null);
	}

	/**
	 * @param articleFinishedListener is called with the saved article (ArticleView or for a
	 *                                service the Article). Can be null.
	 */
	public NewArticleMenu(Consumer<Object> articleFinishedListener) {
		this.articleFinishedListener = articleFinishedListener;
	}

	@Override
	protected Form<NewArticleEditModel> createForm() {
		Form<NewArticleEditModel> form = new Form<>(1);
		form.line(new RadioButtonsFormElement<>(NewArticleEditModel.$.articleType));
		return form;
	}

	@Override
	protected NewArticleEditModel save(NewArticleEditModel model) {
		// Nothing is stored here; the choice is only used in finished.
		return model;
	}

	@Override
	protected void finished(NewArticleEditModel model) {
		// Services have their own creator. The two other types share ArticleCreator, which is
		// given the chosen type.
		if (model.articleType == ArticleBase.ArticleType.service) {
			new ServiceEditor.ServiceCreator().run(this::articleFinished);
		} else {
			new ArticleCreator(model.articleType).run(this::articleFinished);
		}
	}

	private void articleFinished(Object article) {
		// The listener is optional; without one the saved article is not passed on.
		if (articleFinishedListener != null) {
			articleFinishedListener.accept(article);
		}
	}
}
