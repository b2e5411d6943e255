/*
 * Exercises the global search page: loading hits for a word, the name, number and description of
 * each hit, and opening the detail page of a hit. Each test stores its own data under a random
 * word, so that other stored rows do not match, and then calls load with that word. The person
 * helper fills name, first name and a full address, and draws a number from the person numbering.
 */
package lish.frontend;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import java.math.BigDecimal;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.common.Numbering;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;

public class LisheaneSearchPageTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	/**
	 * Returns the person as read back after the insert, so its id and number are set. The active
	 * flag decides whether search finds it.
	 */
	private static Person person(String name, boolean active) {
		Person person = new Person();
		person.name = name;
		person.firstName = "Eva";
		person.address.names = name;
		person.address.street = "Seestrasse 1";
		person.address.zip = "8002";
		person.address.city = "Zürich";
		person.address.country = "CH";
		person.active = active;
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		return Backend.read(Person.class, Backend.insert(person));
	}

	@Test
	public void searchFindsActivePersonsAndContactsNewestFirst() throws InterruptedException {
		// A random eight-character suffix keeps the search word unique to this run.
		String word = "Suchwort" + UUID.randomUUID().toString().substring(0, 8);
		Person person = person(word, true);
		// This inactive person also contains the word but must not be found.
		Person inactive = person(word + "alt", false);
		// The short pause makes the contact newer than the active person, which the newest-first
		// order checked below depends on.
		Thread.sleep(20);
		Contact contact = new Contact();
		contact.person = ViewUtils.view(person, new PersonView());
		contact.date = LocalDate.now();
		contact.type = Contact.ContactType.email;
		contact.tag = word;
		// Sixty characters, longer than the 50 that the search shows as description.
		contact.text = "x".repeat(60);
		Backend.insert(contact);

		LisheaneSearchPage page = new LisheaneSearchPage(word);
		List<LisheaneSearchPage.SearchItem> items = page.load(word);
		// Two hits are expected: the active person and the contact. The inactive person's number
		// is put in the message to help diagnose a failure.
		assertEquals(2, items.size(), "aktive Person und Kontakt, nicht die inaktive Person " + inactive.number);

		LisheaneSearchPage.SearchItem contactItem = items.get(0);
		assertTrue(contactItem.object instanceof Contact, "der neuere Eintrag zuerst");
		// A contact hit carries the number of its person.
		assertEquals(person.number, contactItem.number);
		// The 60-character contact text is cut to 50 characters.
		assertEquals(50, contactItem.description.length());

		LisheaneSearchPage.SearchItem personItem = items.get(1);
		assertEquals(person.id, ((PersonView) personItem.object).id);
		// A person hit is named "last name, first name", and its description is "street, zip
		// city".
		assertEquals(word + ", Eva", personItem.name);
		assertEquals("Seestrasse 1, 8002 Zürich", personItem.description);
		assertNotNull(page.createDetailPage(personItem));
	}

	@Test
	public void searchFindsDocumentByNumber() {
		Person person = person("Dokumentsuche " + UUID.randomUUID(), true);
		Sale saved = LisheaneTestSupport.openServiceSale(person, "Beratung", "120.00");

		List<LisheaneSearchPage.SearchItem> items = new LisheaneSearchPage(saved.number).load(saved.number);
		// Other documents may match the same number, so the hit is picked by sale id. If none
		// matches, the error lists all hits.
		LisheaneSearchPage.SearchItem item = items.stream().filter(i -> i.object instanceof Sale s && s.id.equals(saved.id)).findFirst().orElseThrow(() -> new AssertionError(items.toString()));
		assertEquals(person.getName(), item.name);
		// The hit's value is the sale amount, compared without regard to scale.
		assertEquals(0, new BigDecimal("120.00").compareTo(item.value));
	}

	@Test
	public void detailPagesOfFoundPersonAndArticleOpen() {
		String word = "Detail" + UUID.randomUUID().toString().substring(0, 8);
		Person person = person(word, true);
		// An article carrying the same word, so exactly one person hit and one article hit are
		// expected.
		LisheaneTestSupport.article(word, "25.00", "1");

		LisheaneSearchPage page = new LisheaneSearchPage(word);
		List<LisheaneSearchPage.SearchItem> items = page.load(word);
		assertEquals(2, items.size(), items.toString());
		for (LisheaneSearchPage.SearchItem item : items) {
			// Person hits carry a PersonView and open a PersonPage; the other hit here is the
			// article.
			if (item.object instanceof PersonView) {
				// die Seite aus der Suche hat eine Route wie die aus der Personenliste
				assertEquals("/person/" + person.id, ((PersonPage) page.createDetailPage(item)).getRoute());
			} else {
				// die Aktionen der Artikelseite werden ohne Auswahl erstellt
				assertTrue(page.createDetailPage(item) instanceof ArticlePage);
			}
		}
	}
}
