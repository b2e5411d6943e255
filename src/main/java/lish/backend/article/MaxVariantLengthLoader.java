package lish.backend.article;

import lish.model.article.Article;

import org.minimalj.transaction.Transaction;

/**
 * Die Länge der längsten Variantenbezeichnung aller Artikel, 0 wenn kein Artikel eine
 * Variante hat.
 */
public class MaxVariantLengthLoader implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		String query = "SELECT MAX(LENGTH(" + $(Article.$.variant) + ")) FROM " + $(Article.class);
		Integer maxLength = sqlRepository().execute(Integer.class, query);
		// MAX yields NULL when there are no articles or every variant is null, and that becomes 0.
		return maxLength != null ? maxLength : 0;
	}
}
