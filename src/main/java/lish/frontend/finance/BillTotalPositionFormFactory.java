/*
 * Builds the editable form for one total row of a bill: an expense account, the value without VAT,
 * the VAT percent and the value with VAT. The last row also gets the action buttons and, when the
 * bill has more than one total row, a read-only total field. That field is kept so that
 * updateTotal can push a new sum into it later.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class BillTotalPositionFormFactory implements TableFormElement.TableRowFormFactory<BillTotalPosition> {

	private final List<Action> actions;
	protected final Runnable positionsChangeListener;
	/**
	 * Set only while building the last row of a bill with several total rows, and null otherwise,
	 * so updateTotal then does nothing.
	 */
	private MoneyFormElement totalFormElement;

	public BillTotalPositionFormFactory(Runnable positionsChangeListener, BillPosition changeBillPosition, boolean direct, List<Action> actions) {
		super();
		this.actions = actions;
		this.positionsChangeListener = positionsChangeListener;
	}

	@Override
	public Form<BillTotalPosition> create(BillTotalPosition position, int row, boolean editable) {
		if (!editable) {
			// Only editable rows are supported, so a read-only table must use a different factory.
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}
		
		Form<BillTotalPosition> form = new LisheaneForm<>(editable, 24, 18);
		Bill bill = position.bill;

		// Captions appear only above the first row.
		form.setIgnoreCaption(row > 0);
		FormElement<Account> accountFormElement = new ComboBoxFormElement<>(BillTotalPosition.$.account, Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);

		FormElementList formElements = new FormElementList();
		// Widths 6 + 12 + 2 + 2 + 2 add up to the form width of 24.
		formElements.add(accountFormElement, 6);
		formElements.add("", 12);
		formElements.add(BillTotalPosition.$.valueExclVat, 2);
		formElements.add(BillTotalPosition.$.vatPercent, 2);
		formElements.add(BillTotalPosition.$.valueInclVat, 2);
		form.line(formElements.toArray());

		// When the value with VAT changes and no VAT percent is set, the value without VAT copies
		// it; in every other case the value without VAT keeps its current value.
		form.addDependency(BillTotalPosition.$.valueInclVat, (value, p2) -> {
			if (InvalidValues.isValid(value) && EmptyObjects.isEmpty(p2.vatPercent)) {
				return value;
			} else {
				return p2.valueExclVat;
			}
		}, BillTotalPosition.$.valueExclVat);
		// An empty VAT percent becomes zero once a value with VAT is entered.
		form.addDependency(BillTotalPosition.$.valueInclVat, (o, p2) -> {
			return p2.vatPercent == null ? BigDecimal.ZERO : p2.vatPercent;
		}, BillTotalPosition.$.vatPercent);

		// buttons
		int totalRowsCount = bill.totalPositions.size();
		if (row == (totalRowsCount - 1)) {
			boolean moreThanOne = totalRowsCount > 1;

			form.setIgnoreCaption(true);
			FormElementList totalFormElements = new FormElementList();

			// The first action is always required, and the second only when there are several
			// rows.
			totalFormElements.add(new ActionFormElement(actions.get(0)), 2);
			totalFormElements.add(moreThanOne ? new ActionFormElement(actions.get(1)) : "", 2);
			// With two actions the filler is 16 columns, so 2 + 2 + 16 + 2 + 2 again fills 24
			// columns.
			totalFormElements.add("", 20 - (actions.size() * 2));
			if (moreThanOne) {
				totalFormElements.add("Total", 2);
				this.totalFormElement = LisheaneForm.moneyRight(BillTotalPosition.$.bill.value);
				totalFormElements.add(this.totalFormElement, 2);
			} else {
				this.totalFormElement = null;
				totalFormElements.add("", 4);
			}
			form.line(totalFormElements.toArray());
		}

		return form;
	}

	public void updateTotal(BigDecimal total) {
		if (totalFormElement != null) {
			totalFormElement.setValue(total);
		}
	}
}
