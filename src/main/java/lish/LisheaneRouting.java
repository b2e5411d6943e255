/*
 * Maps URL routes to pages. The constructor registers the plural list routes of the document
 * kinds. createPage resolves two route shapes itself: a single segment naming a person type, and a
 * name followed by a numeric id. For the id shape it tries articles first, then person types, then
 * document types, and reads the entity through Backend. If a route shape matches but the entity is
 * missing, it returns null. Every other route goes to the base Routing.
 */
package lish;

import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.person.PersonTablePage.PagePersonType;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.model.article.ArticleView;
import lish.model.document.Document;
import lish.model.document.DocumentView.DocumentType;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;

/**
 * Routen der Seiten: "/article/{id}", "/{dokument}/{id}" (z.B. "/offer/42"), die Listen der Dokumente
 * in der Mehrzahl (z.B. "/offers"), "/customers", "/suppliers", "/persons" und die Personen
 * ("/customer/{id}", ...).
 */
public class LisheaneRouting extends Routing {

	public LisheaneRouting() {
		register(plural("offer"), OfferTablePage.class);
		register(plural("sale"), SaleTablePage.class);
		register(plural("delivery"), DeliveryTablePage.class);
		register(plural("invoice"), InvoiceTablePage.class);
		register(plural("purchase"), PurchaseTablePage.class);
		register(plural("intake"), IntakeTablePage.class);
		register(plural("bill"), BillTablePage.class);
	}

	/**
	 * Only a trailing "y" is treated specially: "delivery" becomes "deliveries" and "offer"
	 * becomes "offers".
	 */
	public static String plural(String name) {
		if (name.endsWith("y")) {
			return name.substring(0, name.length() - 1) + "ies";
		} else {
			return name + "s";
		}
	}

	@Override
	protected Page createPage(String route) {
		// Leading and trailing slashes are stripped before splitting, so "/offer/42/" gives
		// ["offer", "42"] and "/customers" gives ["customers"].
		String[] parts = route.replaceAll("^/+|/+$", "").split("/");
		if (parts.length == 1) {
			for (PagePersonType pagePersonType : PagePersonType.values()) {
				// The segment must equal the enum constant's name exactly, case included.
				if (pagePersonType.name().equals(parts[0])) {
					return new PersonTablePage(pagePersonType);
				}
			}
		} else if (parts.length == 2 && parts[1].matches("\\d+")) {
			Integer id = Integer.valueOf(parts[1]);
			if (parts[0].equals("article")) {
				List<ArticleView> articles = Backend.execute(new ArticleLoader(id));
				// Loading by id returns an empty list when no article has that id, and the route
				// then yields no page.
				return articles.isEmpty() ? null : new ArticlePage(articles.get(0), null);
			}
			for (PagePersonType pagePersonType : PagePersonType.values()) {
				// Person routes use the lowercased name argument of the person type, while the
				// list route above uses the constant's name.
				if (pagePersonType.getNameArgument().toLowerCase().equals(parts[0])) {
					Person person = Backend.read(Person.class, id);
					return person != null ? new PersonPage(person, List.of(), pagePersonType) : null;
				}
			}
			for (DocumentType documentType : DocumentType.values()) {
				Class<?> clazz = documentType.getClazz();
				// Document routes use the lowercased simple class name, for example a class Offer
				// matches "offer". Types without a class are skipped.
				if (clazz != null && clazz.getSimpleName().toLowerCase().equals(parts[0])) {
					Document<?, ?> document = (Document<?, ?>) Backend.read(clazz, id);
					return document != null ? document.createPage(List.of()) : null;
				}
			}
		}
		// Unmatched shapes, including the plural list routes registered in the constructor, are
		// resolved by Routing.
		return super.createPage(route);
	}
}
