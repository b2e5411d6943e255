/*
 * Lists sales through the common document table and adds a sale-type combo box to the filters. It
 * shows the sale type as the type column and adds currency, value, invoiced value and paid value
 * as extra columns.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.backend.document.DocumentLoader.DocumentFilter;
import lish.frontend.document.DocumentTablePage;
import lish.frontend.util.FormElementList;
import lish.model.document.DocumentView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.EnumUtils;

/**
 * Table of sales. Besides the common filters the sales can be restricted to one sale type.
 */
public class SaleTablePage extends DocumentTablePage<Sale, SalePosition> {

	public SaleTablePage() {
		super(Sale.$);
	}

	@Override
	protected FormElementList getFilterFormElements() {
		FormElementList formElementList = super.getFilterFormElements();
		// Ohne Auswahl werden alle Auftragsarten angezeigt
		formElementList.add(new ComboBoxFormElement<Sale.SaleType>(DocumentFilter.$.saleType, EnumUtils.valueList(Sale.SaleType.class)));
		return formElementList;
	}

	@Override
	protected Collection<Object> createTypeColumns() {
		// Uses the sale type alone as the type column, in place of whatever the superclass would
		// supply.
		return List.of(DocumentView.$.saleType);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of(DocumentView.$.currency, DocumentView.$.value, DocumentView.$.valueInvoiced, DocumentView.$.valuePaid);
	}

}
