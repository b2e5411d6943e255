package lish.frontend.sale;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessPosition;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * First step of creating an offer: asks for the type of the later sale, then opens the offer
 * editor with a new offer of that type.
 */
public class NewOfferMenu extends NewSaleMenu {

	@Override
	public String getTitle() {
		return Resources.getString("NewOfferMenu.title");
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);

		// Offerten gibt es nur für Liefer- und Serviceaufträge (siehe Offer.saleType)
		RadioButtonsFormElement<Sale.SaleType> newSaleType = new RadioButtonsFormElement<Sale.SaleType>(NewSaleEditModel.$.newSaleType, Sale.SaleType.delivery, Sale.SaleType.service);
		// A sale type must be chosen before the offer can be created.
		form.line(Form.notEmpty(newSaleType, false));

		form.group("description");
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		// The multiline class lets the description show on several lines.
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	@Override
	public DocumentEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		Offer offer = new Offer();
		offer.init();
		offer.saleType = newSale.newSaleType;

		// Without a customer the offer starts with no person and no email.
		if (newSale.customer != null) {
			offer.setPerson(newSale.customer);
			// The offer email is taken from the customer.
			offer.email = newSale.customer.email;
		}

		// Positions are optional; each one is attached to the offer and added through
		// BusinessPosition.addPosition.
		if (newSale.positions != null) {
			for (NewSalePosition newSalePosition : newSale.positions) {
				OfferPosition offerPosition = new OfferPosition();
				offerPosition.setDocument(offer);
				offerPosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				BusinessPosition.addPosition(offer.positions, offerPosition);
			}
		}

		// The offer is not stored yet, so the editor edits it as a new object.
		OfferEditor offerEditor = new OfferEditor();
		offerEditor.from(offer);
		return offerEditor;
	}

}
