package lish.frontend.sale;

import lish.frontend.document.DocumentTablePage;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

/**
 * Table of offers. New offers are started through the NewOfferMenu (see NewDocumentTableEditor).
 */
public class OfferTablePage extends DocumentTablePage<Offer, OfferPosition> {

	public OfferTablePage() {
		// Uses the columns and actions of DocumentTablePage unchanged.
		super(Offer.$);
	}

}
