package lish.frontend.document;

import java.util.List;

import lish.frontend.util.FormElementList;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.TextFormElement;

/**
 * Form for a new invoice created from a sale or a delivery. The customer is given by the invoiced
 * document and cannot be changed here.
 */
public class InvoiceForm extends BusinessDocumentForm<Invoice, InvoicePosition> {

	/**
	 * What the new invoice is created from.
	 */
	public enum NewInvoiceType {
		sale, delivery
	}

	private final NewInvoiceType newInvoiceType;

	public InvoiceForm(NewInvoiceType newInvoiceType) {
		super(Invoice.$, true);
		this.newInvoiceType = newInvoiceType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList elements = new FormElementList();
		// The person is shown as text only, since the customer comes from the invoiced document.
		elements.add(new TextFormElement($.getPerson()), 4);
		// The empty strings are blank cells that push the dates to the right end of the line.
		elements.add("", "", "", "", "", $.dueDate, $.date, "");
		line(elements.toArray());
		addDependencyDate();

		elements = new FormElementList();
		elements.add($.email, 4);
		// 4 columns of email plus 8 blank columns fill the 12 columns of the date line above.
		elements.add("", 8);
		line(elements.toArray());

		elements = new FormElementList();
		addressFormElement = new DocumentAddressFormElement($.address);
		// The address must not be empty.
		elements.add(notEmpty(addressFormElement));
		// Two blank columns follow the address on its line.
		elements.add("", 2);
		line(elements.toArray());
	}

	@Override
	protected List<Action> createPositionsActions() {
		// Eine Rechnung zu einer Lieferung verrechnet genau die gelieferten Positionen. Zu einem
		// Auftrag können weitere Positionen (z.B. Porto) hinzugefügt werden.
		if (newInvoiceType == NewInvoiceType.delivery) {
			return List.of();
		} else {
			return super.createPositionsActions();
		}
	}

}
