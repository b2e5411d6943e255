/*
 * Repacks a quantity of a package article from one stock row into its part article. createObject
 * fills the edit model from the viewed stock row and reads the article to find its part and the
 * part quantity per package. The form derives toQty from fromQty and lets the user choose the
 * target stock. save books a single repacking StockTrxTransaction from these values.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ExtractPackageEditor extends Editor.SimpleEditor<ExtractPackageEditor.ExtractPackageEditModel> {

	private final StockQtyView stockQtyView;
	
	public ExtractPackageEditor(StockQtyView stockQtyView) {
		this.stockQtyView = stockQtyView;
	}
	
	@Override
	protected ExtractPackageEditModel createObject() {
		ExtractPackageEditModel editModel = new ExtractPackageEditModel();
		// Article, stock item and stock come from the viewed StockQty, while the available
		// quantity is taken from the view itself.
		StockQty stockQty = ViewUtils.viewed(stockQtyView);
		editModel.fromArticle = stockQty.article;
		editModel.stockItem = stockQty.stockItem;
		editModel.fromStock = stockQty.stock;
		// Repacked goods stay in the same stock unless another one is chosen.
		editModel.toStock = editModel.fromStock;

		Article article = Backend.read(Article.class, stockQty.article.id);
		
		// Only the first part of the article is used; an article without parts throws
		// IndexOutOfBoundsException.
		editModel.toArticle = article.parts.get(0).part;
		editModel.partQty = article.parts.get(0).qty;
		editModel.stockQty = stockQtyView.qty;
		
		return editModel;
	}

	@Override
	protected Form<ExtractPackageEditModel> createForm() {
		Form<ExtractPackageEditModel> form = new Form<>(3);
		form.line(Form.readonly(ExtractPackageEditModel.$.fromArticle.number), Form.readonly(ExtractPackageEditModel.$.fromArticle.name));
		// The charge line is shown only for stock rows that have a charge.
		if (stockQtyView.chargeId != null)
			form.line(Form.readonly(ExtractPackageEditModel.$.stockItem.charge));
		form.line(Form.readonly(ExtractPackageEditModel.$.toArticle.number), Form.readonly(ExtractPackageEditModel.$.toArticle.name));
		form.line(ExtractPackageEditModel.$.fromQty, Form.readonly(ExtractPackageEditModel.$.partQty), Form.readonly(ExtractPackageEditModel.$.toQty));
		// Targets are limited to active stocks of type stock or place.
		List<Stock.StockRef> stockPlaces = Stock.StockRef.getActives(StockType.stock, StockType.place);
		form.line(Form.readonly(ExtractPackageEditModel.$.fromStock.name), "", new ComboBoxFormElement<>(ExtractPackageEditModel.$.toStock, stockPlaces));
		// Example: 3 packages with partQty 12 give toQty 36.
		form.addDependency(ExtractPackageEditModel.$.fromQty, (fromQty, editModel) -> Calculation.multiply(fromQty, editModel.partQty), ExtractPackageEditModel.$.toQty);
		return form;
	}

	@Override
	protected ExtractPackageEditModel save(ExtractPackageEditModel editModel) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.repacking;
		trx.fromArticle = editModel.fromArticle;
		trx.fromQty = editModel.fromQty;
		trx.fromStock = editModel.fromStock;
		trx.stockItem = editModel.stockItem;
		trx.toArticle = editModel.toArticle;
		trx.toQty = editModel.toQty;
		trx.toStock = editModel.toStock;
		Backend.execute(trx);
		return null;
	}

	public static class ExtractPackageEditModel implements Validation {
		public static final ExtractPackageEditModel $ = Keys.of(ExtractPackageEditModel.class);

		public ArticleRef fromArticle;
		@NotEmpty
		public BigDecimal fromQty;
		/**
		 * Upper bound for fromQty in validate.
		 */
		public BigDecimal stockQty;
		public StockRef fromStock;
		public StockItem stockItem;

		public ArticleRef toArticle;
		public BigDecimal toQty;
		@NotEmpty
		public StockRef toStock;
		
		/**
		 * Number of part articles contained in one package article, copied from the article's
		 * first part.
		 */
		public BigDecimal partQty;

		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			// A null fromQty is left to @NotEmpty. Negative values or values above stockQty are
			// invalid, and a missing stockQty counts as zero; with stockQty 5, both 0 and 5 pass
			// while 6 fails.
			if (fromQty != null && (fromQty.signum() < 0 || fromQty.compareTo(stockQty != null ? stockQty : BigDecimal.ZERO) > 0)) {
				validationMessages.add(Validation.createInvalidValidationMessage($.fromQty));
			}
			return validationMessages;
		}
	}

}
