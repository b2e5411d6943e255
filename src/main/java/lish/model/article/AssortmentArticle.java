package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Ein Artikel in einem Sortiment mit dem Preis, der in diesem Sortiment gilt.
 */
public class AssortmentArticle {

	/**
	 * Key object for the property paths of this class.
	 */
	public static final AssortmentArticle $ = Keys.of(AssortmentArticle.class);

	/**
	 * Every entry must point to an article; the price applies only within this assortment.
	 */
	@NotEmpty
	public Article.ArticleRef article;

	/**
	 * Price with two decimal places.
	 */
	@Decimal(2)
	public BigDecimal price;

}
