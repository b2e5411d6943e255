/*
 * Loads ArticleView rows with a single SQL statement. The constructor used decides the mode: one
 * article by id, active articles matching a search text, or articles matching an ArticleFilter. If
 * the chosen argument is null, no condition is added and all articles up to MAX_RESULTS are
 * returned. The parameters list is filled in the same order as the ? placeholders appear in the
 * SQL text. Any new fragment must therefore add its values at the point where its placeholders are
 * appended.
 */
package lish.backend.article;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.article.ArticleTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.transaction.Transaction;

/**
 * Lädt Artikel als ArticleView inklusive Bestand, reservierter und bestellter Menge. Entweder ein
 * einzelner Artikel (id), alle Artikel passend zu einem Suchtext oder zu einem ArticleFilter.
 */
public class ArticleLoader implements Transaction<List<ArticleView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the row limits passed to find: an upper bound for listing or filtering, and a
	 * smaller one for text search.
	 */
	private static final int MAX_RESULTS = 10000;
	private static final int MAX_SEARCH_RESULTS = 100;

	private final Integer id;
	private final String query;
	private final ArticleTablePage.ArticleFilter filter;

	public ArticleLoader(Integer id) {
		this.id = id;
		this.query = null;
		this.filter = null;
	}

	public ArticleLoader(String query) {
		this.id = null;
		this.query = query;
		this.filter = null;
	}

	public ArticleLoader(ArticleTablePage.ArticleFilter filter) {
		this.id = null;
		this.query = null;
		this.filter = filter;
	}

	@Override
	public List<ArticleView> execute() {
		List<Object> parameters = new ArrayList<>();

		// The alias p, joined further down only for package parts, fills partQty. For other
		// articles it stays null.
		String select = "SELECT a.id AS " + $(ArticleView.$.articleId) + ", b.id AS " + $(ArticleView.$.articleBaseId)
				+ ", a." + $(Article.$.active) + " AS " + $(ArticleView.$.active)
				+ ", b." + $(ArticleBase.$.type) + " AS " + $(ArticleView.$.type)
				+ ", a." + $(Article.$.number) + " AS " + $(ArticleView.$.number)
				+ ", a." + $(Article.$.barcode) + " AS " + $(ArticleView.$.barcode)
				+ ", a." + $(Article.$.name) + " AS " + $(ArticleView.$.name)
				+ ", a." + $(Article.$.variant) + " AS " + $(ArticleView.$.variant)
				+ ", b." + $(ArticleBase.$.articleGroup) + " AS " + $(ArticleView.$.articleGroup)
				+ ", b." + $(ArticleBase.$.salesCategory) + " AS " + $(ArticleView.$.salesCategory)
				+ ", b." + $(ArticleBase.$.stockHandling) + " AS " + $(ArticleView.$.stockHandling)
				+ ", b." + $(ArticleBase.$.serialNumberHandling) + " AS " + $(ArticleView.$.serialNumberHandling)
				+ ", b." + $(ArticleBase.$.articleUnit) + " AS " + $(ArticleView.$.articleUnit)
				+ ", a." + $(Article.$.minimalQty) + " AS " + $(ArticleView.$.minimalQty)
				+ ", a." + $(Article.$.articleDimensions.length) + " AS " + $(ArticleView.$.articleDimensions.length)
				+ ", a." + $(Article.$.articleDimensions.width) + " AS " + $(ArticleView.$.articleDimensions.width)
				+ ", a." + $(Article.$.articleDimensions.height) + " AS " + $(ArticleView.$.articleDimensions.height)
				+ ", a." + $(Article.$.weight) + " AS " + $(ArticleView.$.weight)
				+ ", a." + $(Article.$.volume) + " AS " + $(ArticleView.$.volume)
				+ ", a." + $(Article.$.uvp) + " AS " + $(ArticleView.$.uvp)
				+ ", a." + $(Article.$.price) + " AS " + $(ArticleView.$.price)
				+ ", a." + $(Article.$.purchasePrice) + " AS " + $(ArticleView.$.purchasePrice)
				+ ", a." + $(Article.$.costPrice) + " AS " + $(ArticleView.$.costPrice)
				+ ", a." + $(Article.$.lastUpdate) + " AS " + $(ArticleView.$.lastUpdate)
				+ ", p." + $(ArticlePart.$.qty) + " AS " + $(ArticleView.$.partQty)
				+ ", a." + $(Article.$.qty) + " AS " + $(ArticleView.$.qty);

		// Bestand inklusive der in Verpackungseinheiten enthaltenen Menge
		select += ", COALESCE(a." + $(Article.$.qty) + ", 0) + COALESCE((SELECT SUM(pa." + $(Article.$.qty) + " * pp." + $(ArticlePart.$.qty) + ") FROM " + $(ArticlePart.class) + " pp JOIN " + $(Article.class) + " pa ON pp.id = pa.id"
				+ " WHERE pp." + $(ArticlePart.$.isPackage) + " = ? AND pp." + $(ArticlePart.$.part) + " = a.id), 0) AS " + $(ArticleView.$.qtySum);
		// This binds isPackage in the qtySum subquery. That sum adds the article's own stock to
		// each package's stock times the quantity the package contains. Example: own qty 5 plus a
		// package with qty 2 holding 10 each gives 5 + 20 = 25. The part row shares the package
		// article's id, hence pp.id = pa.id.
		parameters.add(true);

		// Noch nicht gelieferte Mengen aus offenen Verkäufen
		select += ", (SELECT SUM(sp." + $(SalePosition.$.qty) + " - COALESCE(sp." + $(SalePosition.$.qtyDone) + ", 0)) FROM " + sqlRepository().table(SalePosition.class) + " sp JOIN " + $(Sale.class) + " s ON sp." + $(SalePosition.$.sale) + " = s.id"
				+ " WHERE sp." + $(SalePosition.$.article) + " = a.id AND s." + $(Sale.$.status) + " IN (?, ?, ?)) AS " + $(ArticleView.$.qtyReserved);
		// The three statuses fill the IN list of qtyReserved: ordered minus delivered quantity,
		// with a missing qtyDone taken as 0. Example: ordered 10, done 4 gives 6 reserved. With no
		// matching rows SUM yields NULL, not 0.
		parameters.add(Sale.SaleStatus.open);
		parameters.add(Sale.SaleStatus.processing);
		parameters.add(Sale.SaleStatus.partly);

		// Noch nicht eingegangene Mengen aus offenen Bestellungen
		select += ", (SELECT SUM(pup." + $(PurchasePosition.$.qty) + " - COALESCE(pup." + $(PurchasePosition.$.qtyDone) + ", 0)) FROM " + sqlRepository().table(PurchasePosition.class) + " pup JOIN " + $(Purchase.class) + " pu ON pup." + $(PurchasePosition.$.purchase) + " = pu.id"
				+ " WHERE pup." + $(PurchasePosition.$.article) + " = a.id AND pu." + $(Purchase.$.status) + " IN (?, ?)) AS " + $(ArticleView.$.qtyPurchaseOpen);
		// The same calculation for purchases gives qtyPurchaseOpen, counting only open and partly
		// received purchases.
		parameters.add(Purchase.PurchaseStatus.open);
		parameters.add(Purchase.PurchaseStatus.partly);

		// The inner join with ArticleBase drops articles without a base. "WHERE 1 = 1" lets every
		// optional condition below start with AND.
		String sql = select + " FROM " + $(Article.class) + " a"
				+ " JOIN " + $(ArticleBase.class) + " b ON a." + $(Article.$.articleBase) + " = b.id"
				+ " LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ?"
				+ " WHERE 1 = 1";
		// This placeholder sits in the LEFT JOIN, which comes after all select subqueries in the
		// SQL text, so it is added here.
		parameters.add(true);

		int maxResults = MAX_RESULTS;
		if (id != null) {
			// Lookup by id has no active condition, so inactive articles are still found.
			sql += " AND a.id = ?";
			parameters.add(id);
		} else if (query != null) {
			// Ohne Wildcard wird der Text irgendwo gesucht, z.B. "bolt" wird zu "%bolt%"
			String v = query.contains("%") ? query : "%" + query + "%";
			// Text search only returns active articles.
			sql += " AND a." + $(Article.$.active) + " = ?";
			parameters.add(true);
			// ilike matches case-insensitively. A text given with its own % is used unchanged, so
			// "bo%t" matches names starting with "bo" and ending with "t".
			sql += " AND (a." + $(Article.$.number) + " ilike ? OR a." + $(Article.$.name) + " ilike ? OR a." + $(Article.$.barcode) + " ilike ? OR a."
					+ $(Article.$.manufacturerKey) + " ilike ? OR a." + $(Article.$.variant) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
			// One value is added for each of the six ilike placeholders.
			for (int i = 0; i < 6; i++) {
				parameters.add(v);
			}
			maxResults = MAX_SEARCH_RESULTS;
		} else if (filter != null) {
			// A null showInactive counts as false, so inactive articles are hidden unless it is
			// explicitly true.
			if (!Boolean.TRUE.equals(filter.showInactive)) {
				sql += " AND a." + $(Article.$.active) + " = ?";
				parameters.add(true);
			}
			if (filter.articleGroup != null) {
				sql += " AND b." + $(ArticleBase.$.articleGroup) + " = ?";
				parameters.add(filter.articleGroup.id);
			}
			if (filter.articleBrand != null) {
				sql += " AND b." + $(ArticleBase.$.articleBrand) + " = ?";
				parameters.add(filter.articleBrand.id);
			}
			if (Boolean.TRUE.equals(filter.hideVariants)) {
				// Pro ArticleBase nur der erste Artikel
				sql += " AND NOT EXISTS (SELECT a2.id FROM " + $(Article.class) + " a2 WHERE a2." + $(Article.$.articleBase) + " = a." + $(Article.$.articleBase) + " AND a2.id < a.id";
				if (!Boolean.TRUE.equals(filter.showInactive)) {
					sql += " AND a2." + $(Article.$.active) + " = ?";
					parameters.add(true);
				}
				sql += ")";
			}
		}

		// a.id as the last sort key makes the order total when number and variant repeat.
		sql += " ORDER BY a." + $(Article.$.number) + ", a." + $(Article.$.variant) + ", a.id";

		// parameters.toArray() hands the values over in placeholder order.
		return sqlRepository().find(ArticleView.class, sql, maxResults, parameters.toArray());
	}
}
