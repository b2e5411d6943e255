/*
 * Lays out the header of the purchase form and chooses editable or read-only fields from whether
 * the purchase is new and its status. The person field is offered only for new, open or draft
 * purchases, together with dependencies that copy the person's email and reprice the positions;
 * otherwise the person is shown as text. Validation messages on the status property are redirected
 * to the document-status field that the form actually shows.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;

public class PurchaseForm extends BusinessDocumentForm<Purchase, PurchasePosition> {
	/**
	 * Statuses offered when the status combo box is editable.
	 */
	private static final List<DocumentStatus> STATUS_NEW = List.of(DocumentStatus.draft, DocumentStatus.open, DocumentStatus.closed);

	private final boolean isNew;
	private final Purchase.PurchaseStatus purchaseStatus;

	public PurchaseForm(boolean isNew, Purchase.PurchaseStatus purchaseStatus) {
		super(Purchase.$, true);
		this.isNew = isNew;
		this.purchaseStatus = purchaseStatus;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		if (isNew || purchaseStatus == Purchase.PurchaseStatus.open || purchaseStatus == Purchase.PurchaseStatus.draft) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			// The person is mandatory unless isDirect() returns true.
			Object personNotEmptyFormElement = Form.notEmpty(personFormElement, !isDirect());
			b.add(personNotEmptyFormElement, 3);
			b.add(personActions);
			addDependency($.getPerson(), (person, purchaseObject) -> {
				return person != null ? person.getEmail() : null;
			}, $.email);
			// On a person change, each position with an article gets its price recomputed for its
			// quantity and this purchase; returning the positions list refreshes the positions
			// field.
			addDependency($.getPerson(), (person, purchase) -> {
				if (person != null) {
					purchase.setPerson(person);
					purchase.positions.forEach(position -> {
						if (position.article != null) {
							position.price = position.article.getPrice(position.qty, purchase);
						}
					});
				}
				return purchase.positions;
			}, $.positions);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}
		b.add($.email, 2);
		// Empty strings fill grid cells so the following elements keep their columns.
		b.add("", 2);
		// The department choice appears only with more than one department; otherwise an empty
		// cell keeps its place.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		addDependencyDate();
		b.add(createStatusElement());
		
		line(b.toArray());
		
		addressFormElement = new DocumentAddressFormElement($.address);
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		// With exactly one active stock the combo box has no empty entry, which matches the editor
		// preselecting that stock.
		ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
		line(addressFormElement, addressFormElement, stockFormElement, "", "", "");
	}

	@Override
	protected final Object createStatusElement() {
		// The status is read-only for saved purchases past draft, and always under the startDraft
		// setting; otherwise a combo box offers draft, open and closed, with an empty entry only
		// under proposeNothing.
		if ((!isNew && purchaseStatus != Purchase.PurchaseStatus.draft)
		|| lish.model.admin.Settings.get().purchaseCreateStatus == Settings.DocumentCreateStatus.startDraft) {
			return readonly($.getDocumentStatus());
		} else {
			String nullString = lish.model.admin.Settings.get().purchaseCreateStatus == Settings.DocumentCreateStatus.proposeNothing ? "" : ComboBoxFormElement.NO_NULL_STRING;
			return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW, nullString);
		}
	}

	@Override
	public boolean indicate(List<ValidationMessage> validationMessages) {
		validationMessages = validationMessages.stream().map(m -> {
				// Messages keyed on the status property are rekeyed to the document-status
				// property, so they appear at the status element built above.
				if (m.getKey() == Keys.getProperty($.status)) {
					return new ValidationMessage($.getDocumentStatus(), m.getFormattedText());
				} else {
					return m;
				}
			}).toList();
		return super.indicate(validationMessages);
	}

}
