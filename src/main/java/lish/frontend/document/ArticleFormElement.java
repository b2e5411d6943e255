package lish.frontend.document;

import java.util.List;

import lish.model.article.Article;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * Auswahl eines aktiven Artikels. Im Textfeld kann direkt die Artikelnummer eingegeben werden,
 * über die Suche werden Artikel nach Nummer, Name, Barcode usw. gefunden.
 */
public class ArticleFormElement<T extends Article.ArticleRef> extends LookupFormElement.LookupSearchFormElement<T> implements AbstractLookupFormElement.LookupParser {

	/**
	 * Upper limit of search hits, so a short query does not load every article.
	 */
	private static final int MAX_SEARCH_RESULTS = 200;

	public ArticleFormElement(T key) {
		super(key, Article.ArticleRef.$.number, Article.ArticleRef.$.name, Article.ArticleRef.$.variant, Article.ArticleRef.$.price);
	}

	/**
	 * Which articles can be chosen. Default: all active articles.
	 */
	protected Criteria getCriteria() {
		return Article.$.active();
	}

	@SuppressWarnings("unchecked")
	private Class<T> getArticleClass() {
		return (Class<T>) getProperty().getClazz();
	}

	@Override
	public List<T> search(String query) {
		// The search keeps the same criteria as the selection, so it finds only articles that can
		// be chosen.
		Criteria criteria = getCriteria().and(By.search(query));
		return Backend.find(getArticleClass(), criteria.limit(MAX_SEARCH_RESULTS));
	}

	/**
	 * An exact article number wins (the first variant if several articles share the number).
	 * Otherwise a text that finds exactly one article selects it. Anything else gives no article.
	 */
	@Override
	public Object parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		// Trimmed so that " 123 " still matches the number 123.
		text = text.trim();
		// Exact number first, within the same criteria as the search.
		List<T> articles = Backend.find(getArticleClass(), getCriteria().and(By.field(Article.$.number, text)));
		if (articles.isEmpty()) {
			articles = search(text);
			// No hit or several hits give no article.
			if (articles.size() != 1) {
				return null;
			}
		}
		return articles.get(0);
	}

	@Override
	protected String render(T object) {
		return object != null ? Article.render(object.name, object.number).toString() : null;
	}
}
