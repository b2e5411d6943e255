/*
 * Fills a development repository with demo data for a dance shop through the creation helpers
 * inherited from DevDataCreator. It first creates two suppliers and four customers, one of them a
 * company. Then it creates eight stock articles, each tied to a supplier, and two services without
 * a supplier. Last come four sales that refer to these persons and articles. The order matters
 * because every sale needs the Person and Article objects returned by the earlier calls.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.person.Person;

/*

 ! Nur fuer Entwicklungsumgebung !

 Demo Daten fuer einen Tanzshop: Tanzschuhe, Bekleidung, Zubehoer und Dienstleistungen.

 */
public class TanzshopDataCreator extends DevDataCreator {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(TanzshopDataCreator.class.getName());

	/**
	 * Runs as a transaction with result type Void, so the only possible return value is null.
	 */
	@Override
	public Void execute() {
		LOG.info("Erstelle Demo Daten Tanzshop");
		Person shoeSupplier = createSupplier("Tanzschuh Manufaktur GmbH", "Schuhmachergasse 4", "4051", "Basel", "bestellung@tanzschuh-manufaktur.ch");
		Person clothingSupplier = createSupplier("Dance Wear AG", "Seestrasse 88", "8800", "Thalwil", "verkauf@dancewear.ch");

		Person studio = createCompanyCustomer("Tanzschule Rhythmus", "Tanzweg 1", "8004", "Zürich", "info@tanzschule-rhythmus.ch");
		Person customer1 = createCustomer("Laura", "Keller", "Rosenweg 9", "8400", "Winterthur", "laura.keller@example.ch");
		Person customer2 = createCustomer("Marco", "Bianchi", "Via Cantonale 21", "6900", "Lugano", "marco.bianchi@example.ch");
		Person customer3 = createCustomer("Sandra", "Huber", "Lindenstrasse 14", "9000", "St. Gallen", "sandra.huber@example.ch");

		// Stock articles pass a supplier and three amounts. The services further down pass null
		// for the supplier and for the first and third amount, which leaves only the middle one.
		ArticleBase.ArticleType article = ArticleBase.ArticleType.article;
		Article standardDamen = createArticle("Tanzschuh Standard Damen, Satin", article, shoeSupplier, new BigDecimal("58.00"), new BigDecimal("129.00"), new BigDecimal("12"));
		Article lateinDamen = createArticle("Tanzschuh Latein Damen, 7.5 cm Absatz", article, shoeSupplier, new BigDecimal("62.00"), new BigDecimal("139.00"), new BigDecimal("10"));
		Article standardHerren = createArticle("Tanzschuh Standard Herren, Lack", article, shoeSupplier, new BigDecimal("65.00"), new BigDecimal("149.00"), new BigDecimal("8"));
		Article ballett = createArticle("Ballettschläppchen Leder", article, shoeSupplier, new BigDecimal("12.50"), new BigDecimal("29.90"), new BigDecimal("25"));
		Article kleid = createArticle("Latein Tanzkleid mit Fransen", article, clothingSupplier, new BigDecimal("45.00"), new BigDecimal("99.00"), new BigDecimal("6"));
		Article rock = createArticle("Übungsrock Chiffon", article, clothingSupplier, new BigDecimal("18.00"), new BigDecimal("39.00"), new BigDecimal("15"));
		Article buerste = createArticle("Schuhbürste für Wildledersohlen", article, shoeSupplier, new BigDecimal("3.20"), new BigDecimal("8.50"), new BigDecimal("40"));
		Article absatzschoner = createArticle("Absatzschoner, 1 Paar", article, shoeSupplier, new BigDecimal("1.10"), new BigDecimal("4.50"), new BigDecimal("60"));

		ArticleBase.ArticleType service = ArticleBase.ArticleType.service;
		Article reparatur = createArticle("Schuhreparatur Sohle", service, null, null, new BigDecimal("35.00"), null);
		Article privatstunde = createArticle("Privatstunde 60 Minuten", service, null, null, new BigDecimal("90.00"), null);

		// Each sale pairs its article list with a value list by position, so both lists must have
		// the same length. The dates 30, 12 and 5 days back, plus today, keep the demo sales
		// recent relative to the day the data is created.
		createSale(studio, LocalDate.now().minusDays(30), List.of(ballett, buerste, absatzschoner), List.of(new BigDecimal("10"), new BigDecimal("5"), new BigDecimal("20")));
		createSale(customer1, LocalDate.now().minusDays(12), List.of(lateinDamen, kleid), List.of(BigDecimal.ONE, BigDecimal.ONE));
		createSale(customer2, LocalDate.now().minusDays(5), List.of(standardHerren, reparatur), List.of(BigDecimal.ONE, BigDecimal.ONE));
		createSale(customer3, LocalDate.now(), List.of(standardDamen, rock, privatstunde), List.of(BigDecimal.ONE, new BigDecimal("2"), BigDecimal.ONE));
		return null;
	}
}
