package lish;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Page;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Startet die Applikation einmal pro VM (eingebettete H2 im Speicher, Entwicklungsmodus) und meldet
 * Benutzer über die Anmeldung der Applikation an.
 */
public class LisheaneTestSupport {

	private static Lisheane application;

	/**
	 * The method is synchronized and guarded by the null check, so the application starts only
	 * once per VM. Every later call returns the same instance.
	 */
	public static synchronized Lisheane start() {
		if (application == null) {
			// Dev mode must be set before Lisheane is created. The tests rely on its effects, such
			// as the demo data action and the logo.
			Configuration.set("MjDevMode", "true");
			application = new Lisheane();
			// The instance is registered before the backend is created, so that backend
			// initialisation finds the application.
			Application.setInstance(application);
			// This is called only for its side effect: the backend and its in-memory database are
			// created now, not on first use.
			Backend.getInstance();
		}
		return application;
	}

	/**
	 * Formulare brauchen ein Frontend: das JsonFrontend des Web Servers mit einer Sitzung.
	 */
	public static void startFrontend() {
		start();
		// The frontend and session are only set when missing, so repeated calls keep the existing
		// ones.
		if (!Frontend.isAvailable()) {
			Frontend.setInstance(new JsonFrontend());
		}
		if (JsonFrontend.getClientSession() == null) {
			JsonFrontend.setSession(new JsonPageManager());
			JsonFrontend.setUseInputTypes(false);
		}
	}

	/**
	 * Führt eine Aktion im Frontend aus und gibt die Dialoge zurück, die sie geöffnet hat.
	 */
	public static List<Page.Dialog> dialogsOf(Runnable action) {
		startFrontend();
		JsonPageManager session = JsonFrontend.getClientSession();
		List<Page.Dialog> dialogs = new ArrayList<>();
		// This session records dialogs instead of showing them.
		JsonFrontend.setSession(new JsonPageManager() {
			@Override
			public void showDialog(Page.Dialog dialog) {
				dialogs.add(dialog);
			}
		});
		try {
			action.run();
		} finally {
			// The normal session is restored even if the action throws, so later tests are not
			// left with the recording session.
			JsonFrontend.setSession(session);
		}
		return dialogs;
	}

	/**
	 * Alle Komponenten eines Typs im Inhalt eines Formulars oder Dialogs, in der Reihenfolge der Anzeige.
	 */
	public static <C> Stream<C> components(Object component, Class<C> type) {
		// Maps are walked through their values and collections through their elements. Any other
		// object has no children.
		Stream<?> children = component instanceof Map<?, ?> map ? map.values().stream() : component instanceof Collection<?> collection ? collection.stream() : Stream.empty();
		// The component comes before its children, depth first, which follows the display order.
		return Stream.concat(type.isInstance(component) ? Stream.of(type.cast(component)) : Stream.empty(), children.flatMap(child -> components(child, type)));
	}

	public static UserData retrieveUser(String login, String password) {
		start();
		// The subject is cleared so that retrieval does not run as a user logged in by an earlier
		// test.
		Subject.setCurrent(null);
		UserPassword userPassword = new UserPassword();
		userPassword.user = login;
		userPassword.password = password.toCharArray();
		// This uses the same transaction as a real login and gives null for a wrong password or
		// unknown login.
		return Backend.execute(new RetrieveUserTransaction(userPassword));
	}

	public static void login(String login, String password) {
		UserData user = retrieveUser(login, password);
		Subject.setCurrent(Backend.getInstance().getAuthentication().createSubject(user));
	}

	/**
	 * Der Entwickler-Benutzer mit allen Rollen.
	 */
	public static void loginDev() {
		login("Dev", "1234");
	}

	/**
	 * Startet einen SMTP Server (GreenMail) auf localhost und stellt die Mail Einstellungen darauf ein.
	 * MailUtil liest sie nur einmal pro VM, darum verwenden alle Tests mit Mails diese Werte.
	 */
	public static GreenMail startMailServer() {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.setUser("shop@example.ch", "shop@example.ch", "geheim");
		greenMail.start();
		// These values must be set before the first mail in the VM is sent, because MailUtil reads
		// them only once.
		Configuration.set("mail.smtp.host", "localhost");
		Configuration.set("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		Configuration.set("mail.smtp.from", "shop@example.ch");
		Configuration.set("mail.smtp.password", "geheim");
		// The application is started after the configuration, in case this is the first start in
		// the VM.
		start();
		return greenMail;
	}

	/**
	 * Ein offener Dienstleistungs-Verkauf auf Rechnung mit einer Position, gespeichert wie ihn der
	 * SaleCreator speichert (mit seiner Rechnung).
	 */
	public static Sale openServiceSale(Person customer, String text, String price) {
		Sale sale = new Sale();
		sale.init(customer);
		sale.saleType = Sale.SaleType.service;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = Person.PaymentType.invoice;
		sale.address = customer.address.toLine();
		// The account depends on the payment type, so it is set after it.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		SalePosition position = new SalePosition();
		// The position needs its back-reference to the sale it belongs to.
		position.sale = sale;
		position.type = BusinessPosition.PositionType.article;
		position.text = text;
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal(price);
		BusinessPosition.addPosition(sale.positions, position);
		return Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
	}

	/**
	 * Ein Lagerartikel (Stück, Standard-MWST) mit Anfangsbestand im Hauptlager.
	 */
	public static Article article(String name, String price, String stockQty) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = ArticleBase.ArticleType.article;
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		articleBase.accountRevenue = articleBase.type.getRevenueAccount();
		articleBase.accountExpense = articleBase.type.getExpenseAccount();
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		Article article = new Article();
		// Each call uses up one article number from the numbering.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.name = name;
		// The base is inserted and read back so that the article refers to the stored base with
		// its id.
		article.articleBase = Backend.read(ArticleBase.class, Backend.insert(articleBase));
		article.price = new BigDecimal(price);
		Object id = Backend.insert(article);
		InitialInventoryTrxTransaction inventory = new InitialInventoryTrxTransaction();
		// The inventory refers to the stored article, read back by its id.
		inventory.article = Article.ArticleRef.of(Backend.read(Article.class, id));
		inventory.qty = new BigDecimal(stockQty);
		inventory.stock = Settings.get().rootStock;
		Backend.execute(inventory);
		// The article is read again so the result shows the stock booked by the inventory.
		return Backend.read(Article.class, id);
	}
}
