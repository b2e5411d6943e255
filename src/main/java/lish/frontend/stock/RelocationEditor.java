/*
 * Edits a stock relocation. A header line holds the date, the read-only source stock, the target
 * stock and a note, followed by a table of positions with article, stock quantity selection,
 * target stock and quantity. The target stocks offered in each row depend on the header's target
 * stock: changing it recomputes the list and rebuilds the row forms. Saving goes through a backend
 * transaction.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.SaveRelocationTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.StockFormElement;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.util.CloneHelper;

public class RelocationEditor extends Editor.SimpleEditor<Relocation> {

	/**
	 * The header and the row forms share this width on the same 12-column grid, so their columns
	 * line up.
	 */
	private static final int COLUMN_WIDTH = 48;

	/**
	 * Null means a new relocation is created.
	 */
	private final Relocation relocation;
	private FormElement<?> stockFormElement;

	protected class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {

		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form = new Form<RelocationPosition>(editable, 12, COLUMN_WIDTH);
			
			FormElementList elements = new FormElementList();
			elements.add(Form.readonly(RelocationPosition.$.pos), 1);
			elements.add(Form.readonly(RelocationPosition.$.article.number), 1);
			elements.add(Form.readonly(RelocationPosition.$.article.name), 3);
			elements.add(new PositionFormFactory.StockQtySelectionFormElement(RelocationPosition.$.stockQtySelection), 4);
			// stocks is read when a row form is built, so rows see a new list only after they are
			// rebuilt.
			elements.add(new ComboBoxFormElement<>(RelocationPosition.$.toStock, stocks), 2); 
			elements.add(RelocationPosition.$.qty, 1);
			form.line(elements.toArray());
			return form;
		}
	}
	
	private List<Stock.StockRef> stocks = List.of();
	private TableFormElement<RelocationPosition> positionsFormElement;
	
	public RelocationEditor(Relocation relocation) {
		this.relocation = relocation;
	}

	@Override
	protected Relocation createObject() {
		// A stored relocation is edited as a clone, so the passed object stays untouched until
		// saving.
		if (relocation != null && relocation.id != null) {
			return CloneHelper.clone(relocation);
		} else if (this.relocation == null) { // new relocation
			// A new relocation is initialised with one empty position, numbered 1 and linked back
			// to it.
			Relocation relocation = CloneHelper.newInstance(Relocation.class);
			relocation.init();
			RelocationPosition relocationPosition = new RelocationPosition();
			relocationPosition.relocation = relocation;
			relocationPosition.pos = 1;
			relocation.positions.add(relocationPosition);
			return relocation;
		} else {
			// A relocation passed in without an id is edited directly, without cloning.
			return relocation;
		}
	}

	protected Form<Relocation> createForm() {
		Form<Relocation> form = new Form<>(true, 12, COLUMN_WIDTH);
		
		// When the target stock changes, the stock list is recomputed, the cached row forms are
		// cleared and the positions are re-set with a change event, so each row is recreated with
		// the new choices. positionsFormElement is assigned further down, so this callback relies
		// on firing only after createForm has finished.
		stockFormElement = new StockFormElement(Relocation.$.toStock, () -> {
			stocks = stocks(this.getObject().toStock);
			positionsFormElement.clearFormCache();
			positionsFormElement.setValueAndFireChange(positionsFormElement.getValue());
		});

		FormElementList line = new FormElementList();
		line
				.add(Relocation.$.date, 2)
				.add("", 1)
				.add(Form.readonly(Relocation.$.fromStock), 2)
				.add(stockFormElement, 2)
				.add("", 2)
				.add(Relocation.$.note, 3);
		form.line(line.toArray());
		
		form.group("positions");
		positionsFormElement = new TableFormElement<RelocationPosition>(Relocation.$.positions, new RelocationPositionFormFactory(), true);
		form.line(positionsFormElement);
		
		return form;
	}

	public static List<Stock.StockRef> stocks(Stock.StockRef toStock) {
		if (toStock != null) {
			// The list holds the active stocks returned for toStock, then toStock itself read
			// fresh from the backend; with no target stock the rows get no choices.
			List<Stock.StockRef> stocks = new ArrayList<>(Stock.StockRef.getActivesInStock(toStock));
			stocks.add(Backend.read(Stock.StockRef.class, toStock.id));
			return stocks;
		} else {
			return List.of();
		}
	}

	@Override
	protected Relocation save(Relocation relocation) {
		return Backend.execute(new SaveRelocationTransaction(relocation));
	}
	
}
