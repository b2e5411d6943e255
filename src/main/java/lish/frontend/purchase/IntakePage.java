/*
 * Read-only page for one intake, opened within a list of intakes. On initialization it loads the
 * stock items of the positions. It then builds a table with one row form per intake position. Rows
 * that belong to the same purchase position as the row before them leave the article number and
 * name blank. Columns for variations, serial numbers and charges appear only when the intake as a
 * whole has any of them.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.PositionFormFactory.ArticleRow;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.LisheaneForm;
import lish.model.document.DocumentView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.StockItem;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;

public class IntakePage extends DocumentPage<Intake, IntakePosition> {	
	
	public IntakePage(Intake intake, List<DocumentView> allIntakes) {
		super(intake, allIntakes);
	}

	@Override
	protected Form<Intake> createForm() {
		return new IntakeForm(false);
	}

	@Override
	protected void initializeObject(Intake intake) {
		super.initializeObject(intake);
		// Positions without a stock item are skipped, and StockItem.load is called on each of the
		// others; the row factory later reads isSerialNumber, isCharge and the serial and charge
		// fields of these items.
		intake.positions.stream()
			.map(p -> p.stockItem)
			.filter(p -> p != null)
			.forEach(StockItem::load);
	}

	private class IntakeForm extends DocumentForm<Intake, IntakePosition> {
		public IntakeForm(boolean editable) {
			super(Intake.$, editable);
		}
		
		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets the intake and the key object, so every row it creates uses the
			// flags computed once from the whole intake.
			IntakePositionFormFactory positionFormFactory = new IntakePositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	private class IntakePositionFormFactory implements TableRowFormFactory<IntakePosition> {
		private final IntakePosition $;
		private final Intake intake;

		/**
		 * These three flags are taken from the whole intake, not from a single row, so every row
		 * adds the same optional columns.
		 */
		private final boolean hasCharges;
		private final boolean hasSerialNumbers;
		private final boolean hasVariations;
		
		public IntakePositionFormFactory(Intake intake, IntakePosition keyObject) {
			this.$ = keyObject;
			this.intake = intake;
			this.hasCharges = intake.hasCharges();
			this.hasSerialNumbers = intake.hasSerialNumbers(true);
			this.hasVariations = intake.hasVariations();
		}
		
		@Override
		public Form<IntakePosition> create(IntakePosition position, int row, boolean editable) {
			Form<IntakePosition> form = new LisheaneForm<IntakePosition>(editable, 24, 20);
			// Only the first row shows captions, which act as the table header.
			boolean showCaptions = row == 0;
			form.setIgnoreCaption(!showCaptions);

			boolean isSerialNumber = position.stockItem != null ? position.stockItem.isSerialNumber() : false;
			boolean isCharge = position.stockItem != null ? position.stockItem.isCharge() : false;
			
			// && binds tighter than ||, so a row gets the serial element if its own item is
			// serial, or if it is the caption row and the intake has serial numbers at all;
			// otherwise an empty string holds the cell.
			Object serialNumbers = isSerialNumber || showCaptions && hasSerialNumbers ? new TextFormElement(IntakePosition.$.stockItem.serializedArticle) : "";
			// A serial item carries its charge under serializedArticle, other items directly on
			// the stock item, so the key path differs between the two cases.
			Object charge = isCharge || (showCaptions && hasCharges) ? 
					(isSerialNumber ? IntakePosition.$.stockItem.serializedArticle.charge : IntakePosition.$.stockItem.charge) : "";
					
			// Row 0 short-circuits, so get(row-1) is never called with -1. Positions are compared
			// by the id of their purchase position: with purchase positions A, A, B in rows 0 to
			// 2, firstRow is true, false, true.
			boolean firstRow = row == 0 || !EqualsHelper.equalsById(position.purchasePosition, document.positions.get(row-1).purchasePosition);
			ArticleRow articleRow;
			if (firstRow) {
				Object number = ReadOnlyPositionFormFactory.createArticleLink(position, intake.positions,
						position.purchasePosition.article, $.purchasePosition.article.number, row, true);
				Object text = new TextFormElement(IntakePosition.$.purchasePosition.article.name, 1);
				articleRow = new ArticleRow($.purchasePosition.getPositionText(), number, text, form.columns);
			} else {
				// Continuation rows of the same purchase position leave the position text, number
				// and name empty.
				articleRow = new ArticleRow("", "", "", form.columns);
			}
			
			if (hasVariations) {
				articleRow.addVariation(document);
			}
			if (hasSerialNumbers) {
				articleRow.add(serialNumbers, 3);
			}
			if (hasCharges) {
				articleRow.add(charge, 3);
			}

			if (firstRow) {
				// The purchase quantity and unit are added only on the first row of each purchase
				// position group.
				articleRow.add(IntakePosition.$.getPurchaseQtyUnit());
			}
			articleRow.add($.getQtyUnit(), 2);

			form.line(articleRow.toArray());
			
			return form;
		}
	}

}
