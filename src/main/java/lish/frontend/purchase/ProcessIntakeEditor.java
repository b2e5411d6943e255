/*
 * Turns a selected intake into a closed one. createObject clones the intake, marks it closed,
 * gives charge articles an empty charge and stockable serial articles a serial list, and presets
 * the stock when only one is available. The form lets the user pick the stock, split charge
 * positions into several lines, enter quantities and serial numbers, and choose a closing action.
 * Validation requires close when every quantity matches its purchase position. Save runs
 * ProcessIntakeTransaction for close, or ProcessPartIntakeTransaction for closeAsPart, which
 * lowers the stored quantities and keeps the entered part as a new intake. The row actions redraw
 * the table through the positionsFormElement field, which buildGroupPositions sets.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.backend.document.UpdatePurchaseIntakeStatusTransaction;
import lish.backend.stock.ProcessIntakeTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentForm;
import lish.frontend.document.PositionFormElement;
import lish.frontend.stock.ProcessDeliveryEditor.SerialNumbersFormElement;
import lish.frontend.util.FormElementList;
import lish.model.article.ArticleBase.SerialNumberHandling;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Intake;
import lish.model.purchase.Intake.IntakeStatus;
import lish.model.purchase.IntakePosition;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.ClosingAction;
import lish.model.stock.Charge;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ProcessIntakeEditor extends AbstractDocumentEditor<Intake, IntakePosition> {

	/**
	 * Set by createObject when any position's article has charges; the row factory reads it to add
	 * the charge column and to narrow the text cell from 5 to 4 columns.
	 */
	protected boolean intakeHasCharges = false;
	private TableFormElement<IntakePosition> positionsFormElement;
	/**
	 * Filled once by getIntakeStocks, so createObject and the stock combobox use the same list.
	 */
	private List<StockRef> intakeStocks;

	@Override
	public String getTitle() {
		String title = Resources.getString("ProcessIntakeEditor.title");
		return MessageFormat.format(title, getObject().number);
	}
	
	@Override
	public boolean accept(Class<? extends Document<?, ?>> class1, DocumentStatus documentStatus) {
		// The document class is not checked; only the statuses open, avi and processing are
		// accepted.
		if (documentStatus != DocumentStatus.open && documentStatus != DocumentStatus.avi && documentStatus != DocumentStatus.processing) {
			return false;
		}
		return true;
	}
	
	@Override
	protected Intake createObject() {
		// The editor works on a clone of the selected document, and the status is set to closed
		// from the start.
		Intake intake = (Intake) CloneHelper.clone(getSelectedDocument());
		intake.status = IntakeStatus.closed;
		for (IntakePosition position : intake.positions) {
			PositionArticle positionArticle = position.purchasePosition.article;
			if (positionArticle != null) {
				// A charge article gets a new stock item with an empty Charge whose article is the
				// unpacked article, so the row can take a charge number.
				if (positionArticle.articleBase.hasCharges()) {
					position.stockItem = new StockItem();
					position.stockItem.charge = new Charge();
					position.stockItem.charge.article = positionArticle.getUnpackedArticle();
					intakeHasCharges = true;
				}
				// Stockability is read from getArticle(), while serial handling is read from the
				// position article's own base; only when both hold does the position get an empty
				// serial list.
				if (positionArticle.getArticle().articleBase.stockable() && positionArticle.articleBase.getSerialNumberHandling() == SerialNumberHandling.inStock) {
					position.serialNumbers = new ArrayList<>();
				}
			}
		}
		List<StockRef> stocks = getIntakeStocks();
		// The stock is preset only when exactly one exists; with none or several the user must
		// pick one, and validate requires it.
		if (stocks.size() == 1) {
			intake.toStock = stocks.get(0);
		}
		return intake;
	}
	
	protected Form<Intake> createForm() {
		ProcessIntakeForm form = new ProcessIntakeForm();
		return form;
	}
	
	private class ProcessIntakeForm extends DocumentForm<Intake, IntakePosition> {

		public ProcessIntakeForm() {
			super(Intake.$, true);
		}
		
		@Override
		public void buildGroupBaseEditable() {
			FormElementList b = new FormElementList();
			b.add(Form.readonly($.purchase.supplier), 4);
			b.add(Form.readonly($.purchase.yourReference), 2);
			b.add("", 2);
			// The department is shown only to a user with more than one department; otherwise an
			// empty cell keeps the layout of the line.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(Form.readonly($.department));
			} else {
				b.add("");
			}
			b.add("");
			b.add(Form.readonly($.purchase.date));
			b.add($.date);
			line(b.toArray());
			
			b = new FormElementList();
			List<StockRef> stocks = getIntakeStocks();
			// With exactly one stock, NO_NULL_STRING is passed, in line with the preset made in
			// createObject; otherwise an empty string is used as the null entry text.
			ComboBoxFormElement<StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
			b.add(stockFormElement, "", $.note);
			line(b.toArray());
		}
		
		@Override
		protected void buildGroupSubject() {
			// none
		}
		
		@Override
		protected void buildGroupPositions() {
			super.buildGroupPositions();
			// The element is kept in a field so that updatePositions can clear its cache and set
			// new rows.
			positionsFormElement = new TableFormElement<>($.positions, new IntakePositionFormFactory(), true);
			line(positionsFormElement);
		}

		@Override
		protected void buildTotals() {
			group("closing");
			line("", "", Form.notEmpty(createClosingActionFormElement()));
		}
		
	}

	private List<StockRef> getIntakeStocks() {
		// Loaded on first use and then reused for the life of the editor.
		if (intakeStocks == null) {
			intakeStocks = StockRef.getActives(StockType.stock, StockType.intake);
		}
		return intakeStocks;
	}
	
	protected Object createClosingActionFormElement() {
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
		// stayOpen is removed; the choice is then close or closeAsPart.
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		ComboBoxFormElement<ClosingAction> combobox = new ComboBoxFormElement<>(Intake.$.closingAction, closingActions);
		return combobox;
	}

	@Override
	protected void validate(Intake intake, List<ValidationMessage> validationMessages) {
		super.validate(intake, validationMessages);		

		Validation.validateNotEmpty(intake, validationMessages, Intake.$.toStock);

		// A position counts as complete when both quantities are valid and compareTo reports them
		// equal. allMatch is true for an empty list, so an intake without positions also demands
		// close.
		boolean allComplete = intake.positions.stream().allMatch(p -> 
			InvalidValues.isValid(p.qty) && InvalidValues.isValid(p.purchasePosition.qty) && p.purchasePosition.qty.compareTo(p.qty) == 0);
		if (allComplete) {
			// When everything is complete, only close passes and closeAsPart is marked invalid;
			// when something is missing, any non-null action passes.
			if (intake.closingAction != ClosingAction.close) {
				validationMessages.add(Validation.createInvalidValidationMessage(Intake.$.closingAction));
			}
		} else {
			if (intake.closingAction == null) {
				validationMessages.add(Validation.createEmptyValidationMessage(Intake.$.closingAction));
			}
		}
	}
	
	@Override
	protected Intake save(Intake intake) {
		// validate rejects a null action and the combobox offers no stayOpen, so the exception
		// covers only values that reach this point some other way.
		if (intake.closingAction == ClosingAction.close) {
			return Backend.execute(new ProcessIntakeTransaction(intake));
		} else if (intake.closingAction == ClosingAction.closeAsPart) {
			return Backend.execute(new ProcessPartIntakeTransaction(intake));
		} else {
			throw new IllegalArgumentException(intake.closingAction + "");
		}
	}
	
	protected class IntakePositionFormFactory implements TableRowFormFactory<IntakePosition> {

		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			// first and last are taken within the run of rows that share this purchase position;
			// oneOfMany is true as soon as that run has more than one row.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean oneOfMany = !first || !last;
			Form<IntakePosition> form = new Form<>(editable, 9, 11);
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();
			Object textFormElement = "";
			
			if (editable) {
				boolean hasCharges = rowPosition.purchasePosition.article != null ? rowPosition.purchasePosition.article.articleBase.hasCharges() : false;
				ActionGroup actionGroup = new ActionGroup("");
				// Charge positions get a row menu: delete is offered only when the group has more
				// than one row, so one line per purchase position is always kept; adding a line is
				// always offered.
				if (hasCharges) {
					if (oneOfMany) {
						actionGroup.add(new DeletePositionAction(rowPosition));
					}
					actionGroup.add(new AddIntakeLineAction(rowPosition));

					list.add(new PositionFormElement(IntakePosition.$.purchasePosition, first, actionGroup));
				} else {
					// Positions without charges show their position text in a disabled field
					// instead of a menu.
					StringFormElement formElement = new StringFormElement(IntakePosition.$.purchasePosition.getPositionText(), 1);
					formElement.setEnabled(false);
					list.add(formElement);
				}
			} else {
				list.add(IntakePosition.$.purchasePosition.getPositionText());
			}

			if (first) {
				list.add(new TextFormElement(IntakePosition.$.purchasePosition.number, 1));
				textFormElement = new TextFormElement(IntakePosition.$.purchasePosition.text, 1);
			} else {
				list.add("", 1);
			}
			// The text cell takes 4 columns when a charge column follows, and 5 otherwise, so
			// every row spans the same width.
			list.add(textFormElement, intakeHasCharges ? 4 : 5);
			list.add(first ? IntakePosition.$.getPurchaseQtyUnit() : "");
			if (intakeHasCharges) {
				boolean hasCharges = rowPosition.purchasePosition.article != null ? rowPosition.purchasePosition.article.articleBase.hasCharges() : false;
				// Charge articles get an editable charge number, other rows show the same key as
				// read-only text, so the column stays aligned.
				if (hasCharges) {
					list.add(IntakePosition.$.stockItem.charge.number);
				} else {
					list.add(new TextFormElement(IntakePosition.$.stockItem.charge.number));
				}
			}
			list.add(IntakePosition.$.qty);
			
			form.line(list.toArray());
			
			addSerialNumberFormElement(form, rowPosition);

			return form;
		}
		
		public class DeletePositionAction extends Action {

			private final IntakePosition position;

			public DeletePositionAction(IntakePosition position) {
				this.position = position;
			}
			
			@Override
			public void run() {
				// The position is removed from the intake's own list, and the table is then
				// rebuilt from that list.
				List<IntakePosition> positions = getObject().positions;
				positions.remove(position);
				updatePositions(positions);
			}
		}

		protected class AddIntakeLineAction extends Action {
			private final IntakePosition sourcePosition;
			
			public AddIntakeLineAction(IntakePosition position) {
				this.sourcePosition = Objects.requireNonNull(position);
			}
			
			@Override
			public void run() {
				List<IntakePosition> positions = getObject().positions;
				IntakePosition intakePosition = new IntakePosition();
				// The new line keeps the source's id, intake and purchase position, so
				// ProcessPartIntakeTransaction later reads the same stored position for it.
				intakePosition.id = sourcePosition.id;
				intakePosition.intake = sourcePosition.intake;
				intakePosition.purchasePosition = sourcePosition.purchasePosition;
				intakePosition.text = sourcePosition.text;
				intakePosition.qty = sourcePosition.qty;
				intakePosition.stockItem = new StockItem();
				intakePosition.stockItem.charge = new Charge();
				intakePosition.stockItem.charge.article = intakePosition.purchasePosition.article.getUnpackedArticle();

				// the new line gets the qty not yet covered by the preceding lines of the same purchase position
				int index = positions.indexOf(sourcePosition);
				// The walk starts at the source row itself and stops at index -1 or at the first
				// earlier row whose purchase position is a different object, compared with ==.
				while (index >= 0 && positions.get(index).purchasePosition == sourcePosition.purchasePosition) {
					intakePosition.qty = Calculation.subtract(intakePosition.qty, positions.get(index).qty);
					index--;
				}
				// The line is inserted directly after the source, which keeps the rows of one
				// purchase position together for the first and last checks.
				positions.add(positions.indexOf(sourcePosition) + 1, intakePosition);
				updatePositions(positions);
			}
		}
	}

	public static class ProcessPartIntakeTransaction extends ProcessIntakeTransaction {
		private static final long serialVersionUID = 1L;

		public ProcessPartIntakeTransaction(Intake intake) {
			super(intake);
		}

		@Override
		protected void preProcess(Intake intake) {
			// The intake drops its id and is flagged as a part intake before anything else is
			// processed.
			intake.id = null;
			intake.partIntake = true;
			for (IntakePosition intakePosition : intake.positions) {
				// For each position, the stored original is read by its id and its quantity is
				// lowered by the entered one, for example 10 stored and 4 entered leave 6; the id
				// is then cleared.
				IntakePosition originalPosition = read(IntakePosition.class, intakePosition.id);
				originalPosition.qty = originalPosition.qty.subtract(intakePosition.qty);
				repository().update(originalPosition);
				intakePosition.id = null;
			}
			// Split by serial number only after the ids are cleared, so every piece becomes a new
			// position.
			super.preProcess(intake);
		}
		
		@Override
		protected Intake postProcess(Intake intake, Object id) {
			// Creates the stock transactions, updates the intake status of the purchase, and
			// returns the intake object it was given.
			super.createStockTrxs();
			new UpdatePurchaseIntakeStatusTransaction(intake.purchase).execute();
			return intake;
		}
	}
	
	protected void updatePositions(List<IntakePosition> positions) {
		// The cache is cleared first because each row form fixes its first and last state and its
		// menu when it is created; without this, cached rows would keep outdated actions.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}
	
	protected void addSerialNumberFormElement(Form<IntakePosition> form, IntakePosition rowPosition) {
		// The serial line is added only when the purchase position's article handles serial
		// numbers in stock; the null checks skip rows without an article.
		if (rowPosition.purchasePosition != null && rowPosition.purchasePosition.article != null && rowPosition.purchasePosition.article.articleBase.getSerialNumberHandling() == SerialNumberHandling.inStock) {
			// Captions are turned back on for this row before the serial line is added, even when
			// the row is not the first one.
			form.setIgnoreCaption(false);
			SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(rowPosition, IntakePosition.$.serialNumbers);
			form.line("", "",
					serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement,
					"", "", "");
			// The serial list is sized to the current quantity right away, and the dependency
			// recomputes it from each new quantity the user enters.
			rowPosition.serialNumbers = rowPosition.updateSerialNumberList(rowPosition.qty);
			form.addDependency(IntakePosition.$.qty, (qty, position) -> position.updateSerialNumberList(qty), IntakePosition.$.serialNumbers);
		}
	}

	}
