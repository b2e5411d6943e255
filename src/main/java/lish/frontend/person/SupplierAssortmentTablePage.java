/*
 * Lists the assortments stored for one supplier, with date, name, currency and catalog version,
 * and opens an article table for the chosen assortment as detail page. load selects the
 * assortments whose supplier field equals the given person.
 */
package lish.frontend.person;

import java.util.List;

import lish.model.article.SupplierAssortment;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.repository.query.By;

public class SupplierAssortmentTablePage extends TableDetailPage<SupplierAssortment> {

	private final Person person;
	
	public SupplierAssortmentTablePage(Person person) {
		this.person = person;
	}
	
	@Override
	protected Page getDetailPage(SupplierAssortment object) {
		return new SupplierArticleTablePage(object);
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] { SupplierAssortment.$.dateTime, SupplierAssortment.$.name, SupplierAssortment.$.currency, SupplierAssortment.$.catalogVersion };
	}

	@Override
	protected List<SupplierAssortment> load() {
		return Backend.find(SupplierAssortment.class, By.field(SupplierAssortment.$.supplier, person));
	}

}
