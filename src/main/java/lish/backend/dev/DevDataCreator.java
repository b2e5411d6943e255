/*
 * A development-only transaction that fills the repository with demo data: one supplier, three
 * customers, four articles and three open sales, each with a delivery. Persons and articles are
 * created first because the sales reference them. Each helper inserts its entity and reads it
 * back, so later steps work with stored objects that carry ids. The helpers are protected so
 * subclasses can build other data sets from the same steps.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleUnit;
import lish.model.article.SupplierArticle;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.ViewUtils;
import org.minimalj.transaction.Transaction;

/*

 ! Nur fuer Entwicklungsumgebung !

 Erzeugt Demo-Daten: Lieferanten, Kunden, Artikel mit Anfangsbestand und einige Auftraege.
 Unterklassen erzeugen Daten fuer eine bestimmte Branche mit den Hilfsmethoden dieser Klasse.

 */
public class DevDataCreator implements Transaction<Void> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(DevDataCreator.class.getName());

	@Override
	public Void execute() {
		LOG.info("Erstelle Demo Daten");
		// The supplier is passed into createArticle below, which records it as the supplier of
		// each purchased article.
		Person supplier = createSupplier("Büro Grosshandel AG", "Industriestrasse 12", "8604", "Volketswil", "info@buero-grosshandel.ch");
		// Private customers get a first name, and their address names are built from first and
		// last name.
		Person customer1 = createCustomer("Anna", "Meier", "Bahnhofstrasse 5", "8001", "Zürich", "anna.meier@example.ch");
		Person customer2 = createCustomer("Peter", "Müller", "Marktgasse 17", "3011", "Bern", "peter.mueller@example.ch");
		// A company customer has no first name, and its company name becomes the address names.
		Person customer3 = createCompanyCustomer("Schreinerei Holzwurm GmbH", "Werkstrasse 3", "6003", "Luzern", "info@holzwurm.ch");

		// The arguments after the supplier are purchase price, sale price and initial stock, here
		// 200 sheets' packs of paper.
		Article paper = createArticle("Kopierpapier A4, 500 Blatt", ArticleBase.ArticleType.article, supplier, new BigDecimal("4.20"), new BigDecimal("7.90"), new BigDecimal("200"));
		Article folder = createArticle("Ordner A4 breit", ArticleBase.ArticleType.article, supplier, new BigDecimal("1.80"), new BigDecimal("3.50"), new BigDecimal("150"));
		Article pens = createArticle("Kugelschreiber blau, 10 Stk.", ArticleBase.ArticleType.article, supplier, new BigDecimal("3.10"), new BigDecimal("6.90"), new BigDecimal("80"));
		// A service with no supplier, purchase price or stock, so createArticle skips the supplier
		// entry and the initial inventory.
		Article delivery = createArticle("Lieferung", ArticleBase.ArticleType.service, null, null, new BigDecimal("15.00"), null);

		// Articles and quantities pair by index: paper times 2, pens times 1.
		createSale(customer1, LocalDate.now().minusDays(20), List.of(paper, pens), List.of(new BigDecimal("2"), BigDecimal.ONE));
		createSale(customer2, LocalDate.now().minusDays(7), List.of(folder), List.of(new BigDecimal("5")));
		// The third sale mixes stocked articles with the delivery service as a separate position.
		createSale(customer3, LocalDate.now(), List.of(paper, folder, delivery), List.of(new BigDecimal("10"), new BigDecimal("20"), BigDecimal.ONE));
		// Transaction<Void> requires a return value, and null is the only one possible.
		return null;
	}

	/**
	 * Suppliers are always created as companies. Only the isSupplier flag distinguishes them from
	 * company customers.
	 */
	protected Person createSupplier(String companyName, String street, String zip, String city, String email) {
		Person person = createPerson(true, null, companyName, street, zip, city, email);
		person.isSupplier = true;
		return insertPerson(person);
	}

	protected Person createCompanyCustomer(String companyName, String street, String zip, String city, String email) {
		Person person = createPerson(true, null, companyName, street, zip, city, email);
		person.isCustomer = true;
		return insertPerson(person);
	}

	protected Person createCustomer(String firstName, String name, String street, String zip, String city, String email) {
		Person person = createPerson(false, firstName, name, street, zip, city, email);
		person.isCustomer = true;
		return insertPerson(person);
	}

	/**
	 * Builds an unsaved Person. Companies take the address names from the name alone, persons use
	 * setNames with first name and name. The country is always "CH".
	 */
	private Person createPerson(boolean isCompany, String firstName, String name, String street, String zip, String city, String email) {
		Person person = new Person();
		person.isCompany = isCompany;
		person.firstName = firstName;
		person.name = name;
		if (isCompany) {
			person.address.names = name;
		} else {
			person.address.setNames(firstName, name);
		}
		person.address.street = street;
		person.address.zip = zip;
		person.address.city = city;
		person.address.country = "CH";
		person.email = email;
		return person;
	}

	private Person insertPerson(Person person) {
		// The person number is drawn before the insert. Reading back by the returned id gives the
		// stored person to its callers.
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		Object id = insert(person);
		return read(Person.class, id);
	}

	/**
	 * Erstellt einen Artikel mit eigener ArticleBase. Bei physischen Artikeln mit stockQty wird
	 * der Anfangsbestand im Hauptlager gebucht, bei einem Lieferanten wird sein Einkaufspreis
	 * erfasst.
	 */
	protected Article createArticle(String name, ArticleBase.ArticleType type, Person supplier, BigDecimal purchasePrice, BigDecimal price, BigDecimal stockQty) {
		// Every demo article gets its own ArticleBase with piece unit, the default VAT settings
		// and the type's revenue and expense accounts.
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = type;
		articleBase.description = name;
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		articleBase.accountRevenue = type.getRevenueAccount();
		articleBase.accountExpense = type.getExpenseAccount();
		// Only physical articles track stock quantities. Services get no stock handling.
		articleBase.stockHandling = type.isArticle() ? ArticleBase.StockHandling.qty : ArticleBase.StockHandling.none;
		// The base is inserted first so the article can reference the stored base.
		Object articleBaseId = insert(articleBase);

		Article article = new Article();
		article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
		article.name = name;
		article.articleBase = read(ArticleBase.class, articleBaseId);
		article.price = price;
		article.purchasePrice = purchasePrice;
		// Without a supplier no SupplierArticle is added. The supplier price equals the purchase
		// price and uses the currency from Settings.
		if (supplier != null) {
			SupplierArticle supplierArticle = new SupplierArticle();
			supplierArticle.supplier = ViewUtils.view(supplier, new ArticleSupplier.SupplierView());
			supplierArticle.price = purchasePrice;
			supplierArticle.currency = Settings.get().currency;
			article.supplierArticles.add(supplierArticle);
		}
		Object id = insert(article);
		// The stored article is read back so the inventory booking refers to its id.
		article = read(Article.class, id);

		// The initial stock is booked only when a quantity is given, the type is a physical
		// article and a root stock is configured. Otherwise the article is returned without stock.
		if (stockQty != null && type.isArticle() && Settings.get().rootStock != null) {
			InitialInventoryTrxTransaction inventory = new InitialInventoryTrxTransaction();
			inventory.article = Article.ArticleRef.of(article);
			inventory.qty = stockQty;
			inventory.stock = Settings.get().rootStock;
			inventory.execute();
			// Reading again returns the article as stored after the inventory booking.
			article = read(Article.class, id);
		}
		return article;
	}

	/**
	 * Erstellt einen offenen Auftrag mit Lieferung. articles und qtys werden paarweise zu
	 * Positionen.
	 */
	protected Sale createSale(Person customer, LocalDate date, List<Article> articles, List<BigDecimal> qtys) {
		// The customer initialises the sale, then date, type, status and payment type are set. A
		// customer without a payment type gets invoice.
		Sale sale = new Sale();
		sale.init(customer);
		sale.date = date;
		sale.saleType = Sale.SaleType.delivery;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = customer.paymentType != null ? customer.paymentType : Person.PaymentType.invoice;
		sale.address = customer.address.toLine();
		// Positions are built by index, so qtys must be at least as long as articles, or qtys.get
		// throws IndexOutOfBoundsException. Extra quantities are ignored.
		for (int i = 0; i < articles.size(); i++) {
			SalePosition position = new SalePosition();
			// The position points to its sale before the article and quantity are set.
			position.sale = sale;
			position.setArticle(articles.get(i), qtys.get(i));
			BusinessPosition.addPosition(sale.positions, position);
		}
		// The saved sale replaces the local one, so the delivery below is derived from the stored
		// document.
		sale = new SaveDocumentTransaction<>(sale).execute();
		// Wie beim Erfassen im Verkauf gehört zum Auftrag mit Lieferung eine offene Lieferung
		new SaveDocumentTransaction<Delivery, DeliveryPosition>(Delivery.deliveryFromSale(sale)).execute();
		// Only the sale is returned. The delivery saved with it is not handed back.
		return sale;
	}
}
