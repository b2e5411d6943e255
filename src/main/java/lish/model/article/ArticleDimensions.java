package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

/**
 * Abmessungen eines Artikels. Die Werte sind ganze Zahlen in der kleinsten Einheit der in den
 * Settings gewählten dimensionUnit.
 */
public class ArticleDimensions {

	public static final ArticleDimensions $ = Keys.of(ArticleDimensions.class);

	/**
	 * All three values share one unit, and no unit is stored with them.
	 */
	@Comment("Länge")
	public Integer length;

	@Comment("Breite")
	public Integer width;

	@Comment("Höhe")
	public Integer height;

}
