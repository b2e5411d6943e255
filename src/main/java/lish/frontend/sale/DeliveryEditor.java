/*
 * Edits an open delivery. It clones the selected delivery and fills each position's stock quantity
 * from the backend. The form shows address, stocks, note and document texts, plus a table of
 * positions built row by row by an inner factory. Positions that share a sale position form a
 * group, and row actions can split a group by adding a line with the leftover quantity or remove
 * an extra line. Every such change goes through updatePositions, which recomputes stock and
 * rebuilds the table. Many protected hooks return empty values so subclasses can add columns, and
 * nested editors let the user change the sale or create a part delivery.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormElement;
import lish.frontend.stock.PartDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.frontend.util.StockFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	/**
	 * Kept as a field because updatePositions later uses it to clear cached row forms and push the
	 * new list; it is set in createForm, so updatePositions must not run before the form exists.
	 */
	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	public boolean accept(Class<? extends Document<?,?>> clazz, DocumentStatus status) {
		if (status == DocumentStatus.open) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getTitle() {
		return  "Lieferung " + getObject().number;
	}
	
	protected List<Action> createAdditionalActions() {
		PartDeliveryEditor partDeliveryEditor = new PartDeliveryEditor(getObject());
		// When the part delivery finishes, this editor is cancelled first, and then the delivery
		// returned by the part delivery is reported as this editor's result.
		partDeliveryEditor.setFinishedListener(delivery -> {
			getCancelAction().run();
			finished(delivery);
		});
		return List.of(
				new SalePositionEditor(), 
				partDeliveryEditor
				);
	}

	@Override
	protected Delivery createObject() {
		// Works on a clone so cancelling leaves the selected delivery untouched; stock quantities
		// are filled in before bundles and parts are updated and remainingQty is set.
		Delivery delivery = (Delivery) CloneHelper.clone(getSelectedDocument());
		updateQtyAvailable(delivery);
		delivery.updateBundleAndParts();
		
		preparePositions(delivery.positions);
		
		return delivery;
	}
	
	protected void preparePositions(List<DeliveryPosition> deliveryPositions) {
		for (DeliveryPosition deliveryPosition : deliveryPositions) {
			// remainingQty starts as the full qty; AddDeliveryLineAction copies it into new lines,
			// and SalePositionEditor compares selectedQty against it to detect user changes.
			deliveryPosition.remainingQty = deliveryPosition.qty;
		}
	}

	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 6, 80);

		// Six columns: the person spans two because it is passed twice, the
		// createDeliverySelection hook takes one, and empty strings fill the rest.
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(), createDeliverySelection(), "", "", "");
		form.line(Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone), "", "", "", "");
		Object stockFormElement = createStockFormElement();
		Object pickingStockFormElement = createPickingStockFormElement();
		Object deliveryAddressFormElement = createDeliveryAddressFormElement();
		
		StringFormElement noteFormElement = new StringFormElement(Delivery.$.note, 2);
		// Address and note each span two columns by being passed twice; the two stock hooks fill
		// the middle columns.
		form.line(deliveryAddressFormElement, deliveryAddressFormElement, stockFormElement, pickingStockFormElement, noteFormElement, noteFormElement);
		
		if (showDocumentTexts()) {
			form.group("subject");
			ActionFormElement documentTextsFormElement = new ActionFormElement(new BusinessDocumentForm.DocumentTextsEditor(() -> (Document.DocumentWithTexts) getObject()));
			form.line(documentTextsFormElement, "", "");
		}
	
		form.group("assignments");

		
        TableFormElement.TableRowFormFactory<DeliveryPosition> formFactory = new DeliveryPositionFormFactory();
		// Row editability comes from positionsEditable, which is false here, so positions are
		// read-only unless a subclass overrides it.
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, positionsEditable());
		form.line(positionsFormElement);

		return form;
	}

	protected boolean showDocumentTexts() {
		return true;
	}

	protected Object createDeliverySelection() {
		return "";
	}

	protected Object createStockFormElement() {
		// Changing the source stock calls the private updateQtyAvailable, which recomputes every
		// position's stock quantity and signals the change.
		return new StockFormElement(Delivery.$.fromStock, this::updateQtyAvailable);
	}

	protected Object createPickingStockFormElement() {
		return "";
	}

	protected FormElement<?> createDeliveryAddressFormElement() {
		return new DeliveryAddressFormElement(Delivery.$.address);
	}

	private void updateQtyAvailable() {
		updateQtyAvailable(getObject());
		// Signals the change so the editor picks up the recalculated qtyStock values.
		objectChanged();
	}
	
	protected void updateQtyAvailable(Delivery delivery) {
		for (DeliveryPosition p : delivery.positions) {
			// Positions without an article are skipped and keep their previous qtyStock.
			if (p.salePosition.article != null) {
				List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, p.salePosition.article.id));
				if (delivery.fromStock != null) {
					// Without a source stock, quantities from every stock that holds the article
					// are counted.
					stockQtys = stockQtys.stream().filter(sq -> EqualsHelper.equalsById(delivery.fromStock, sq.getStock())).toList();
				}
				// Sums the quantities, ignoring nulls; no entries give zero. Example: entries 5,
				// null and 3 give 8.
				p.qtyStock = stockQtys.stream().map(sq -> sq.qty).filter(qty -> qty != null).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
		}
	}
	
	protected boolean positionsEditable() {
		return false;
	}
	
	/**
	 * Splits a position by inserting a new line right after it for the same sale position; the new
	 * line copies id, delivery, sale position, name, stock selection and serial numbers from the
	 * source.
	 */
	protected class AddDeliveryLineAction extends Action {
		private final DeliveryPosition sourcePosition;

		public AddDeliveryLineAction(DeliveryPosition sourcePosition) {
			this.sourcePosition = Objects.requireNonNull(sourcePosition);
		}
		
		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			DeliveryPosition deliveryPosition = new DeliveryPosition();
			deliveryPosition.id = sourcePosition.id;
			deliveryPosition.delivery = sourcePosition.delivery;
			deliveryPosition.salePosition = sourcePosition.salePosition;
			deliveryPosition.name = sourcePosition.name;
			// qty starts at the source's remainingQty and is reduced below by the qty of the
			// source and of each directly preceding line of the same group.
			deliveryPosition.qty = sourcePosition.remainingQty;
			deliveryPosition.remainingQty = sourcePosition.remainingQty;

			// Subtract the quantities the DeliveryPositions that reference the same SalePosition
			int index = positions.indexOf(sourcePosition);
			// Walks backwards from the source while lines hold the identical sale position object
			// (reference comparison), stopping before index -1. Example: remainingQty 10, source
			// qty 3, previous line qty 4 gives 10 minus 3 minus 4, so the new line has 3.
			while (index >= 0 && positions.get(index).salePosition == sourcePosition.salePosition) {
				deliveryPosition.qty = Calculation.subtract(deliveryPosition.qty, positions.get(index).qty);
				index--;
			}
			
			deliveryPosition.stockQtySelection = sourcePosition.stockQtySelection;

			deliveryPosition.availableSerialNumbers = sourcePosition.availableSerialNumbers;
			
			// The index is looked up again because the loop changed the local index; the new line
			// goes directly after the source.
			positions.add(positions.indexOf(sourcePosition) + 1, deliveryPosition);
			updatePositions(positions);
		}
	}

	/**
	 * Removes one line and rebuilds the table; it is offered only for lines that share their sale
	 * position with another line.
	 */
	public class DeletePositionAction extends Action {
		private final DeliveryPosition position;
		
		public DeletePositionAction(DeliveryPosition position) {
			this.position = position;
		}

		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			positions.remove(position);
			updatePositions(positions);
		}
	}
	
	protected class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			// A position is both first and last only when it is alone in its group; otherwise
			// oneOfMany is true, which enables delete and blanks repeated article data on later
			// lines.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.salePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.salePosition);
			boolean oneOfMany = !first || !last;
			
			// Editable rows get 12 columns plus the subclass delta and read-only rows get 10;
			// captions show only on row 0.
			Form<DeliveryPosition> form = new Form<DeliveryPosition>(editable, editable ? 12 + columnCountDelta() : 10, 8);
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();

			// The hooks append cells in a fixed order: position number, article, quantity, stock,
			// then selected quantity.
			populatePositionLineWithPosNumber(list, rowPosition, editable, first, oneOfMany);
			populatePositionLineWithArticle(list, rowPosition, first);
			populatePositionLineWithQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithStockAndCharge(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithSelectedQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			
			form.line(list.toArray());
			
			addSerialNumberFormElement(form, rowPosition);
			
			return form;
		}
	}
	
	protected int columnCountDelta() {
		return 0;
	}

	protected void populatePositionLineWithPosNumber(FormElementList list, DeliveryPosition position, boolean editable, boolean first, boolean oneOfMany) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			// Because && binds tighter than ||, the disabled text is used when exactOne holds on a
			// non-null stock selection, when the position is one piece, or when it is a bundle;
			// such rows get no split or delete actions.
			if (position.stockQtySelection != null && position.stockQtySelection.exactOne() || position.isQtyOnePiece() || position.isBundle) {
				// erstes Element einer vom Lagerbestand erzwungenen Aufteilung
				// oder Oneliner oder Bundle
				StringFormElement formElement = new StringFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
				formElement.setEnabled(false);
				list.add(formElement);
			} else {
				if (oneOfMany) {
					// Delete is offered only in groups of several lines, so this action never
					// removes a sale position's last line.
					actionGroup.add(new DeletePositionAction(position));
				}
				actionGroup.add(new AddDeliveryLineAction(position));
				list.add(new PositionFormElement(DeliveryPosition.$.salePosition, first, actionGroup));
			}
			
		} else {
			list.add(DeliveryPosition.$.salePosition.getPositionText());
		}
	}

	protected void populatePositionLineWithArticle(FormElementList list, DeliveryPosition rowPosition, boolean first) {
		Object textFormElement = "";
		// Only the first line of a group shows number and name; later lines get a blank cell, and
		// the name slot stays an empty string.
		if (first) {
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.number, 1));
			textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
		} else {
			list.add("", 1);
		}
		// With variations, the name shrinks from five to three columns to make room for a
		// two-column variant.
		if (rowPosition.getDocument().hasVariations()) {
			list.add(textFormElement, 3);
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.article.variant, 1), 2);
		} else {
			list.add(textFormElement, 5);
		}
	}

	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// nothing to do in DeliveryEditor
		// otherwise, insert here the QtyFormElement
	}
	
	protected void populatePositionLineWithStockAndCharge(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// hasParts receives rowPosition.isBundle, so bundles get an empty replacement text and
		// other positions get null.
		TextFormElement qtyAvailableFormElement = new ReplacingTextFormElement(DeliveryPosition.$.qtyStock, hasParts ? "" : null, "Bestand");
		list.add(qtyAvailableFormElement, 1);
	}

	protected void populatePositionLineWithSelectedQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		TextFormElement qtyFormElement = createQtyFormElement(hasParts);
		list.add(qtyFormElement, 1);
	}

	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition rowPosition) {
		// Nothing to do here
	}

	protected TextFormElement createQtyFormElement(boolean hasParts) {
		return new ReplacingTextFormElement(DeliveryPosition.$.getQtyUnit(), hasParts ? "" : null, "Lieferung");
	}

	protected String getSelectedQtyFormElementCaption() {
		return "Menge";
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// Saves the delivery directly rather than through a transaction and returns the object the
		// backend stored.
		delivery = Backend.save(delivery);
		return delivery;
	}

	public int getHeight() {
		return 700;
	}
	
	protected void updatePositions(List<DeliveryPosition> positions) {
		// Stock quantities are recomputed first, then cached row forms are dropped so rows are
		// rebuilt with the new grouping, then the list is set and a change fired.
		updateQtyAvailable(getObject());
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}
	
	/**
	 * A sale editor opened from the delivery that works on the delivery's sale; when it finishes,
	 * the delivery's positions are merged with those stored in the backend.
	 */
	public class SalePositionEditor extends SaleEditor {

		public SalePositionEditor() {
			super();
			
			setEnabled(true);
		}

		@Override
		protected Form<Sale> createForm() {
			return new SalePositionForm();
		}
		
		public static class SalePositionForm extends BusinessDocumentForm<Sale, SalePosition> {
			public SalePositionForm() {
				super(Sale.$, true);
			}

			@Override
			public void buildGroupBaseEditable() {
				line($.getPerson(), readonly($.date), readonly($.number));
			}

			@Override
			protected void buildGroupSubject() {
				// nothing to do here
			}

			@Override
			protected boolean showPositionOptions() {
				return false;
			}
		}
		
		@Override
		public Sale getSelectedDocument() {
			// Edits the sale referenced by the delivery currently being edited, not a selection
			// from a list.
			return DeliveryEditor.this.getObject().sale;
		}
		
		@Override
		protected void finished(Sale sale) {
			// Add positions from sale to delivery (if not already existing)
			Delivery delivery = DeliveryEditor.this.getObject();
			Delivery newDelivery = Backend.read(Delivery.class, delivery.id);  // Make sure to have the freshest variant
			CloneHelper.deepCopy(newDelivery, delivery);  // Make sure to have deliveryLines (e.g. picked position)
			List<DeliveryPosition> newPositions = Backend.find(DeliveryPosition.class, By.field(DeliveryPosition.$.delivery, delivery));  // Find the DeliveryPositions including the qty
			for (DeliveryPosition newPosition : newPositions) {
				// Positions are matched by id; a match keeps the user's line and only updates its
				// quantities.
				Optional<DeliveryPosition> existingPositionOptional = delivery.positions.stream().filter(p -> EqualsHelper.equals(p.id, newPosition.id)).findFirst();
				if (existingPositionOptional.isPresent()) {
					// Position exists already
					DeliveryPosition existingPosition = existingPositionOptional.get();
					if (existingPosition.selectedQty != null) {
						// selectedQty equal to remainingQty means the user left it alone, so it
						// follows the new qty; otherwise it is capped at the new qty. Example:
						// remainingQty 5 and selectedQty 3 with new qty 2 gives 2, while new qty 4
						// keeps 3.
						boolean noPreviousUserChange = existingPosition.selectedQty.compareTo(existingPosition.remainingQty) == 0;
						if (noPreviousUserChange) {
							existingPosition.selectedQty = newPosition.qty;
						} else {
							// The existing position has been changed by the user. Adapt selectedQty minimally
							existingPosition.selectedQty = existingPosition.selectedQty.min(newPosition.qty);
						}
					} else {
						existingPosition.selectedQty = newPosition.qty;
					}
					existingPosition.qty = newPosition.qty;
					existingPosition.remainingQty = newPosition.qty;
				} else {
					// This position is new. Add it.
					newPosition.delivery = delivery;
					// New lines start fully selected, and their stock selection is built from the
					// article, the source stock and that quantity.
					newPosition.remainingQty = newPosition.qty;
					newPosition.selectedQty = newPosition.remainingQty;
					newPosition.stockQtySelection = StockQtySelection.of(newPosition.salePosition.article, delivery.fromStock, newPosition.selectedQty);
					delivery.positions.add(newPosition);
				}
			}
			// Rebuilds the table before the base class's finishing runs.
			DeliveryEditor.this.updatePositions(delivery.positions);
			
			super.finished(sale);
		};
		
	}
}
