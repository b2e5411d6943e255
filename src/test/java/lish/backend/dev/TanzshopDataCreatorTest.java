/*
 * Finds the "Demo Daten" action in the dev navigation, runs it and checks the persons, supplier
 * links, sales and deliveries it creates. Sale and delivery counts are taken before the run, so
 * only the increase is checked, whatever data other tests have left in the shared database.
 */
package lish.backend.dev;

import static org.junit.jupiter.api.Assertions.*;

import lish.Lisheane;
import lish.LisheaneTestSupport;
import lish.model.article.Article;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.repository.query.By;

/**
 * Die Aktion "Demo Daten" der Administration (nur im Entwicklungsmodus) legt einen Tanzshop an.
 */
public class TanzshopDataCreatorTest {

	@Test
	public void demoDataActionCreatesTheDanceShop() {
		Lisheane application = LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		Action demoData = find(application.getNavigation(), "Demo Daten");
		assertNotNull(demoData, "Aktion im Entwicklungsmodus vorhanden");
		long sales = Backend.count(Sale.class, By.ALL);
		long deliveries = Backend.count(Delivery.class, By.ALL);

		demoData.run();

		// After one run, the dance school must exist exactly once.
		assertEquals(1, Backend.count(Person.class, By.field(Person.$.name, "Tanzschule Rhythmus")));
		Person supplier = Backend.find(Person.class, By.field(Person.$.name, "Tanzschuh Manufaktur GmbH")).get(0);
		assertTrue(supplier.isSupplier);
		Article ballett = Backend.find(Article.class, By.field(Article.$.name, "Ballettschläppchen Leder")).get(0);
		assertEquals(1, ballett.supplierArticles.size());
		assertEquals(supplier.id, ballett.supplierArticles.get(0).supplier.id);
		// The run must add exactly four sales.
		assertEquals(sales + 4, Backend.count(Sale.class, By.ALL));
		// jeder Auftrag mit Lieferung hat seine offene Lieferung, sonst bricht 'Lieferung verarbeiten' ab
		assertEquals(deliveries + 4, Backend.count(Delivery.class, By.ALL));
	}

	/**
	 * Searches depth-first through nested ActionGroups and returns the first action whose name
	 * matches, or null if none does.
	 */
	private static Action find(java.util.List<Action> actions, String name) {
		for (Action action : actions) {
			if (name.equals(action.getName())) return action;
			if (action instanceof ActionGroup group) {
				Action found = find(group.getItems(), name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
