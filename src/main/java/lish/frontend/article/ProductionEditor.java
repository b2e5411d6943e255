/*
 * Edits and books one production or intake of a single article into stock. The constructor fixes
 * the transaction type and reads two flags from the article's base: whether charges apply and
 * whether serial numbers apply. createObject and createForm both branch on these flags, so the
 * model's stock item and the visible fields match. save turns the edited model into one
 * StockTrxTransaction and runs it through the backend.
 */
package lish.frontend.article;

import java.math.BigDecimal;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.stock.Charge;
import lish.model.stock.SerializedArticle;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;

public class ProductionEditor extends Editor.SimpleEditor<ProductionEditor.ProductionEditModel> {

	private final Article article;
	private final StockTrxType stockTrxType;
	private final boolean hasCharges;
	private final boolean hasSerialnumber;
	
	public ProductionEditor(Article article, StockTrxType stockTrxType) {
		this.article = article;
		// Only production and intake are accepted; any other type, including null, fails here
		// before the editor is built.
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
		hasCharges = article.articleBase.hasCharges();
		// Serial numbers count only when the base handling is inStock; any other handling value
		// leaves the flag false.
		hasSerialnumber = article.articleBase.serialNumberHandling == ArticleBase.SerialNumberHandling.inStock;
	}

	@Override
	protected String getResourceName() {
		// Yields keys such as StockTrxType.intake, so the captions follow the chosen type.
		return "StockTrxType." + stockTrxType;
	}

	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.article = this.article;
		// A stock item exists only when charges or serial numbers apply; otherwise it stays null
		// and save hands null on to the transaction.
		if (hasCharges ||hasSerialnumber) {
			production.stockItem = new StockItem();
			if (hasCharges) {
				production.stockItem.charge = new Charge();
				// The charge and the serialized article refer to the unpacked article, not to the
				// article being booked.
				production.stockItem.charge.article = production.article.getUnpackedArticle();
			}
			if (hasSerialnumber) {
				production.stockItem.serializedArticle = new SerializedArticle();
				production.stockItem.serializedArticle.article = production.article.getUnpackedArticle();
			}
		}
		if (hasSerialnumber) {
			// With serial numbers, the form shows the serial number field instead of qty, so the
			// quantity is preset to one here.
			production.qty = BigDecimal.ONE;
		}
		// Preselects whatever stock getOnlyAvailableStock returns; the user can still pick another
		// active stock.
		production.stock = Stock.StockRef.getOnlyAvailableStock();
        return production;
	}

	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);

		Object number = Form.readonly(ProductionEditModel.$.article.number);
		Object name = Form.readonly(ProductionEditModel.$.article.name);
		form.group("production");

		ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(ProductionEditModel.$.stock, Stock.StockRef.getActives());
		// Without charges, an empty string keeps the column, so the line still has six positions.
		Object chargeFormElement = hasCharges ? new StringFormElement(ProductionEditModel.$.stockItem.charge.number, 1) : "";
		Object qtyOrSerialNumberFormElement = hasSerialnumber ? ProductionEditModel.$.stockItem.serializedArticle.serialNumber : ProductionEditModel.$.qty;
		// name appears twice so the read-only name spans two of the six columns.
		form.line(number, name, name, chargeFormElement, qtyOrSerialNumberFormElement, stockFormElement);
		return form;
	}

	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		transaction.toArticle = ViewUtils.view(model.article, new Article.ArticleRef());
		transaction.toQty = model.qty;
		transaction.toStock = model.stock;
		transaction.stockItem = model.stockItem;
		Backend.execute(transaction);
		return model;
	}

	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);

		public Article article;
		@NotEmpty
		public BigDecimal qty;
		@NotEmpty
		public Stock.StockRef stock;

		public StockItem stockItem;
		
	}
}
