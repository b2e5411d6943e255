/*
 * Decides whether any position of one document refers to an article whose name is shared with
 * another article; the annotation ties this to showing a variation column. With an SqlRepository
 * it builds a single COUNT query that joins the positions to their articles. Business documents
 * join directly, deliveries go through the sale position and intakes through the purchase
 * position. Only articles that share both base and name with another article are counted. Other
 * repositories load the document and check each reachable article's name with a count query.
 * Document types outside these three yield true in both paths.
 */
package lish.backend.document;

import java.util.stream.Stream;

import lish.model.article.Article;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

@Comment("Prüft ob bei einem Document die Variation - Spalte bei den Artikel eingeblendet werden soll. Das ist dann der Fall, wenn der Name eines Artikels nicht eindeutig ist.")
public record DocumentVariationsTransaction(ClassHolder<? extends Document> clazz, Integer id) implements Transaction<Boolean> {

	@Override
	public Boolean execute() {
		Repository repository;
		// The repository is fetched once for the type test; the else branch calls repository()
		// again.
		if ((repository = repository()) instanceof SqlRepository) {
			var sqlRepository = (SqlRepository) repository;
			
			// The instanceof tests below work on this keys object, so the SQL path picks its joins
			// by document class without reading the document.
			var keys = Keys.of(clazz.getClazz());
			var positionKeys = keys.getPositionKeys();

			// p is the position table and a the article table; each document type then appends its
			// own extra table and WHERE clause.
			String query = "SELECT COUNT(*) FROM " + $(positionKeys.getClass()) + " p, " + $(Article.class) + " a";

			if (keys instanceof BusinessDocument) {
				query += " WHERE p." + $(keys.getPositionKeys().getDocument()) + " = ? AND p." + $(((BusinessPosition) positionKeys).article) + " = a.id";
			} else if (keys instanceof Delivery) {
				// A delivery position has no article of its own, so the article is reached through
				// its sale position, aliased sp.
				query += ", " + $(SalePosition.class) + " sp WHERE p." + $(DeliveryPosition.$.delivery) + " =  ? AND p." + $(DeliveryPosition.$.salePosition) + " = sp.id AND sp."
						+ $(SalePosition.$.article) + " = a.id";
			} else if (keys instanceof Intake) {
				query += ", " + $(PurchasePosition.class) + " pp WHERE p." + $(IntakePosition.$.intake) + " =  ? AND p." + $(IntakePosition.$.purchasePosition) + " = pp.id AND pp."
						+ $(PurchasePosition.$.article) + " = a.id";
			} else {
				// An unknown document type returns true, the same answer as the non-SQL branch
				// gives.
				return true;
			}
			// This correlated subquery counts the article itself, so a position qualifies when at
			// least two articles share base and name. For example, two articles named Shirt under
			// the same base give 2, which is more than 1.
			query += " AND (SELECT COUNT(*) FROM " + $(Article.class) + " a2 WHERE a2." + $(Article.$.articleBase) + " = a." + $(Article.$.articleBase) + " AND a2." + $(Article.$.name) + " = a."
			+ $(Article.$.name) + ") > 1";
			Integer result = sqlRepository.execute(Integer.class, query, id);
			// A null count is treated like zero, giving false.
			if (result != null && result > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			var document = repository().read(clazz.getClazz(), id);
			
			Stream<BusinessPosition.PositionArticle> articles;
			if (document instanceof BusinessDocument) {
				BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) document;
				articles = businessDocument.positions.stream().map(p -> p.article);
			} else if (document instanceof Delivery) {
				Delivery delivery = (Delivery) document;
				// Delivery positions without a sale position are dropped before their article is
				// read.
				articles = delivery.positions.stream().map(p -> p.salePosition).filter(p -> p != null).map(p -> p.article);
			} else if (document instanceof Intake) {
				Intake intake = (Intake) document;
				articles = intake.positions.stream().map(p -> p.purchasePosition).filter(p -> p != null).map(p -> p.article);
			} else {
				return true;
			}
			
			// Here only the name is compared, across all articles. Null articles are skipped, and
			// the stream stops at the first name that occurs on two or more articles.
			return articles.anyMatch(a -> a != null && repository().count(Article.class, By.field(Article.$.name, a.name)) > 1);
		}
	}

}
