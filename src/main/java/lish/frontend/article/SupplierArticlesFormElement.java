/*
 * Edits the suppliers of an article: the field shows the supplier names joined by commas, and the
 * dialog of ArticleSmallListFormElement edits each SupplierArticle with the form built here.
 */
package lish.frontend.article;

import java.util.List;
import java.util.stream.Collectors;

import lish.frontend.util.CurrencyFormElement;
import lish.model.article.ArticleSupplier;
import lish.model.article.SupplierArticle;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.repository.query.By;

/**
 * Die Lieferanten eines Artikels mit deren Artikelnummer und Preis. Angezeigt werden die Namen der
 * Lieferanten, bearbeitet wird in einem Dialog.
 */
public class SupplierArticlesFormElement extends ArticleSmallListFormElement<SupplierArticle> {

	public SupplierArticlesFormElement(List<SupplierArticle> key) {
		super(key, true);
	}

	@Override
	protected String render(List<SupplierArticle> value) {
		// Entries without a supplier are left out; e.g. suppliers A, none and B render as "A, B".
		return value != null ? value.stream().filter(sa -> sa.supplier != null).map(sa -> sa.supplier.render()).collect(Collectors.joining(", ")) : null;
	}

	@Override
	protected Form<SupplierArticle> createForm() {
		// Only active persons marked as supplier can be chosen; the query runs each time
		// createForm is called.
		List<ArticleSupplier.SupplierView> suppliers = Backend.find(ArticleSupplier.SupplierView.class, Person.$.active().and(By.field(Person.$.isSupplier, true)));
		Form<SupplierArticle> form = new Form<>(true, 2);
		form.line(new ComboBoxFormElement<>(SupplierArticle.$.supplier, suppliers, ComboBoxFormElement.NO_NULL_STRING), SupplierArticle.$.supplierKey);
		// The empty string leaves the second column of this line blank.
		form.line(SupplierArticle.$.minQty, "");
		form.line(new CurrencyFormElement(SupplierArticle.$.currency), SupplierArticle.$.price);
		return form;
	}
}
