/*
 * A final read-only page for a business document, drawn with a non-editable BusinessDocumentForm
 * at most 1100 wide. The title is the rendered sale type for sales, "Bill" for a bill without a
 * person, and otherwise the class name, followed by the number. Before display, initializeObject
 * computes the VAT and stock flags and the send address, and loads deliveries and progress for
 * sales and purchase positions for bills. setDocument sorts the positions first.
 */
package lish.frontend.document;

import java.util.List;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public final class BusinessDocumentPage<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends DocumentPage<DOCUMENT, POS> implements Page.WheelPage {

	public BusinessDocumentPage(DOCUMENT document, List<DocumentView> allDocuments) {
		super(document, allDocuments);
	}

	@Override
	public String getTitle() {
		StringBuilder s = new StringBuilder();
		if (document instanceof Sale) {
			Sale sale = (Sale) document;
			s.append(Rendering.render(sale.saleType));
		} else if (document instanceof Bill) {
			Bill bill = (Bill) document;
			// A bill without a person gets the generic title.
			if (bill.getPerson() == null) {
				s.append(Resources.getString("Bill"));
			} else {
				s.append(Resources.getString($.getClass()));
			}
		} else {
			s.append(Resources.getString($.getClass()));
		}
		s.append(' ').append(document.number);
		return s.toString();
	}

	@Override
	protected Form<DOCUMENT> createForm() {
		return new BusinessDocumentForm<>($, false);
	}

	@Override
	public int getMaxWidth() {
		return 1100;
	}

	@Override
	protected void initializeObject(DOCUMENT document) {
		super.initializeObject(document);
		document.hasMoreThanOneVat = document.calcHasMoreThanOneVat();
		document.hasStockables = document.calcHasStockables();
		// The send address is derived from the document's person.
		document.sendAddress = document.sendAddress(document.getPerson());
		if (document instanceof Sale) {
			Sale sale = (Sale) document;
			if (sale.hasDelivery()) {
				sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
			}
		}
		if (document instanceof Sale) {
			Sale sale = (Sale) document;
			// Progress is loaded only for saved sales, those with an id.
			if (sale.id != null) {
				sale.loadProgress();
			}
		}
		if (document instanceof Bill) {
			Bill bill = (Bill) document;
			bill.loadPositionsForPurchases();
		}
	}

	@Override
	protected void setDocument(DOCUMENT document) {
		// Sorting comes before the super call, so the form gets the positions already in order.
		document.sortPositions();
		super.setDocument(document);
	}

}
