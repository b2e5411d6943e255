/*
 * Shows the parts of an article as a single row of clickable part numbers separated by commas,
 * each opening an ArticlePage for that part. Every part is loaded as an ArticleView when the value
 * is set. The list of all loaded parts becomes the wheel list of each opened page, so the user can
 * step from one part to the next. The element only displays data and returns no value.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.page.PageAction;

public class ArticlePartsReadOnlyFormElement extends AbstractFormElement<List<ArticlePart>> {

	private final Frontend.SwitchComponent component;
	
	protected ArticlePartsReadOnlyFormElement(List<ArticlePart> key) {
		super(key);
		this.component = Frontend.getInstance().createSwitchComponent();
		LisheaneFrontend.setCssClass(component, "articlePartsReadOnlyFormElement");
	}

	@Override
	public void setValue(List<ArticlePart> value) {
		if (value != null && !value.isEmpty()) {
			// Parts sit at even positions and separators at odd positions: for 3 parts there are 5
			// components, the parts at 0, 2 and 4 and commas at 1 and 3.
			Frontend.IComponent[] elements = new Frontend.IComponent[value.size() * 2 - 1];

			List<ArticleView> allParts = new ArrayList<>();
			for (int i = 0; i < value.size(); i++) {
				Article.ArticleRef articleRef = value.get(i).part;
				allParts.add(Backend.execute(new ArticleLoader(articleRef.id)).get(0));
			}

			for (int i = 0; i < value.size(); i++) {
				ArticleView articleView = allParts.get(i);
				Action action = new PageAction(new ArticlePage(articleView, allParts), value.get(i).renderNumber().toString());
				elements[i * 2] = Frontend.getInstance().createText(action);
			}
			for (int i = 0; i < value.size() - 1; i++) {
				elements[i * 2 + 1] = Frontend.getInstance().createText(",  ");
			}
			component.show(Frontend.getInstance().createHorizontalGroup(elements));

		} else {
			// A null or empty part list clears the display instead of leaving the previous parts
			// shown.
			this.component.show(null);
		}
	}

	@Override
	public List<ArticlePart> getValue() {
		return null;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}
}
