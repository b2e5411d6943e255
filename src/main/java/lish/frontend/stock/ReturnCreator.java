/*
 * Lets a user record a return against a closed sale, optionally starting from one of its
 * deliveries. getSelectedDocument swaps a selected delivery for its sale and keeps the delivery.
 * initializeObject then fills each position's return price and, from that delivery, its return
 * quantity. The position rows built here make return quantity and return price the editable
 * fields. On save, ReturnTransaction turns positions with a return quantity into new
 * negative-quantity positions, books stockable articles through stock transactions and saves the
 * sale with them appended.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.sale.SaleEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ReturnCreator extends SaleEditor {
	
	private Delivery originalDelivery;
	private Sale originalSale;

	/**
	 * The editor is offered for any document type, but only in closed status.
	 */
	@Override
	public boolean accept(Class<? extends Document<?, ?>> type, DocumentStatus status) {
		if (status == DocumentStatus.closed) return true;
		return false;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ReturnCreator.title"), getObject().number);
	}

	/**
	 * A selected delivery is kept in originalDelivery and its sale is returned, so the editor
	 * works on a Sale; other selections pass through unchanged.
	 */
	@Override
	public Document<?, ?> getSelectedDocument() {
		Document<?, ?> selectedDocument = super.getSelectedDocument();
		if (selectedDocument instanceof Delivery d) {
			originalDelivery = d;
			return d.sale;
		}
		return selectedDocument;
	}
	
	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		// Each position's priceReturn reflects the reduced price. With reductionAmount, price 50
		// and reduction 5 give 45. With newPrice, the reduction field itself holds the price.
		// Without a reduction type, the plain price is used.
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.reductionType != null) {
				BigDecimal priceReturn;
				switch (salePosition.reductionType)  {
				case reductionPercent:
					priceReturn = Calculation.applyReduction(salePosition.price, salePosition.reduction);
					break;
				case reductionAmount:
					priceReturn = salePosition.price.subtract(salePosition.reduction);
					break;
				case newPrice:
					priceReturn = salePosition.reduction;
					break;
				default:
					throw new IncompatibleClassChangeError();
				}
				salePosition.priceReturn = priceReturn;
			} else {
				salePosition.priceReturn = salePosition.price;
			}
		}

		// Only when started from a delivery, each delivery position's quantity is accumulated into
		// the sale position with the same id; get() throws if no sale position matches.
		if (originalDelivery != null) {
			for (DeliveryPosition dp : originalDelivery.positions) {
				SalePosition sp = sale.positions.stream().filter(p -> EqualsHelper.equalsById(p, dp.salePosition)).findFirst().get();
				sp.qtyReturn = Calculation.add(dp.qty, sp.qtyReturn);
			}
		}
		// The account follows the payment type, and hasStockables decides whether a target stock
		// is required and shown.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		sale.hasStockables = sale.calcHasStockables();
	}
	
	/**
	 * Checks the date and, when any position is stockable, that a target stock is set for the
	 * returned goods.
	 */
	@Override
	protected void validateDocument(Sale document, List<ValidationMessage> resultList) {
		validateDate(document, resultList);
		if (document.hasStockables) {
			Validation.validateNotEmpty(document, resultList, Sale.$.toStock);
		}
	}

	@Override
	protected Sale save(Sale document) {
		return Backend.execute(new ReturnTransaction(document));
	}
	
	private static class ReturnTransaction implements Transaction<Sale> {
		private static final long serialVersionUID = 1L;
		
		private final Sale sale;
		private final List<SalePosition> returnPositions = new ArrayList<>();
		private final Stock.StockRef toStock;
		
		/**
		 * Works on a clone, so the editor's object stays unchanged. Each position with a return
		 * quantity yields an articleReturned position at the return price with negated quantity,
		 * so qtyReturn 3 becomes qty -3. The clone's return fields are then cleared so they are
		 * not saved.
		 */
		public ReturnTransaction(Sale sale) {
			this.sale = CloneHelper.clone(sale);
			
			for (SalePosition salePosition : this.sale.positions) {
				if (salePosition.hasQtyReturn()) {
					SalePosition returnPosition = new SalePosition();
					returnPosition.type = BusinessPosition.PositionType.articleReturned;
					returnPosition.article = salePosition.article;
					returnPosition.text = "Retour";
					returnPosition.pos = salePosition.pos;
					returnPosition.price = salePosition.priceReturn;
					returnPosition.vatIncluded = salePosition.vatIncluded;
					returnPosition.vatPercent = salePosition.vatPercent;
					returnPosition.qty = salePosition.qtyReturn.negate();
					returnPosition.account = salePosition.account;
					returnPositions.add(returnPosition);
					
					salePosition.qtyReturn = null;
					salePosition.priceReturn = null;
				}
			}
			
			toStock = sale.toStock;
		}

		/**
		 * Each return position is inserted first and keeps its generated id, so the stock
		 * transaction can reference it. Stockable articles are then booked from toStock with the
		 * negative quantity. Finally the positions are appended and the whole sale is saved.
		 */
		@Override
		public Sale execute() {
			for (SalePosition salePosition : returnPositions) {
				salePosition.sale = sale;
				salePosition.id = (Long) repository().insert(salePosition);
				if (salePosition.article != null && salePosition.article.articleBase.stockable()) {
					var stockTrxTransaction = new StockTrxTransaction();
					stockTrxTransaction.type = StockTrxType.sale;
					stockTrxTransaction.fromStock = toStock;
					stockTrxTransaction.fromQty = salePosition.qty;
					stockTrxTransaction.fromArticle = salePosition.article;
					stockTrxTransaction.salePosition = salePosition;
					stockTrxTransaction.execute();
				}
			}

			sale.positions.addAll(returnPositions);
			return new SaveDocumentTransaction<>(sale).execute();
		}
	}

	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	protected Form<Sale> createForm() {
		// Payment type and account are offered only when the return was not started from a
		// delivery; the stock selector appears only when the sale has stockables.
		return new ReturnForm(originalDelivery == null, getObject().hasStockables);
	}
	
	/**
	 * Row layout for the return table: article, text, quantity and display price are read-only,
	 * while return quantity and return price are editable.
	 */
	private static class ReturnPositionFormFactory extends PositionFormFactory<Sale, SalePosition> {
		public ReturnPositionFormFactory() {
			super(null, SalePosition.$, false);
		}
	
		/**
		 * No per-row stock selector is supplied; the target stock is chosen once for the whole
		 * return.
		 */
		@Override
		protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
			return null;
		}
		
		@Override
		protected Object createArticleFormElement(SalePosition rowPosition) {
			return new TextFormElement($.article.number);
		}
		
		@Override
		protected TextFormElement createTextFormElement() {
			return new TextFormElement($.text, 1);
		}
		
		@Override
		protected Object createQtyFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			return new BigDecimalFormElement($.qty, false);
		}

		@Override
		protected Object createQtyReturnFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			BigDecimalFormElement qtyPriceFormElement = new BigDecimalFormElement($.qtyReturn, true);
			LisheaneFrontend.setCssClass(qtyPriceFormElement.getComponent(), null);
			return qtyPriceFormElement;
		}

		@Override
		protected Object createDisplayPriceFormElement(int row, SalePosition position) {
			return new BigDecimalFormElement($.getDisplayPrice(), false);
		}
		
		/**
		 * Captions are suppressed on these extra lines. When a reduction exists, one line shows
		 * the reduction text, either the percent (for reductionPercent) or the amount, and its
		 * value, with empty cells aligning it under the columns above. A second line offers the
		 * editable return price beside the read-only return value.
		 */
		@Override
		protected void addAdditionalLines(Form<SalePosition> form, SalePosition rowPosition) {
			form.setIgnoreCaption(true);
			if (rowPosition.reductionType != null) {
				BigDecimal reductionKey = rowPosition.reductionType == BusinessPosition.ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
				BigDecimalFormElement reductionPercentFormElement = new BigDecimalFormElement(reductionKey, false);
				TextFormElement reductionTextFormElement = new TextFormElement($.reductionText, 1);
				form.line("", "", "", "", "", "", "", "", reductionTextFormElement, reductionTextFormElement, reductionPercentFormElement, new MoneyFormElement($.getReductionValue(), false));
			}
			FormElementList line = new FormElementList();
			line.add("", 20);
			BigDecimalFormElement returnFormElement = new BigDecimalFormElement($.priceReturn, true);
			LisheaneFrontend.setCssClass(returnFormElement.getComponent(), null);
			line.add(returnFormElement, 2);
			line.add(new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getReturnValue()), 2);
			form.line(line.toArray());
		}
		

	}

	/**
	 * Document form for returns, with the subject and position-option groups left empty.
	 */
	private static class ReturnForm extends BusinessDocumentForm<Sale, SalePosition> {
		private final boolean withAccount;
		private final boolean hasStockables;
		
		public ReturnForm(boolean withAccount, boolean hasStockables) {
			super(Sale.$, true);
			this.withAccount = withAccount;
			this.hasStockables = hasStockables;
		}
		
		@Override
		protected void buildGroupSubject() {
		}

		@Override
		public void buildGroupBaseEditable() {
			// When nothing is stockable, an empty cell takes the selector's place so the following
			// fields keep their columns.
			Object selectToStockFormElement = hasStockables ? new ComboBoxFormElement<Stock.StockRef>(Sale.$.toStock, Stock.StockRef.getActives()) : "";
			if (withAccount) {
				line(Sale.$.customer, Sale.$.customer, selectToStockFormElement, "", Sale.$.paymentType, Sale.$.account);
			} else {
				line(Sale.$.customer, Sale.$.customer, selectToStockFormElement, "", "", "");
			}
			line(new AddressReadOnlyFormElement(Sale.$.address), "", Sale.$.note);
		}

		@Override
		protected void buildGroupPositionOptions() {
		}
		
		@Override
		protected void buildGroupPositions() {
			group("positions");
			line(new TableFormElement<>(Sale.$.positions, new ReturnPositionFormFactory(), true));
		}
		
	}
	
}
