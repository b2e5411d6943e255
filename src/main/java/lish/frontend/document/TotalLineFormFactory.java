/*
 * Builds the one-line form for each total row of a business document's table, picking the fields
 * by the row's type and right-aligning them in a 12-column grid. When editable, the total cell
 * offers menu actions that append a total modification position to the document. The modification
 * row's price cell offers an action that removes the document's last position. Both actions, and
 * edits to a modification's percent or price, call back into the document form to refresh
 * reductions and totals.
 */
package lish.frontend.document;

import static lish.model.document.BusinessDocument.TotalLine.$;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.document.PositionFormFactory.PriceFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessDocument.TotalLine;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;

public class TotalLineFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> implements TableFormElement.TableRowFormFactory<BusinessDocument.TotalLine> {
	/**
	 * Width of every row's grid; add() pads each row out to exactly this many columns.
	 */
	private static final int COLUMN_COUNT = 12;
	
	private final BusinessDocumentForm<DOCUMENT, P> documentForm;
	private final DOCUMENT document;
	private final P position;
	private final boolean bill;
	private final int paddingRight;
	
	public TotalLineFormFactory(BusinessDocumentForm<DOCUMENT, P> documentForm, DOCUMENT document, P position) {
		this(documentForm, document, position, false);
	}
	
	public TotalLineFormFactory(BusinessDocumentForm<DOCUMENT, P> documentForm, DOCUMENT document, P position, boolean bill) {
		this.documentForm = documentForm;		
		this.document = document;
		this.position = position;
		this.bill = bill;
		this.paddingRight = bill ? 0 : 0;
	}

	// right-aligns the given keys within the form's columns
	private void add(FormElementList elementList, Object... keys) {
		// Fills the left with empty cells so the keys end at the right edge: with two keys and
		// paddingRight 0, 12 - 2 - 0 = 10 empty cells come first.
		elementList.add("", COLUMN_COUNT - keys.length - paddingRight);
		elementList.add(keys);
		elementList.add("", paddingRight);
	}
	
	@Override
	public Form<TotalLine> create(TotalLine line, int row, boolean editable) {
		Form<TotalLine> form = new Form<>(editable, COLUMN_COUNT, 40);

		FormElementList elements = new FormElementList();
		switch (line.type) {
		case vatPosition: {
			// Only rows 0 and 1 keep their caption, so repeated VAT rows below them appear without
			// labels.
			form.setIgnoreCaption(row > 1);
			add(elements, $.vatText, $.value);
			break;
		}
		case totalInclVat: {
			// The rounding field appears only for a non-null, non-zero rounding; otherwise an
			// empty cell takes its column so the total stays right-aligned.
			Object roundFormElement = line.rounding != null && line.rounding.signum() != 0 ? $.rounding : "";
			add(elements, roundFormElement, $.totalInclVat);
			break;
		}
		case totalInclVatWithVatText: {
			Object totalElement = createTotalFormElement(editable, $.totalInclVat);
			Object vatText = document.showVat() ? $.vatText : "";
			Object longVatText = line.vatText != null && line.vatText.length() > 16 ? vatText : "";
			if (line.rounding != null && line.rounding.signum() != 0) {
				add(elements,longVatText, vatText, $.rounding, totalElement);
			} else {
				add(elements, longVatText, vatText, totalElement);
			}			
			break;
		}
		case totalExclVat: {
			Object totalElement = createTotalFormElement(editable, $.totalExclVat);
			add(elements, totalElement);
			break;
		}
		case modification:
			form.setIgnoreCaption(true);
			FormElement<?> textFormElement;
			if (editable) {
				textFormElement = new StringFormElement($.getPositionText(), 1);
			} else {
				textFormElement = new TextFormElement($.getPositionText(), 1);
			}
			// The display-value cell is built before the switch so every modification type uses
			// the same cell for its computed amount.
			FormElement<?> displayPriceFormElement = createTotalModificationPriceFormElement(editable, $.getPositionDisplayValue());
			switch (line.getPositionType()) {
			case totalReductionPercent:
				add(elements, textFormElement, $.getPositionReductionPercent(), displayPriceFormElement);
				if (documentForm != null) {
					// When a document form is present, each percent change calls updateTotals, and
					// the lambda returns zero as the value of the display-value field.
					form.addDependency($.getPositionReductionPercent(), (reductionPercent, l) -> {
						documentForm.updateTotals();
						return BigDecimal.ZERO;
					}, $.getPositionDisplayValue());
				}
				break;
			case totalReductionAmount:
				add(elements, textFormElement, $.getPositionPrice(), displayPriceFormElement);
				if (documentForm != null) {
					form.addDependency($.getPositionPrice(), (price, l) -> {
						documentForm.updateTotals();
						return BigDecimal.ZERO;
					}, $.getPositionDisplayValue());
				}
				break;
			case totalAmount:
				add(elements, textFormElement, $.getPositionPrice(), displayPriceFormElement);
				if (documentForm != null) {
					form.addDependency($.getPositionPrice(), (price, l) -> {
						documentForm.updateTotals();
						return BigDecimal.ZERO;
					}, $.getPositionDisplayValue());
				}
				break;
			default:
				// Only total modification types may appear on a modification row; any other
				// position type fails here.
				throw new IllegalArgumentException("" + line.getPositionType());
			}
			// This case builds its own line and returns, so it skips the shared line call after
			// the switch.
			form.line(elements.toArray());
			return form;
		default:
			break;
		}
		form.line(elements.toArray());
		return form;
	}
	
