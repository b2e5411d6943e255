/*
 * A model entity linking a part article to a quantity. It renders either the part's number or its
 * full rendering, with the quantity as a prefix unless the quantity is one.
 */
package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Teil eines Bundles oder Inhalt einer Verpackungseinheit.
 */
public class ArticlePart implements Rendering {

	public static final ArticlePart $ = Keys.of(ArticlePart.class);

	@NotEmpty
	public Article.ArticleRef part;

	/**
	 * Defaults to one, the case in which no quantity prefix is rendered.
	 */
	@NotEmpty
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty = BigDecimal.ONE;

	@NotEmpty
	@Comment("true: Verpackungseinheit (nur ein Teil), false: Teil eines Bundles")
	public Boolean isPackage = false;

	/**
	 * A quantity of 1 is not shown, e.g. "A1" or "6 x A1".
	 */
	public CharSequence renderNumber() {
		StringBuilder s = new StringBuilder();
		// compareTo is used rather than equals, so 1.000 also counts as one despite its different
		// scale. A qty of 6 renders as "6 x A1", a qty of 1 as "A1", and a null part leaves only
		// the prefix.
		if (qty != null && qty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(qty, Keys.getProperty($.qty))).append(" x ");
		}
		if (part != null) {
			s.append(part.number);
		}
		return s;
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		if (qty != null && qty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(qty, Keys.getProperty($.qty))).append(" x ");
		}
		if (part != null) {
			s.append(part.render());
		}
		return s;
	}

}
