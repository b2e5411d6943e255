/*
 * Opens a read-only editor with stock figures for one article: total stock quantity, quantity
 * reserved by open sales, quantity ordered by open purchases, and the quantity per stock. A
 * backend transaction built from the article id computes the figures. createObject runs it,
 * createForm lays out the values, and save returns the object unchanged.
 */
package lish.frontend.document;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class StockAvailableDetailsAction extends Editor.SimpleEditor<StockAvailableDetailsAction.StockAvailableDetails> {

	private final BusinessPosition.PositionArticle article;

	public static class StockAvailableDetailsTransaction implements Transaction<StockAvailableDetails> {
		private static final long serialVersionUID = 1L;

		/**
		 * Only the article id is kept, so the transaction carries an Integer rather than the
		 * article object.
		 */
		private final Integer articleId;

		public StockAvailableDetailsTransaction(BusinessPosition.PositionArticle article) {
			this.articleId = article.id;
		}

		@Override
		public StockAvailableDetails execute() {
			StockAvailableDetails stockAvailableDetails = new StockAvailableDetails();
			// Total quantity is the sum of all StockQty rows for the article.
			stockAvailableDetails.qty = LisheaneRepository.sum(StockQty.$.qty, By.field(StockQty.$.article.id, articleId));

			Repository repository = repository();
			// SQL repositories compute both sums with single aggregate queries. Table and column
			// names come from the $ helpers, the article id is bound as a parameter, and the open
			// status is written into the SQL.
			if (repository instanceof SqlRepository) {
				SqlRepository sqlRepository = (SqlRepository) repository;
				String reservedPositions = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s"
						+ " WHERE sp." + $(SalePosition.$.sale) + " = s.id AND sp." + $(SalePosition.$.article) + " = ? AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);
				stockAvailableDetails.reservedQty = sqlRepository.execute(BigDecimal.class, reservedPositions, new Serializable[] { articleId });
				String orderedPositions = "SELECT SUM(pp." + $(PurchasePosition.$.qty) + ") FROM " + $(PurchasePosition.class) + " pp, "  + $(Purchase.class) + " p"
						+ " WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND pp." + $(PurchasePosition.$.article) + " = ? AND p." + $(Purchase.$.status) + " = " + $(Purchase.PurchaseStatus.open);
				stockAvailableDetails.orderedQty = sqlRepository.execute(BigDecimal.class, orderedPositions, new Serializable[] { articleId });
			} else {
				// Other repositories load every position for the article and sum in memory,
				// skipping null quantities. For example, an open sale with qty 2 and a closed one
				// with 5 give 2, and no match gives zero.
				List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, articleId));
				stockAvailableDetails.reservedQty = salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);

				List<PurchasePosition> purchasePositions = repository().find(PurchasePosition.class, By.field(PurchasePosition.$.article, articleId));
				stockAvailableDetails.orderedQty = purchasePositions.stream().filter(p -> p.purchase.status == Purchase.PurchaseStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
			// Per-stock rows are loaded the same way on both paths.
			stockAvailableDetails.stockQuantities = repository().find(StockQty.class, By.field(StockQty.$.article.id, articleId));
			return stockAvailableDetails;
		}
	}

	public StockAvailableDetailsAction(BusinessPosition.PositionArticle article, String text) {
		super(text);
		this.article = article;
	}

	@Override
	public String getTitle() {
		return Resources.getString(StockAvailableDetailsAction.class);
	}

	@Override
	protected StockAvailableDetails createObject() {
		// The transaction runs on the backend each time the editor creates its object.
		return Backend.execute(new StockAvailableDetailsTransaction(article));
	}

	protected Form<StockAvailableDetails> createForm() {
		// The total stands on its own line, ordered and reserved sit side by side, and a
		// non-editable table lists stock and quantity.
		Form<StockAvailableDetails> form = new Form<>(false, 2);
		form.group("quantities");
		form.line(StockAvailableDetails.$.qty);
		form.line(StockAvailableDetails.$.orderedQty, StockAvailableDetails.$.reservedQty);
		form.group("stocks");
		form.line(new TableFormElement<>(StockAvailableDetails.$.stockQuantities, List.of(StockQty.$.stock, StockQty.$.qty), List.of(), false));
		return form;
	}

	@Override
	protected StockAvailableDetails save(StockAvailableDetails object) {
		// Nothing is persisted; the figures are only displayed.
		return object;
	}

	/**
	 * Result holder; $ provides the property keys used in the form.
	 */
	public static class StockAvailableDetails {
		public final static StockAvailableDetails $ = Keys.of(StockAvailableDetails.class);

		public List<StockQty> stockQuantities;
		public BigDecimal qty;
		public BigDecimal reservedQty;
		public BigDecimal orderedQty;
	}
}
