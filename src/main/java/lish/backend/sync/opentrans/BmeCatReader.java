/*
 * Reads a BMEcat supplier catalog into one SupplierAssortment and a list of
 * SupplierAssortmentArticle objects that all reference it. HEADER fills the assortment's name,
 * version, currency and date. T_NEW_CATALOG, T_UPDATE_PRODUCTS and T_UPDATE_PRICES yield the
 * articles with their details and prices. A price without its own currency takes the assortment
 * currency as it stands when the price is read, so a HEADER appearing after the articles leaves
 * that currency null. Callers construct the reader, call read(), then use both getters.
 */
package lish.backend.sync.opentrans;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.article.SupplierAssortmentArticlePrice;

import org.minimalj.util.StringUtils;

/**
 * Liest einen Lieferanten-Katalog im Format BMEcat (Version 1.2 mit ARTICLE und 2005 mit
 * PRODUCT). Der Katalog-Kopf ergibt das SupplierAssortment, jeder Artikel einen
 * SupplierAssortmentArticle, der auf dieses Assortment verweist.
 */
public class BmeCatReader extends AbstractXmlReader {

	/**
	 * One instance per reader; every article read points to it, so header values set later still
	 * show through those references.
	 */
	private final SupplierAssortment assortment = new SupplierAssortment();
	private final List<SupplierAssortmentArticle> articles = new ArrayList<>();

	public BmeCatReader(InputStream inputStream) {
		super(inputStream);
	}

	public BmeCatReader(Reader reader) {
		super(reader);
	}

	public SupplierAssortment getAssortment() {
		return assortment;
	}

	public List<SupplierAssortmentArticle> getArticles() {
		return articles;
	}

	@Override
	public void read() {
		handle(el -> {
			if ("BMECAT".equals(el)) read_BMECAT();
			else skip();
		});
	}

	private void read_BMECAT() {
		handle(el -> {
			if ("HEADER".equals(el)) read_HEADER();
			else if ("T_NEW_CATALOG".equals(el) || "T_UPDATE_PRODUCTS".equals(el) || "T_UPDATE_PRICES".equals(el)) read_T_CATALOG();
			else skip();
		});
	}

	private void read_HEADER() {
		handle(el -> {
			if ("CATALOG".equals(el)) read_CATALOG();
			else if ("GENERATION_DATE".equals(el)) {
				LocalDateTime generationDate = read_GENERATION_DATE();
				// GENERATION_DATE only fills an empty date. A CATALOG DATETIME of type
				// generation_date or without a type overwrites it unconditionally, so DATETIME
				// wins in either order.
				if (assortment.dateTime == null) assortment.dateTime = generationDate;
			} else skip();
		});
	}

	private void read_CATALOG() {
		handleElement(el -> {
			String e = name(el);
			if ("CATALOG_NAME".equals(e)) {
				String name = readString();
				// bei mehrsprachigen Katalogen gilt der erste Name
				if (assortment.name == null) assortment.name = name;
			} else if ("CATALOG_VERSION".equals(e)) assortment.catalogVersion = readString();
			else if ("CURRENCY".equals(e)) assortment.currency = readString();
			else if ("DATETIME".equals(e)) {
				// The type attribute must be read before read_DATETIME consumes the element's
				// children.
				String type = attribute(el, "type");
				LocalDateTime dateTime = read_DATETIME();
				if (type == null || "generation_date".equals(type)) assortment.dateTime = dateTime;
			} else skip();
		});
	}

	/**
	 * z.B. 2023-01-10T10:00:00+01:00, die Zeitzone wird ignoriert
	 */
	private LocalDateTime read_GENERATION_DATE() {
		String s = readString();
		if (StringUtils.isEmpty(s)) return null;
		s = s.replace(' ', 'T');
		if (s.length() >= 19) {
			// An ISO value with an offset is cut to its first 19 characters, i.e. date and time to
			// the second, so the zone is dropped without converting the time.
			return LocalDateTime.parse(s.substring(0, 19));
		} else {
			// Values shorter than 19 characters are read as a date from their first 10 characters
			// at midnight, so a time given only to the minute is lost. Fewer than 10 valid date
			// characters make LocalDate.parse throw.
			return LocalDate.parse(s.substring(0, Math.min(10, s.length()))).atStartOfDay();
		}
	}

	/**
	 * DATETIME enthält DATE und optional TIME (und TIMEZONE, die ignoriert wird).
	 */
	private LocalDateTime read_DATETIME() {
		LocalDate[] date = new LocalDate[1];
		LocalTime[] time = new LocalTime[1];
		handle(el -> {
			if ("DATE".equals(el)) date[0] = readDate();
			else if ("TIME".equals(el)) {
				String s = readString();
				// LocalTime.parse accepts only ISO times such as hh:mm or hh:mm:ss; anything else
				// throws.
				if (!StringUtils.isEmpty(s)) time[0] = LocalTime.parse(s);
			} else skip();
		});
		if (date[0] == null) return null;
		// Without a TIME the date is taken at midnight; without a DATE the whole value is null,
		// even when a TIME was given.
		return time[0] != null ? date[0].atTime(time[0]) : date[0].atStartOfDay();
	}

