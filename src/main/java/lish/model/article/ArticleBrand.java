package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Marke bzw. Hersteller eines Artikels.
 */
public class ArticleBrand extends Code {

	/**
	 * Key instance used to name this class's properties.
	 */
	public static final ArticleBrand $ = Keys.of(ArticleBrand.class);

	public Integer id;

}
