/*
 * Collects the data for an article's detail view in one transaction. It reads the article and runs
 * the stock quantity loader, then issues three SQL queries, each with the article id as its first
 * parameter. The sales and purchases queries return one row per document, with the article's
 * quantities summed, limited to the newest MAX_DOCUMENTS. The monthly query fetches single
 * positions and totals them per month in Java.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleDetailView.ArticeDetailDocument;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticleView;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.transaction.Transaction;

/**
 * Lädt zu einem Artikel die Daten für die Detailansicht: den Artikel selbst, die Bestände, die
 * letzten Verkäufe und Bestellungen sowie die verkauften Mengen der letzten 12 Monate.
 */
public class ArticleDetailLoader implements Transaction<ArticleDetailView> {
	private static final long serialVersionUID = 1L;

	/**
	 * Caps the sales list and the purchases list at ten rows each.
	 */
	private static final int MAX_DOCUMENTS = 10;

	private final Integer articleId;

	public ArticleDetailLoader(ArticleView articleView) {
		this.articleId = articleView.articleId;
	}

	@Override
	public ArticleDetailView execute() {
		ArticleDetailView detail = new ArticleDetailView();
		detail.articleId = articleId;
		detail.article = read(Article.class, articleId);
		detail.stockQtyList = new StockQtyViewLoader(articleId).execute();
		detail.sales = loadSales();
		detail.purchases = loadPurchases();
		detail.monthlySales = loadMonthlySales();
		return detail;
	}

	private List<ArticeDetailDocument> loadSales() {
		// Summing per sale merges several positions of the same article, for example 3 and 2
		// become one row with qty 5. GROUP BY lists every non-aggregated column. The LEFT JOIN
		// keeps sales without a customer, whose name fields stay null. Ordering by id after date
		// keeps the ten rows stable when sales share a day.
		String query = "SELECT s.id, s." + $(Sale.$.date) + " AS " + $(ArticeDetailDocument.$.date)
				+ ", pe." + $(Person.$.name) + " AS " + $(ArticeDetailDocument.$.name)
				+ ", pe." + $(Person.$.firstName) + " AS " + $(ArticeDetailDocument.$.firstName)
				+ ", pe." + $(Person.$.isCompany) + " AS " + $(ArticeDetailDocument.$.isCompany)
				+ ", s." + $(Sale.$.status) + " AS " + $(ArticeDetailDocument.$.saleStatus)
				+ ", SUM(sp." + $(SalePosition.$.qty) + ") AS " + $(ArticeDetailDocument.$.qty)
				+ " FROM " + sqlRepository().table(SalePosition.class) + " sp JOIN " + $(Sale.class) + " s ON sp." + $(SalePosition.$.sale) + " = s.id"
				+ " LEFT JOIN " + $(Person.class) + " pe ON s." + $(Sale.$.customer) + " = pe.id"
				+ " WHERE sp." + $(SalePosition.$.article) + " = ?"
				+ " GROUP BY s.id, s." + $(Sale.$.date) + ", pe." + $(Person.$.name) + ", pe." + $(Person.$.firstName) + ", pe." + $(Person.$.isCompany) + ", s." + $(Sale.$.status)
				+ " ORDER BY s." + $(Sale.$.date) + " DESC, s.id DESC";
		// The single ? is bound to articleId.
		return sqlRepository().find(ArticeDetailDocument.class, query, MAX_DOCUMENTS, articleId);
	}

