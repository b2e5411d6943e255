/*
 * A model entity holding one image reference as a required URL of at most 1023 characters.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class ArticleImage {

	public static final ArticleImage $ = Keys.of(ArticleImage.class);

	@Size(1023)
	@NotEmpty
	public String url;

}
