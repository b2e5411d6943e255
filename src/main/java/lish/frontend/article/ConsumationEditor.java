/*
 * Books a consumation or delivery from one article's stock. The edit model starts with the
 * article, a stock quantity selection and quantity 1; the form lets the user choose the stock
 * entry, the quantity and an optional project sale. Validation rejects negative quantities and
 * quantities above the selected entry's quantity. save turns the model into a StockTrxTransaction
 * and executes it in the backend, and the returned StockTrx is the editor's result. Project sales
 * are picked in a searchable text field that shows a sale as its number followed by text, and
 * reads back only that number.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.sale.Sale;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class ConsumationEditor extends Editor<ConsumationEditor.ConsumationEditModel, StockTrx> {

	private final BusinessPosition.PositionArticle article;
	private final StockTrxType stockTrxType;

	/**
	 * Text field bound to a Sale; it passes itself as the search source, so the field can propose
	 * project sales.
	 */
	private static class ProjectFormElement extends AbstractFormElement<Sale> implements Frontend.Search<String> {
		private final Frontend.Input<String> input = Frontend.getInstance().createTextField(1000, null, this, listener());

		public ProjectFormElement(Sale sale) {
			super(sale);
		}

		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}


		@Override
		public List<String> search(String query) {
			// Lists every project sale, whatever the query, as its number, a dash and the person's
			// name.
			List<Sale> sales = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.project));
			return sales.stream().map(sale -> sale.number + " - " + sale.getPerson().getName()).toList();
		}

		@Override
		public void setValue(Sale sale) {
			if (sale != null) {
				// Shows the subject rather than the name; getValue uses only the leading number,
				// so both forms read back the same sale.
				input.setValue(sale.number + " - " + sale.getDocumentTexts().subject);
			} else {
				input.setValue(null);
			}
		}

		@Override
		public Sale getValue() {
			String s = input.getValue();
			if (!StringUtils.isEmpty(s)) {
				// The number is the text before the first space, and that space must be at index 2
				// or later. For example, "1234 - Subject" gives 1234, and the first sale with that
				// number is returned. Empty text or no such space yields null.
				int index = s.indexOf(' ');
				if (index > 1) {
					s = s.substring(0, index);
					return Backend.findFirst(Sale.class, By.field(Sale.$.number, s));
				}
			}
			return null;
		}

	}

	public ConsumationEditor(BusinessPosition.PositionArticle article, StockTrxType stockTrxType) {
		this.article = article;
		// Only consumation and delivery are accepted; any other type throws before the editor can
		// be used.
		if (!(stockTrxType == StockTrxType.consumation || stockTrxType == StockTrxType.delivery)) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	protected List<Action> createAdditionalActions() {
		return List.of();
	}

	@Override
	protected ConsumationEditModel createObject() {
		ConsumationEditModel consumation = new ConsumationEditModel();
		consumation.article = article;
		// The initial selection is built for the article, with the other two arguments null.
		consumation.stockQtySelection = StockQtySelection.of(article, null, null);
		consumation.qty = BigDecimal.ONE;
		return consumation;
	}

	@Override
	protected Form<ConsumationEditModel> createForm() {
		// Seven columns: number 1, name 3, stock selection 2 and quantity 1 fill the first row
		// exactly.
		Form<ConsumationEditModel> form = new Form<>(true, 7, 50);

		FormElementList line = new FormElementList();
		line.add(Form.readonly(ConsumationEditModel.$.article.number));
		line.add(Form.readonly(ConsumationEditModel.$.article.name), 3);
		line.add(new PositionFormFactory.StockQtySelectionFormElement(ConsumationEditModel.$.stockQtySelection), 2);
		line.add(ConsumationEditModel.$.qty);
		form.line(line.toArray());

		form.group("project");
		ProjectFormElement projectFormElement = new ProjectFormElement(ConsumationEditModel.$.project);
		// Four empty cells push the project field, given three times, into the last three of the
		// seven columns.
		form.line("", "", "", "", projectFormElement, projectFormElement, projectFormElement);

		return form;
	}

	@Override
	public int getHeight() {
		return 250;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	public static class ConsumationEditModel implements Validation {
		public static final ConsumationEditModel $ = Keys.of(ConsumationEditModel.class);

		public Article.ArticleRef article;

		@NotEmpty
		public StockQtySelection stockQtySelection;

		@NotEmpty
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		public Sale project;

		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			// A null quantity is left to NotEmpty. Example: with 5 in the selected entry, 6 is
			// invalid while 5 and 0 pass; -1 is invalid whatever is selected.
			if (qty != null) {
				if (qty.signum() < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				} else if (stockQtySelection != null && stockQtySelection.selectedValue != null && stockQtySelection.selectedValue.qty != null && stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				}
			}
			return validationMessages;
		}
	}

	@Override
	protected StockTrx save(ConsumationEditModel consumation) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		transaction.fromArticle = consumation.article;
		// The selected stock entry supplies both the stock item and the stock to take from; the
		// article and quantity fill the from side of the transaction.
		transaction.stockItem = consumation.stockQtySelection.selectedValue.stockItem;
		transaction.fromQty = consumation.qty;
		transaction.fromStock = consumation.stockQtySelection.selectedValue.stock;
		transaction.project = consumation.project;
		return Backend.execute(transaction);
	}
}
