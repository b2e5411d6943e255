/*
 * Shows an article's stock quantity with its unit as read-only text and lets the user open a
 * dialog that edits the quantity per stock. The lookup action calls edit, which runs
 * ArticleStockQtyEditor on the current value; the editor's result comes back through setValue,
 * which re-renders the text, and fireChange then notifies the form. The editor works on
 * CloneHelper's clone of the value, with stockQtys replaced by a new ArrayList, and its save only
 * recomputes the total from the rows.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;

/**
 * Zeigt den Bestand eines Artikels mit Einheit. Über die Lookup Aktion werden die Mengen pro
 * Lager(platz) im ArticleStockQtyEditor bearbeitet.
 */
public class ArticleStockQtyFormElement extends AbstractFormElement<Article.ArticleStockQty> {

	private final Frontend.Input<String> input;
	private final Frontend.IComponent component;
	/**
	 * Current value; it stays null until setValue is called, and edit does nothing while it is
	 * null.
	 */
	private Article.ArticleStockQty articleStockQty;

	public ArticleStockQtyFormElement(Article.ArticleStockQty key) {
		super(key);
		input = Frontend.getInstance().createReadOnlyTextField();
		// The lookup wraps the read-only field and runs edit, so the quantity cannot be typed
		// directly.
		component = Frontend.getInstance().createLookup(input, this::edit);
	}

	private void edit() {
		if (articleStockQty == null) {
			return;
		}
		// setValue refreshes the shown text before fireChange tells the form about the new value.
		new ArticleStockQtyEditor(articleStockQty).run(result -> {
			setValue(result);
			fireChange();
		});
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public Article.ArticleStockQty getValue() {
		return articleStockQty;
	}

	@Override
	public void setValue(Article.ArticleStockQty articleStockQty) {
		this.articleStockQty = articleStockQty;
		// render gives null for a missing value or a missing stockQty, which empties the field.
		input.setValue(render(articleStockQty));
	}

	/**
	 * E.g. "12 Stk"; without a quantity only the unit is missing too.
	 */
	static String render(Article.ArticleStockQty articleStockQty) {
		if (articleStockQty == null || articleStockQty.stockQty == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		// The number is formatted through the rendering of the StockQty.qty property.
		s.append(Rendering.render(articleStockQty.stockQty, Keys.getProperty(StockQty.$.qty)));
		// Without a unit only the number is returned, e.g. "12".
		if (articleStockQty.unit != null) {
			s.append(" ").append(articleStockQty.unit);
		}
		return s.toString();
	}

	/**
	 * Bearbeitet die Mengen pro Lager(platz). Das Speichern rechnet nur die Summe neu, gebucht wird
	 * erst beim Speichern des Artikels (oder in einer überschriebenen save Methode).
	 */
	public static class ArticleStockQtyEditor extends Editor.SimpleEditor<Article.ArticleStockQty> {
		/**
		 * Value handed in by the form; createObject clones it, so the dialog edits the clone.
		 */
		private final Article.ArticleStockQty articleStockQty;
		/**
		 * Set in createForm and used by AddStockQtyAction to refresh the table after adding a row.
		 */
		private TableFormElement<StockQty> stockQtysFormElement;

		public ArticleStockQtyEditor(Article.ArticleStockQty articleStockQty) {
			this.articleStockQty = articleStockQty;
		}

		@Override
		protected Article.ArticleStockQty createObject() {
			Article.ArticleStockQty object = CloneHelper.clone(articleStockQty);
			if (object.stockQtys == null) {
				object.stockQtys = new ArrayList<>();
			} else {
				// A new list, so rows added below never go into the list object that was passed
				// in.
				object.stockQtys = new ArrayList<>(object.stockQtys);
			}
			object.stockQtys.forEach(sq -> {
				// Rows without a stockItem are skipped; the others have load called before the
				// rows are built.
				if (sq.stockItem != null) {
					sq.stockItem.load();
				}
			});
			// Bei wenigen Lagern wird für jedes Lager eine Zeile angeboten
			if (object.showAllStocks()) {
				for (Stock.StockRef stock : object.getStocks()) {
					// Adds rows only for stocks that have none yet, matched by id; e.g. stocks A,
					// B and C with an existing row for B give rows B, A, C.
					if (object.stockQtys.stream().noneMatch(sq -> sq.stock != null && Objects.equals(sq.stock.id, stock.id))) {
						StockQty stockQty = new StockQty();
						stockQty.stock = stock;
						object.stockQtys.add(stockQty);
					}
				}
			} else if (object.stockQtys.isEmpty()) {
				// Otherwise an empty table gets one new row to fill in.
				object.stockQtys.add(new StockQty());
			}
			return object;
		}

		@Override
		protected Form<Article.ArticleStockQty> createForm() {
			Form<Article.ArticleStockQty> form = new Form<>(true, 1, 400);
			// Editable table with one form per StockQty, each built by StockQtyRowFormFactory.
			stockQtysFormElement = new TableFormElement<>(Article.ArticleStockQty.$.stockQtys, new StockQtyRowFormFactory(), true);
			form.line(stockQtysFormElement);
			return form;
		}

		@Override
		protected Article.ArticleStockQty save(Article.ArticleStockQty object) {
			// The new total is the sum of every row's qty and replaces stockQty, which render then
			// shows.
			object.stockQty = LisheaneRepository.sum(object.stockQtys.stream(), sq -> sq.qty);
			return object;
		}

		private class StockQtyRowFormFactory implements TableFormElement.TableRowFormFactory<StockQty> {

			@Override
			public Form<StockQty> create(StockQty stockQty, int row, boolean editable) {
				// A row whose stock is not among the article's stocks gets that stock added, so
				// its current value is among the choices.
				List<Stock.StockRef> stocks = new ArrayList<>(getObject().getStocks());
				if (stockQty.stock != null && stocks.stream().noneMatch(s -> Objects.equals(s.id, stockQty.stock.id))) {
					stocks.add(stockQty.stock);
				}
				Form<StockQty> form = new Form<>(editable, 3, 130);
				// Captions appear only on the first row.
				form.setIgnoreCaption(row > 0);
				form.line(new ComboBoxFormElement<>(StockQty.$.stock, stocks), new TextFormElement(StockQty.$.stockItem), StockQty.$.qty);
				return form;
			}

			@Override
			public Frontend.IComponent createFooter() {
				// The footer holds the add action and uses the same 3 columns of width 130 as the
				// rows.
				return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddStockQtyAction()), 3, 130);
			}
		}

		private class AddStockQtyAction extends Action {
			@Override
			public void run() {
				StockQty stockQty = new StockQty();
				// New rows start with quantity zero and no stock.
				stockQty.qty = BigDecimal.ZERO;
				getObject().stockQtys.add(stockQty);
				// The cache is cleared before the same, now longer list is set again and the
				// change is fired.
				stockQtysFormElement.clearFormCache();
				stockQtysFormElement.setValueAndFireChange(getObject().stockQtys);
			}
		}
	}
}