	private FormElement<?> createTotalModificationPriceFormElement(boolean editable, BigDecimal key) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new RemoveTotalModificationAction());
			return new PriceFormElement(key, actionGroup);
		} else {
			return LisheaneForm.money(key);
		}
	}

	private Object createTotalFormElement(boolean editable, BigDecimal key) {
		Object totalElement;
		// The add-modification menu is offered only while editing and only if the document has no
		// total reduction position yet, so at most one such position can be added through this
		// cell.
		if (editable && document.getTotalReductionPosition() == null) {
			ActionGroup actionGroup = new ActionGroup("");
			// Bills get only the fixed total amount action; other documents can also add a percent
			// or amount reduction.
			if (!bill) {
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionPercent));
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionAmount));
			}
			actionGroup.add(new AddTotalModificationAction(PositionType.totalAmount));
			totalElement = new PriceFormElement(key, actionGroup);
		} else {
			// Without the menu, editable forms use the right-aligned money field and read-only
			// forms the plain one.
			totalElement = editable ? LisheaneForm.moneyRight(key) : LisheaneForm.money(key);
		}
		return totalElement;
	}
	
	private class AddTotalModificationAction extends Action {
		private final PositionType type;
		
		public AddTotalModificationAction(PositionType type) {
			// Rejects null and any type that is not a total modification, so run() and
			// getResourceName() only ever see the three handled types.
			this.type = Objects.requireNonNull(type);
			if (!type.isTotalModification()) {
				throw new IllegalArgumentException(type.toString());
			}
		}
		
		/**
		 * Maps each of the three types to its own resource key for the action's label.
		 */
		protected String getResourceName() {
			String s;
			switch (type) {
			case totalReductionPercent:
				 s = "AddTotalReductionPercentAction";
				 break;
			case totalReductionAmount:
				s = "AddTotalReductionAmountAction";
				break;
			case totalAmount:
				s = "AddTotalAmountAction";
				break;
			default: throw new IllegalArgumentException("Unexpected value: " + type);
			}
			return s;
		}
		
		@Override
		public void run() {
			// Creates a blank instance of the same concrete position class as the sample position,
			// so it fits the document's position list.
			P newPosition = (P) CloneHelper.newInstance(position.getClass());
			// A pos of -1 sets the new entry apart from numbered positions.
			newPosition.pos = -1;
			newPosition.type = type;
			newPosition.setDocument(document);
			if (type == PositionType.totalReductionAmount) {
				newPosition.price = BigDecimal.ZERO;
			} else if (type == PositionType.totalAmount) {
				// A fixed total amount starts at the current sum of position values, so the total
				// is unchanged until the user edits it; reductions start at zero for the same
				// reason.
				newPosition.price = document.sumPositionValues();
			} else if (type == PositionType.totalReductionPercent) {
				newPosition.reduction = BigDecimal.ZERO;
			}
			String s;
			switch (newPosition.type) {
			case totalReductionPercent:
				s = "Rabatt %";
				break;
			case totalReductionAmount:
			     s = "Rabatt";
			     break;
			case totalAmount:
			     s = "Aktionspreis";
			     break;
			default: throw new IllegalArgumentException("Unexpected value: " + newPosition.type);
			}
			newPosition.text = s;
			// The position is appended last; the remove action depends on this by deleting the
			// final list entry.
			document.positions.add(newPosition);
			// Reductions are recomputed before totals, since the totals depend on them.
			documentForm.updateReductions();
			documentForm.updateTotals();
		}
	}
	
	private class RemoveTotalModificationAction extends Action {

		public RemoveTotalModificationAction() {
		}
		
		@Override
		public void run() {
			// the total modification is appended as the last position
			document.positions.remove(document.positions.size() - 1);
			// Recomputes reductions and then totals in the same order as when a modification is
			// added.
			documentForm.updateReductions();
			documentForm.updateTotals();
		}
		
	}

}