	private void read_T_CATALOG() {
		handle(el -> {
			if ("PRODUCT".equals(el) || "ARTICLE".equals(el)) {
				SupplierAssortmentArticle article = read_PRODUCT();
				// An article without a supplier key is read fully but then discarded, including
				// its prices.
				if (!StringUtils.isEmpty(article.supplierKey)) {
					articles.add(article);
				}
			} else skip();
		});
	}

	private SupplierAssortmentArticle read_PRODUCT() {
		SupplierAssortmentArticle article = new SupplierAssortmentArticle();
		article.supplierAssortment = assortment;
		handle(el -> {
			if ("SUPPLIER_PID".equals(el) || "SUPPLIER_AID".equals(el)) article.supplierKey = readString();
			else if ("PRODUCT_DETAILS".equals(el) || "ARTICLE_DETAILS".equals(el)) read_PRODUCT_DETAILS(article);
			else if ("PRODUCT_PRICE_DETAILS".equals(el) || "ARTICLE_PRICE_DETAILS".equals(el)) read_PRODUCT_PRICE_DETAILS(article);
			else skip();
		});
		return article;
	}

	private void read_PRODUCT_DETAILS(SupplierAssortmentArticle article) {
		handleElement(el -> {
			String e = name(el);
			if ("DESCRIPTION_SHORT".equals(e)) {
				String name = readString();
				// Only the first short and first long description are kept, matching the
				// first-name rule for multilingual catalogs.
				if (article.name == null) article.name = name;
			} else if ("DESCRIPTION_LONG".equals(e)) {
				String description = readString();
				if (article.description == null) article.description = description;
			} else if ("INTERNATIONAL_PID".equals(e)) {
				String type = attribute(el, "type");
				// The value is read before the type check so that the element is consumed even
				// when its type is ignored.
				String barcode = readString();
				// The type match is case-insensitive; types other than gtin or ean are ignored.
				// The first accepted barcode wins, whether it comes from INTERNATIONAL_PID or EAN.
				if (type == null || "gtin".equalsIgnoreCase(type) || "ean".equalsIgnoreCase(type)) {
					if (article.barcode == null) article.barcode = barcode;
				}
			} else if ("EAN".equals(e)) {
				// BMEcat 1.2
				String barcode = readString();
				if (article.barcode == null) article.barcode = barcode;
			} else if ("MANUFACTURER_PID".equals(e) || "MANUFACTURER_AID".equals(e)) article.manufacturerKey = readString();
			else if ("MANUFACTURER_NAME".equals(e)) article.manufacturerName = readString();
			else skip();
		});
	}

	/**
	 * Alle Preise eines PRODUCT_PRICE_DETAILS gelten im gleichen Zeitraum (DATETIME mit
	 * valid_start_date und valid_end_date).
	 */
	private void read_PRODUCT_PRICE_DETAILS(SupplierAssortmentArticle article) {
		// Index 0 holds the start and index 1 the end. Dates are applied only after the loop, so a
		// DATETIME following the prices still covers them.
		LocalDate[] validity = new LocalDate[2];
		List<SupplierAssortmentArticlePrice> prices = new ArrayList<>();
		handleElement(el -> {
			String e = name(el);
			if ("DATETIME".equals(e)) {
				String type = attribute(el, "type");
				LocalDateTime dateTime = read_DATETIME();
				LocalDate date = dateTime != null ? dateTime.toLocalDate() : null;
				if ("valid_start_date".equals(type)) validity[0] = date;
				else if ("valid_end_date".equals(type)) validity[1] = date;
			} else if ("PRODUCT_PRICE".equals(e) || "ARTICLE_PRICE".equals(e)) {
				String priceType = attribute(el, "price_type");
				SupplierAssortmentArticlePrice price = read_PRODUCT_PRICE();
				// nrp ist die Preisempfehlung für den Endkunden, kein Einkaufspreis
				if (!"nrp".equals(priceType) && price.price != null) {
					prices.add(price);
				}
			} else skip();
		});
		for (SupplierAssortmentArticlePrice price : prices) {
			// Every price of this block gets the same period; a missing start or end stays null.
			price.from = validity[0];
			price.to = validity[1];
			article.prices.add(price);
		}
	}

	private SupplierAssortmentArticlePrice read_PRODUCT_PRICE() {
		SupplierAssortmentArticlePrice price = new SupplierAssortmentArticlePrice();
		handle(el -> {
			if ("PRICE_AMOUNT".equals(el)) price.price = readBigDecimal();
			else if ("PRICE_CURRENCY".equals(el)) price.currency = readString();
			else if ("LOWER_BOUND".equals(el)) price.minQty = readBigDecimal();
			else skip();
		});
		if (price.currency == null) {
			price.currency = assortment.currency;
		}
		// ohne Staffel gilt der Preis ab einer Einheit
		if (price.minQty == null) {
			// Example: a price without LOWER_BOUND gets minQty 1, so it applies from a single
			// unit.
			price.minQty = BigDecimal.ONE;
		}
		return price;
	}
}
