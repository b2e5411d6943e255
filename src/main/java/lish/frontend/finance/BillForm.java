/*
 * Builds the edit form for a bill: header fields, purchase positions, and an editable table of
 * total positions whose sum sets the bill value. The BillCreator passed in picks the layout. A
 * purchase-based bill shows the person read-only and skips the positions group. An import shows a
 * preview image beside the purchases. The add and delete actions change document.totalPositions
 * and then call updateTotalPositions, which refreshes the table and fires a change on it.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class BillForm extends BusinessDocumentForm<Bill, BillPosition> {

	/**
	 * Copied from the creator when the form is built; several build methods branch on it.
	 */
	private final BillCreator.BillCreatorType billCreatorType;
	private final BillCreator billCreator;
	/**
	 * Set only in buildTotals, so updateTotalPositions and both actions need buildTotals to have
	 * run first.
	 */
	private TableFormElement<BillTotalPosition> totalPositionsFormElement;
	
	public BillForm(BillCreator billCreator) {
		super(Bill.$, true);
		this.billCreator = Objects.requireNonNull(billCreator);
		billCreatorType = billCreator.billCreatorType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList elements = new FormElementList();
		// For bills not based on a purchase, the person is editable and the email follows it,
		// becoming null when the person is cleared.
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			elements.add(personFormElement, 3);
			elements.add(personActions);
			
			addDependency($.getPerson(), (person, bill) -> person != null ? person.getEmail() : null, $.email);
		} else {
			elements.add(new TextFormElement($.getPerson()), 4);
		}

		ComboBoxFormElement<DocumentStatus> status = new ComboBoxFormElement<>($.getDocumentStatus(),  List.of(DocumentStatus.open, DocumentStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
		// The empty strings fill cells so that due date, date and status sit at the right end of
		// the line.
		elements.add("", "", "", "", "", $.dueDate, $.date, status);
		line(elements.toArray());
		
		elements = new FormElementList();
		
		addressFormElement = new DocumentAddressFormElement($.address);
		Object stockFormElement = "";

		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			// With exactly one active stock or intake, the combo box uses the no-null option;
			// otherwise an empty string is passed.
			stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size()==1?ComboBoxFormElement.NO_NULL_STRING:"");
		}
		elements.add(addressFormElement, 4);
		elements.add(stockFormElement, 2);
		elements.add("", 2);
		
		// A three-line note field whose constraint is overridden to 4 and 5.
		StringFormElement noteFormElement = new StringFormElement($.note, 3) {
			@Override
			public FormElementConstraint getConstraint() {
				return new FormElementConstraint(4, 5);
			}
		};
		elements.add(noteFormElement, 4);
		
		line(elements.toArray());
	}
	
	@Override
	protected void init(Person person) {
		// For imports, the person is filled from the extracted supplier instead of the default
		// init; without an extract or supplier, the person is left unchanged.
		if (billCreator instanceof BillImportCreator) {
			BillImportCreator billImportCreator = (BillImportCreator) billCreator;
			ExpenseImport.ExpenseImportExtract expenseImportExtract = billImportCreator.expenseImportExtract;
			if (expenseImportExtract != null && expenseImportExtract.supplier != null) {
				billImportCreator.expenseImportExtract.supplier.mapTo(person);
			}
		} else {
			super.init(person);
		}
	}

	@Override
	protected void buildGroupSubject() {
		// empty
	}
	
	@Override
	protected void buildGroupPositionOptions() {
		// empty
	}
	
	@Override
	protected void buildGroupPositions() {
		// Purchase-based bills get no positions group at all.
		if (billCreatorType == BillCreator.BillCreatorType.basedOnPurchase) {
			return;
		}
		
		group("positions");
		
		if (editable) {
			BillPurchaseFormElement purchases = new BillPurchaseFormElement($.purchases, 15, billCreator);
			if (billCreatorType == BillCreator.BillCreatorType.imprt) {
				ImageFormElement preview = new ImageFormElement($.preview, false, 15);
				// Passing purchases three times gives it the remaining three cells next to the
				// preview.
				line(preview, purchases, purchases, purchases);
			} else {
				line(purchases);
			}
		} else {
			super.buildGroupPositions();
		}
		
	}

	@Override
	protected void buildTotals() {
		group("totals");
		BillTotalPositionFormFactory totalPositionsFormFactory = new BillTotalPositionFormFactory(this::updatePositions, $.getPositionKeys(), true, List.of(new AddTotalPositionAction(), new DeleteTotalPositionAction()));
		line(totalPositionsFormElement = new TableFormElement<>($.totalPositions, totalPositionsFormFactory, totalLinesEditable()));
		// On any change to the total positions, the bill value becomes
		// calcValues().valueInclVat(), and the same total is pushed to the table's factory.
		addDependency($.totalPositions, (positions, bill) -> {
			BigDecimal total = bill.calcValues().valueInclVat();
			totalPositionsFormFactory.updateTotal(total);
			return total;
		}, $.value);
		
		// A liquid account must be chosen before the form counts as complete.
		Object account = Form.notEmpty(new ComboBoxFormElement<>($.account, Account.get().liquide(), ""));
		line("", "", account);
	}
	
	public Bill getBill() {
		return document;
	}
	
	@Override
	protected TableFormElement<BusinessDocument.TotalLine> createTotalLine(List<BusinessDocument.TotalLine> key) {
		// Returns null because totals are shown in the totalPositions table built in buildTotals.
		return null;
	}
	
	@Override
	protected boolean totalLinesEditable() {
		return true;
	}
	
	public void updateTotalPositions() {
		totalPositionsFormElement.clearFormCache();
		totalPositionsFormElement.setValueAndFireChange(document.totalPositions);
	}
	
	protected class AddTotalPositionAction extends Action {
		@Override
		public void run() {
			BillTotalPosition newPosition = new BillTotalPosition();
			// The back reference to the bill is set before the position joins the list.
			newPosition.bill = document;
			document.totalPositions.add(newPosition);
			updateTotalPositions();
		}
	}
	
	protected class DeleteTotalPositionAction extends Action {
		@Override
		public void run() {
			// Removes the last position; the list must not be empty, or remove(-1) throws an
			// IndexOutOfBoundsException.
			document.totalPositions.remove(document.totalPositions.size() - 1);
			updateTotalPositions();
		}
	}
	
}
