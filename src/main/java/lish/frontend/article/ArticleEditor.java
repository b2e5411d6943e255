/*
 * Edits an existing article together with every article that shares its ArticleBase. createObject
 * clones the selected view, reloads the base, and gathers all articles of that base in sorted
 * order. For each one it computes package quantity and total stock, and it merges their images by
 * url. save uses the same transaction as article creation.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class ArticleEditor extends Editor.ObjectEditor<ArticleView> {

	public ArticleEditor() {
	}

	public ArticleEditor(ArticleView articleView) {
		selectionChanged(articleView);
	}

	@Override
	protected ArticleView createObject() {
		ArticleView articleView = CloneHelper.clone(getSelectedObject());
		articleView.articleBase = Backend.read(ArticleBase.class, articleView.articleBaseId);
		// The clone's list is emptied so that it holds only the freshly loaded articles added
		// below.
		articleView.articles.clear();
		articleView.images = new ArrayList<>();
		List<Article> allArticles = Backend.find(Article.class, By.field(Article.$.articleBase, articleView.articleBase));
		// The found list is copied so sorting does not touch the list returned by the backend.
		allArticles = new ArrayList<>(allArticles);
		// Booleans sort false first, so non-package articles come before packages, each group
		// ordered by getPrototypeNumber.
		Comparator<Article> comparator = Comparator.<Article, Boolean> comparing(a -> a.isPackage());
		allArticles.sort(comparator.thenComparing(Article::getPrototypeNumber));

		for (Article article : allArticles) {
			if (article.isPackage()) {
				// A package's quantity is read from its first part, so every package article needs
				// at least one part.
				article.packageQty = article.parts.get(0).qty;
			}
			article.stockQty = new Article.ArticleStockQty();
			article.stockQty.stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article));
			// Stock is the sum of the article's StockQty records over all stocks.
			article.stockQty.stockQty = LisheaneRepository.sum(article.stockQty.stockQtys.stream(), sq -> sq.qty);
			article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
			articleView.articles.add(article);
			
			// collect the images of all variants, each url only once
			for (ArticleImage image : article.images) {
				boolean found = false;
				for (ArticleImage existingImage : articleView.images) {
					if (StringUtils.equals(image.url, existingImage.url)) {
						found = true;
						break;
					}
				}
				if (!found) {
					articleView.images.add(image);
				}
			}
		}
		return articleView;
	}

	protected Form<ArticleView> createForm() {
		// The form is chosen by the type of the selected view, not of the reloaded base.
		return new ArticleForm(getSelectedObject().type);
	}

	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}
}
