package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lish.frontend.util.CurrencyFormElement;
import lish.model.article.ArticleSupplier;
import lish.model.article.SupplierArticle;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * Die Lieferanten eines Artikels mit deren Artikelnummer und Preis. Angezeigt werden die Namen der
 * Lieferanten, bearbeitet wird in einem Dialog.
 */
public class SupplierArticlesFormElement extends SmallListFormElement<SupplierArticle> {

	public SupplierArticlesFormElement(List<SupplierArticle> key) {
		super(key);
	}

	@Override
	protected String render(List<SupplierArticle> value) {
		return value != null ? value.stream().filter(sa -> sa.supplier != null).map(sa -> sa.supplier.render()).collect(Collectors.joining(", ")) : null;
	}

	@Override
	public void lookup() {
		if (getValue() == null || getValue().isEmpty()) {
			super.lookup();
			return;
		}
		// Der Listendialog von Minimal-J fragt die Beschreibung seiner Liste ab, deren Property
		// keine Klasse hat (NullPointerException). Darum derselbe Dialog mit einer Liste ohne
		// Beschreibung.
		new Editor.SimpleEditor<List<SupplierArticle>>(Resources.getPropertyName(getProperty())) {
			@Override
			protected List<SupplierArticle> createObject() {
				return new ArrayList<>(getValue());
			}

			@Override
			protected Form<List<SupplierArticle>> createForm() {
				Form<List<SupplierArticle>> form = new Form<>(Form.EDITABLE, 1, getColumnWidth());
				form.line(new InnerSmallListFormElement() {
					@Override
					public String getDescription() {
						return null;
					}

					@Override
					protected CharSequence render(SupplierArticle item) {
						return SupplierArticlesFormElement.this.render(List.of(item));
					}
				});
				return form;
			}

			@Override
			protected List<SupplierArticle> save(List<SupplierArticle> object) {
				setValueInternal(object);
				return object;
			}
		}.run();
	}

	@Override
	protected Form<SupplierArticle> createForm() {
		List<ArticleSupplier.SupplierView> suppliers = Backend.find(ArticleSupplier.SupplierView.class, Person.$.active().and(By.field(Person.$.isSupplier, true)));
		Form<SupplierArticle> form = new Form<>(true, 2);
		form.line(new ComboBoxFormElement<>(SupplierArticle.$.supplier, suppliers, ComboBoxFormElement.NO_NULL_STRING), SupplierArticle.$.supplierKey);
		form.line(SupplierArticle.$.minQty, "");
		form.line(new CurrencyFormElement(SupplierArticle.$.currency), SupplierArticle.$.price);
		return form;
	}
}