	private List<ArticeDetailDocument> loadPurchases() {
		// Mirrors loadSales for purchases, with the supplier as the person and the status aliased
		// to purchaseStatus.
		String query = "SELECT pu.id, pu." + $(Purchase.$.date) + " AS " + $(ArticeDetailDocument.$.date)
				+ ", pe." + $(Person.$.name) + " AS " + $(ArticeDetailDocument.$.name)
				+ ", pe." + $(Person.$.firstName) + " AS " + $(ArticeDetailDocument.$.firstName)
				+ ", pe." + $(Person.$.isCompany) + " AS " + $(ArticeDetailDocument.$.isCompany)
				+ ", pu." + $(Purchase.$.status) + " AS " + $(ArticeDetailDocument.$.purchaseStatus)
				+ ", SUM(pp." + $(PurchasePosition.$.qty) + ") AS " + $(ArticeDetailDocument.$.qty)
				+ " FROM " + sqlRepository().table(PurchasePosition.class) + " pp JOIN " + $(Purchase.class) + " pu ON pp." + $(PurchasePosition.$.purchase) + " = pu.id"
				+ " LEFT JOIN " + $(Person.class) + " pe ON pu." + $(Purchase.$.supplier) + " = pe.id"
				+ " WHERE pp." + $(PurchasePosition.$.article) + " = ?"
				+ " GROUP BY pu.id, pu." + $(Purchase.$.date) + ", pe." + $(Person.$.name) + ", pe." + $(Person.$.firstName) + ", pe." + $(Person.$.isCompany) + ", pu." + $(Purchase.$.status)
				+ " ORDER BY pu." + $(Purchase.$.date) + " DESC, pu.id DESC";
		return sqlRepository().find(ArticeDetailDocument.class, query, MAX_DOCUMENTS, articleId);
	}

	/**
	 * Sold quantities per month, newest month first, for the current and the eleven months
	 * before. Drafts and cancelled sales are not counted. Months without sales are left out.
	 */
	private List<ArticeDetailSaleMonthly> loadMonthlySales() {
		// Run on any day of March, this gives the first of April of the previous year: the current
		// month plus the eleven before it.
		LocalDate fromMonth = LocalDate.now().withDayOfMonth(1).minusMonths(11);
		// Without GROUP BY each sale position is a row. ArticeDetailDocument is reused only as a
		// carrier for the date and qty aliases.
		String query = "SELECT s." + $(Sale.$.date) + " AS " + $(ArticeDetailDocument.$.date)
				+ ", sp." + $(SalePosition.$.qty) + " AS " + $(ArticeDetailDocument.$.qty)
				+ " FROM " + sqlRepository().table(SalePosition.class) + " sp JOIN " + $(Sale.class) + " s ON sp." + $(SalePosition.$.sale) + " = s.id"
				+ " WHERE sp." + $(SalePosition.$.article) + " = ? AND s." + $(Sale.$.date) + " >= ?"
				+ " AND s." + $(Sale.$.status) + " <> ? AND s." + $(Sale.$.status) + " <> ?";
		// The parameters follow the order of the ? placeholders: article, start date, then the two
		// excluded statuses. Integer.MAX_VALUE leaves the row count unlimited.
		List<ArticeDetailDocument> rows = sqlRepository().find(ArticeDetailDocument.class, query, Integer.MAX_VALUE, articleId, fromMonth, Sale.SaleStatus.draft, Sale.SaleStatus.cancelled);

		// Reverse key order makes iteration, and therefore the result list, start with the newest
		// month.
		Map<LocalDate, BigDecimal> qtyByMonth = new TreeMap<>(Comparator.reverseOrder());
		for (ArticeDetailDocument row : rows) {
			// Rows lacking a date or a quantity are skipped instead of failing in withDayOfMonth
			// or BigDecimal.add.
			if (row.date != null && row.qty != null) {
				// Positions are keyed by the first of their month and summed, so 3 and 4 sold in
				// the same month give 7.
				qtyByMonth.merge(row.date.withDayOfMonth(1), row.qty, BigDecimal::add);
			}
		}
		List<ArticeDetailSaleMonthly> result = new ArrayList<>();
		// Only months that had counted rows appear.
		qtyByMonth.forEach((month, qty) -> {
			ArticeDetailSaleMonthly monthly = new ArticeDetailSaleMonthly();
			monthly.month = month;
			monthly.qty = qty;
			result.add(monthly);
		});
		return result;
	}
}
