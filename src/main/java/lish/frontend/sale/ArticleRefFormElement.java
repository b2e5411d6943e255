/*
 * Article selection limited to one article type: the inherited search criteria are kept and joined
 * with a condition on the article base type.
 */
package lish.frontend.sale;

import lish.frontend.document.ArticleFormElement;
import lish.model.article.Article;
import lish.model.article.ArticleBase;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Auswahl eines aktiven Artikels eines bestimmten Typs.
 */
public class ArticleRefFormElement extends ArticleFormElement<Article.ArticleRef> {

	private final ArticleBase.ArticleType articleType;

	public ArticleRefFormElement(Article.ArticleRef key, ArticleBase.ArticleType articleType) {
		super(key);
		this.articleType = articleType;
	}

	@Override
	protected Criteria getCriteria() {
		// and() keeps every restriction of the superclass criteria and adds the type condition on
		// top.
		return super.getCriteria().and(By.field(Article.$.articleBase.type, articleType));
	}
}
