package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Schema der Varianten einer ArticleBase, z.B. "Farbe / Grösse". Der Name enthält die
 * Bezeichnungen der Variantenwerte in der Reihenfolge wie sie in Article.variant stehen.
 */
public class VariantSchema extends Code {

	/**
	 * Key object; the name lists the variant labels in the order of Article.variant, so reordering
	 * it changes how stored variants read.
	 */
	public static final VariantSchema $ = Keys.of(VariantSchema.class);

	public Integer id;

}
