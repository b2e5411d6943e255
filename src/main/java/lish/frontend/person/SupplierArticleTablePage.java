/*
 * Lists the articles of one supplier assortment, loaded by their reference to it. The last column
 * shows all prices of an article in a single cell.
 */
package lish.frontend.person;

import java.util.List;
import java.util.stream.Collectors;

import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.article.SupplierAssortmentArticlePrice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;

/**
 * Die Artikel eines Lieferantenkatalogs mit ihren Preisen.
 */
public class SupplierArticleTablePage extends TablePage<SupplierAssortmentArticle> {

	private final SupplierAssortment supplierAssortment;

	public SupplierArticleTablePage(SupplierAssortment supplierAssortment) {
		this.supplierAssortment = supplierAssortment;
	}

	@Override
	protected Object[] getColumns() {
		Column<SupplierAssortmentArticle, List<SupplierAssortmentArticlePrice>> pricesColumn = new Column<>(SupplierAssortmentArticle.$.prices) {
			@Override
			public CharSequence render(SupplierAssortmentArticle article, List<SupplierAssortmentArticlePrice> prices) {
				// Each price is rendered through its own render method and the texts are joined
				// with a comma and a space, e.g. two prices give "<first>, <second>". An empty
				// list gives an empty string, while a null list yields null.
				return prices != null ? prices.stream().map(p -> p.render().toString()).collect(Collectors.joining(", ")) : null;
			}
		};
		return new Object[] { SupplierAssortmentArticle.$.supplierKey, SupplierAssortmentArticle.$.name, SupplierAssortmentArticle.$.barcode,
				SupplierAssortmentArticle.$.manufacturerKey, SupplierAssortmentArticle.$.manufacturerName, pricesColumn };
	}

	@Override
	protected List<SupplierAssortmentArticle> load() {
		// Only articles whose supplierAssortment field equals the assortment given to the
		// constructor are loaded.
		return Backend.find(SupplierAssortmentArticle.class, By.field(SupplierAssortmentArticle.$.supplierAssortment, supplierAssortment));
	}
}
