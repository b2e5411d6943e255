/*
 * Holds one article line from a supplier catalog: the supplier's own key, descriptive and barcode
 * data, manufacturer details and a list of prices, tied to its SupplierAssortment.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

/**
 * Ein Artikel aus dem Katalog eines Lieferanten. Er wird erst zu einem Article, wenn er
 * übernommen wird; SupplierArticle verweist dann auf diesen Eintrag.
 */
public class SupplierAssortmentArticle implements Rendering {

	public static final SupplierAssortmentArticle $ = Keys.of(SupplierAssortmentArticle.class);

	public Integer id;

	@NotEmpty
	public SupplierAssortment supplierAssortment;

	@Size(255)
	@Width(100)
	@Searched
	@NotEmpty
	@Comment("Id vergeben vom Lieferanten")
	public String supplierKey;

	@Size(255)
	@Width(250)
	@Searched
	public String name;

	@Size(64000)
	public String description;

	@Size(255)
	@Width(100)
	@Searched
	public String barcode;

	@Size(255)
	@Searched
	public String manufacturerKey;

	@Size(255)
	public String manufacturerName;

	/**
	 * Final list of price rows, so it is changed in place rather than replaced.
	 */
	public final List<SupplierAssortmentArticlePrice> prices = new ArrayList<>();

	@Override
	public CharSequence render() {
		// Passes both name and supplierKey to Article.render; name may be null because it has no
		// NotEmpty rule, while supplierKey is required.
		return Article.render(name, supplierKey);
	}

}
