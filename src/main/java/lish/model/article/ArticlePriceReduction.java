/*
 * A model entity for a percentage price reduction on one article, valid between two inclusive
 * dates.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Preisreduktion (Aktion) in Prozent für einen Artikel während eines Zeitraums.
 */
public class ArticlePriceReduction {

	public static final ArticlePriceReduction $ = Keys.of(ArticlePriceReduction.class);

	public Integer id;

	@NotEmpty
	public Article.ArticleRef article;

	/**
	 * Either date may stay empty, since only the article and the reduction are marked NotEmpty.
	 */
	@Comment("Gilt ab diesem Datum (inklusive)")
	public LocalDate from;

	@Comment("Gilt bis zu diesem Datum (inklusive)")
	public LocalDate to;

	/**
	 * Holds two decimals, for example 12.50 for twelve and a half percent.
	 */
	@NotEmpty
	@Decimal(2)
	@Comment("Reduktion in Prozent")
	public BigDecimal reduction;

}
