/*
 * Builds read-only table rows for business document positions, with a layout chosen by position
 * type. An article position gets position text, number, text, optional variations, quantity,
 * delivered and invoiced quantities for sale positions, an optional VAT text, price and value. If
 * a reduction is set, it gets a second line. Returned articles get a shorter row, article parts an
 * empty form, and other types the inherited non-article row. createArticleLink turns a number or
 * text cell into an action that opens an article page.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.properties.Property;
import org.minimalj.util.resources.Resources;

public class ReadOnlyPositionFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends PositionFormFactory<DOCUMENT, POS> {

	/**
	 * Decides only whether number and text of article positions become actions; the text of a
	 * returned article always goes through createArticleLink.
	 */
	private final boolean createLinks;

	public ReadOnlyPositionFormFactory(POS key, boolean showPosNr, boolean createLinks) {
		super(null, key, showPosNr);
		this.createLinks = createLinks;
	}

	@Override
	public Form<POS> create(POS object, int row, boolean editable) {
		Form<POS> f = createForm(editable);
		final DOCUMENT document = object.getDocument();

		if (object.type == BusinessPosition.PositionType.article) {
			f.setIgnoreCaption(PositionFormFactory.ignoreCaption(object, row));

			Object articleNumberElement = createLinks ? createArticleLink(object, document.positions, object.article, $.number, row, true) : $.number;
			Object textElement = createLinks ? createArticleLink(object, document.positions, object.article, $.text, row, false) : $.text;
			ArticleRow articleRow = new ArticleRow($.getPositionText(), articleNumberElement, textElement, f.columns);
			if (document.hasVariations()) {
				articleRow.addVariation(document);
			}
			articleRow.add($.getQtyUnit(), 2);

			// Both the key and the row object must be sale positions. The invoiced quantity is
			// always added then, and the delivered quantity only when the sale has a delivery.
			if ($ instanceof SalePosition) {
				SalePosition salePositionKey = (SalePosition) $;
				if (object instanceof SalePosition) {
					SalePosition position = (SalePosition) object;
					if (position.sale.hasDelivery()) {
						articleRow.add($.qtyDelivered, 2);
					}
					articleRow.add(salePositionKey.qtyInvoiced, 2);
				}
			}
			// The empty string keeps the VAT column aligned. It is replaced by right-aligned VAT
			// text only when the document has no single VAT percent and more than one VAT applies.
			Object vatField = "";
			if (document.vatPercent == null && document.hasMoreThanOneVat) {
				vatField = new TextFormElement($.getVatPercentText());
				LisheaneFrontend.setCssClass(((TextFormElement) vatField).getComponent(), "textAlignRight");
			}
			articleRow.add(vatField, LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			f.line(articleRow.toArray());

			if (object.reductionType != null) {
				// The percent reduction type shows the percentage; any other non-null type shows
				// the absolute reduction. The line is 17 empty columns, then text 3, amount 2 and
				// value 2.
				BigDecimal key = object.reductionType == BusinessPosition.ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
				TextFormElement reductionPercentOrPrice = new TextFormElement(key);

				f.setIgnoreCaption(true);
				FormElementList formElements = new FormElementList();
				formElements.add("", 17);
				formElements.add($.reductionText, 3);
				formElements.add(reductionPercentOrPrice, 2);
				formElements.add(LisheaneForm.money($.getReductionValue()), 2);
				f.line(formElements.toArray());
			}
		} else if (object.type == BusinessPosition.PositionType.articlePart) {
			// wird ohnehin dem Artikel beigemengt
		} else if (object.type == BusinessPosition.PositionType.articleReturned) {
			f.setIgnoreCaption(true);

			Object textElement = createArticleLink(object, document.positions, object.article, $.text, row, false);
			// Position text and number cells stay empty. Then come quantity, four empty columns,
			// an empty VAT cell, price and value.
			ArticleRow articleRow = new ArticleRow("", "", textElement, f.columns);
			articleRow.add($.getQtyUnit(), 2).add("", 4);
			articleRow.add("", LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			f.line(articleRow.toArray());
		} else {
			// besondere Position
			fillNonArticleRow(f, $.getPositionText(), object, row, false);
		}
		return f;
	}

	/**
	 * The action label is the rendered value of the key property on the position. With an article
	 * reference, running it loads the article through ArticleLoader once per document position and
	 * opens an ArticlePage at index row, so row must be below positions.size(). Without a
	 * reference, it returns a plain text element for the key.
	 */
	public static Object createArticleLink(DocumentPosition<?, ?> object, List<? extends DocumentPosition<?, ?>> positions, Article.ArticleRef part, String key, int row, boolean link) {
		Property property = Keys.getProperty(key);
		String actionName = Rendering.toString(property.getValue(object));
		if (part != null) {
			Action action = new Action(actionName) {
				@Override
				public void run() {
					List<ArticleView> list = new ArrayList<>();
					for (int i=0; i<positions.size(); i++) {
						list.add(Backend.execute(new ArticleLoader(part.id.intValue())).get(0));
					}
					Frontend.show(new ArticlePage(list.get(row), list));
				}
			};
			return new ActionFormElement(action, Resources.getPropertyName(property), link);
		} else {
			return new TextFormElement(key, 1);
		}
	}
}
