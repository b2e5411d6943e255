/*
 * Holds one sellable or purchasable article: identifying texts and codes, a shared ArticleBase,
 * dimensions, prices, and lists of parts, images, price rules and supplier offers. The first entry
 * of parts decides whether it is a package or a bundle. getPrice picks a sale or purchase lookup
 * by document type; both filter a price list, fall back to the default currency, sort, take the
 * first match or a stored price, and convert by exchange rate. validate checks the barcode
 * setting, then number/variant uniqueness through a cached backend query. Transient fields carry
 * editor-only state such as prototype selection and stock quantities.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessDocument;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Article extends Dbo implements Rendering, Validation {
	/**
	 * Key object: property references such as Article.$.number are taken from it, for example in
	 * the uniqueness query below.
	 */
	public static final Article $ = Keys.of(Article.class);

	@SuppressWarnings("hiding")
	public Integer id;

	public static AtomicInteger NEXT_TEMP_ID = new AtomicInteger(-1);

	@Size(255)
	@Searched
	@NotEmpty
	@Comment("number mit variant muss eindeutig sein.")
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@Size(255)
	@Searched
	public String manufacturerKey;

	@Size(255)
	@Searched
	public String barcode;

	@NotEmpty
	public ArticleBase articleBase;

	@Size(255)
	@Comment("Falls mehrere Werte durch ein / getrennt.")
	public String variant;

	public transient Selection<Article> packageArticleSelection;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal packageQty;

	public transient ArticleUniqueValidation articleUniqueValidation;

	/**
	 * On the key object this returns a property handle via Keys.methodOf, so the getter can serve
	 * as a property; otherwise it returns the first part, or null when parts is empty. It does not
	 * check isPackage, so a bundle's first part is returned as well.
	 */
	public ArticlePart getPackagePart() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "packagePart");
		} else {
			if (!parts.isEmpty()) {
				return parts.get(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * Alias of number under a package-specific property; the setter below writes number too, so
	 * both edit the same value.
	 */
	@Size(255)
	public String getPackageNumber() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "packageNumber");
		} else {
			return number;
		}
	}

	public void setPackageNumber(String number) {
		this.number = number;
	}

	/**
	 * Alias of name, mirrored by setPackageName in the same way.
	 */
	@Size(255)
	public String getPackageName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "packageName");
		} else {
			return name;
		}
	}

	public void setPackageName(String name) {
		this.name = name;
	}

	/**
	 * Only the first part's isPackage flag is consulted. With no parts, isPackage and isBundle are
	 * both false; with parts, exactly one of them is true.
	 */
	public boolean isPackage() {
		if (!parts.isEmpty() && parts.get(0).isPackage) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBundle() {
		if (!parts.isEmpty() && !parts.get(0).isPackage) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For a package this is the reference held by the first part, i.e. the contained article; any
	 * other article returns a new view of itself.
	 */
	public ArticleRef getUnpackedArticle() {
		if (isPackage()) {
			return getPackagePart().part;
		} else {
			return ViewUtils.view(this, new ArticleRef());
		}
	}

	// Prototype Values

	public transient Boolean hasPrototype;
	
	@Enabled("hasPrototype")
	public transient Selection<Article> prototypeSelection;

	@Comment("Ist ein Prototyp gesetzt dann werden von diesem die Preise und Grössen übernommen. Das geschieht aber nicht automatisch, sondern muss beim Speichern des Prototyps nachgezogen werden.")
	public ArticlePrototype prototype;

	/**
	 * The transient flag, when set, overrides the persisted state; otherwise a stored prototype
	 * means true.
	 */
	public boolean hasPrototype() {
		if (hasPrototype != null) {
			return hasPrototype;
		} else if (prototype != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires prototype to be non-null. Dimensions are deep-copied into the existing final object
	 * rather than shared; price and purchasePrice come from the fields ArticlePrototype inherits
	 * from ArticleRef. Later changes to the prototype article are not carried over; as the field
	 * comment says, this call must be repeated.
	 */
	public void copyFromPrototype() {
		CloneHelper.deepCopy(prototype.articleDimensions, articleDimensions);
		weight = prototype.weight;
		volume = prototype.volume;
		uvp = prototype.uvp;
		price = prototype.price;
		purchasePrice = prototype.purchasePrice;
		costPrice = prototype.costPrice;
		minimalQty = prototype.minimalQty;
	}

	/**
	 * Stores a view of the given article and copies its values at once. Passing null only clears
	 * the reference; values already copied stay.
	 */
	public void setPrototype(Article prototype) {
		if (prototype != null) {
			this.prototype = ViewUtils.view(prototype, new ArticlePrototype());
			copyFromPrototype();
		} else {
			this.prototype = null;
		}
	}

	@Enabled("!hasPrototype")
	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	/**
	 * Holds the fields copyFromPrototype reads, plus the identifying and price fields inherited
	 * from ArticleRef.
	 */
	public static class ArticlePrototype extends ArticleRef {
		public final ArticleDimensions articleDimensions = new ArticleDimensions();
		public Integer weight;
		public Integer volume;

		public BigDecimal uvp;
		public BigDecimal costPrice;
		public BigDecimal minimalQty;
	}

	@Enabled("!hasPrototype")
	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
	public Integer weight;

	@Enabled("!hasPrototype")
	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer). Anzeige erfolgt eventuell in Liter (1000) oder Kubikmeter (1000000)")
	public Integer volume;

	// Bundles

	public final List<ArticlePart> parts = new ArrayList<>();

	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal price;

	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal purchasePrice;

	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal costPrice;

	@Decimal(2)
	@Enabled("!hasPrototype")
	@Comment("Unverbindliche Preisempfehlung")
	public BigDecimal uvp;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Bestand (ohne verpackte Einheiten). Wird bei jeder neuen StockTrx aktualisiert")
	public BigDecimal qty;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Wieviel ist der minimale Bestand bevor ein Bestellvorschlag angzeigt wird")
	@Enabled("!hasPrototype")
	public BigDecimal minimalQty;

	public final List<ArticleImage> images = new ArrayList<>();

	public final List<ArticlePrice> prices = new ArrayList<>();

	public final List<SupplierArticle> supplierArticles = new ArrayList<>();

	@Visible("stockQtyVisible")
	public transient ArticleStockQty stockQty;

	/**
	 * Editor model for stock quantities; it is transient in Article and shown only when
	 * stockQtyVisible is true.
	 */
	public static class ArticleStockQty implements Validation {
		public static final ArticleStockQty $ = Keys.of(ArticleStockQty.class);

		@Size(255)
		public String unit;

		public BigDecimal stockQty;

		public List<StockQty> stockQtys;
		
		private transient List<Stock.StockRef> stocks;

		/**
		 * Loads active stocks of type stock or place on first call and keeps them for the lifetime
		 * of this object, so later calls see no newly activated stocks.
		 */
		public List<Stock.StockRef> getStocks() {
			if (stocks == null) {
				stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
			}
			return stocks;
		}

		public int getCompanyStockCount() {
			return getStocks().size();
		}

		/**
		 * True for up to six stocks; seven or more returns false.
		 */
		public boolean showAllStocks() {
			if (getStocks().size() <= 6) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Compares every pair of entries; two entries clash when both stock and stockItem are
		 * equal by id. Each clashing entry gets one message on its own stock field, then the inner
		 * loop stops, so entries A, B, A yield messages at indexes 0 and 2. A null list gives an
		 * empty result.
		 */
		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> messages = new ArrayList<>();
			if (stockQtys != null) {
				StockQty stockQtyI, stockQtyJ;
				for (int i = 0; i < stockQtys.size(); i++) {
					stockQtyI = stockQtys.get(i);
					for (int j = 0; j < stockQtys.size(); j++) {
						stockQtyJ = stockQtys.get(j);
						if (i != j && EqualsHelper.equalsById(stockQtyI.stock, stockQtyJ.stock)
								&& EqualsHelper.equalsById(stockQtyI.stockItem, stockQtyJ.stockItem)) {
							String message = "Doppeltes Lager";
							messages.add(new ValidationMessage(
									new ChainedProperty(
											new ChainedProperty(Keys.getProperty($.stockQtys),
													new Validator.IndexProperty(i)),
											Keys.getProperty(StockQty.$.stock)),
									message));
							break;
						}
					}
				}
				return messages;
			} else {
				return messages;
			}
		}
	}

	/**
	 * Offer, Sale and Invoice use the sale price rules with the document's date, tariff and
	 * currency; Purchase and Bill use the supplier offers for the document's person. Any other
	 * document gets purchasePrice as is, without currency conversion.
	 */
	public BigDecimal getPrice(BigDecimal qty, BusinessDocument document) {
		if (document instanceof Offer || document instanceof Sale || document instanceof Invoice) {
			return getPriceSale(qty, document.date, document.tariff, document.currency);
		} else if (document instanceof Purchase || document instanceof Bill) {
			return getPricePurchase(qty, document.getPerson(), document.currency);
		} else {
			return purchasePrice;
		}
	}

	/**
	 * Takes the matching ArticlePrice entries, retrying with the default currency when none match
	 * the requested one. Stream.toList gives an unmodifiable list, so it is copied before sorting
	 * by natural order; the first entry after sorting wins.
	 */
	public BigDecimal getPriceSale(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		List<ArticlePrice> prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, currency)).toList();
		// fall back to prices in the default currency
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}

		BigDecimal price = null;
		String priceCcy = null;
		if (!prices.isEmpty()) {
			ArticlePrice articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else if (tariff != null) {
			BigDecimal basePrice = switch (tariff.base) {
			case uvp -> this.uvp;
			case price -> this.price;
			case purchasePrice, specialPrice -> purchasePrice;
			default -> throw new IllegalArgumentException("Unexpected value: " + tariff.base);
			};
			price = tariff.calc(basePrice);
			priceCcy = Settings.get().currency;
		} else {
			price = this.price;
			priceCcy = Settings.get().currency;
		}

		// Converts only when the found price's currency differs from the requested one,
		// multiplying by that currency's rate; e.g. 10 with a rate of 0.9 gives 9.
		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	/**
	 * Same scheme as getPriceSale over supplierArticles, matched by quantity, supplier and
	 * currency; without a match it falls back to purchasePrice in the default currency.
	 */
	private BigDecimal getPricePurchase(BigDecimal qty, PersonView supplier, String currency) {
		List<SupplierArticle> prices = supplierArticles.stream().filter(p -> p.matches(qty, supplier, currency)).toList();
		// fall back to prices in the default currency
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = supplierArticles.stream().filter(p -> p.matches(qty, supplier, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}

		BigDecimal price = null;
		String priceCcy = null;
		if (!prices.isEmpty()) {
			SupplierArticle articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else {
			price = purchasePrice;
			priceCcy = Settings.get().currency;
		}

		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	/**
	 * True when the given article is this article's prototype or a direct part, compared by id;
	 * nested parts are not searched. An article without id never matches.
	 */
	public boolean containsPart(Article article) {
		if (article != null && article.id != null) {
			if (prototype != null && article.id.equals(prototype.id)) {
				return true;
			}
			return parts.stream().anyMatch(p -> article.id.equals(p.part.id));
		} else {
			return false;
		}
	}

	public boolean stockQtyVisible() {
		if (stockQty == null || (stockQty.getCompanyStockCount() <= 0 && stockQty.stockQtys.isEmpty())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * When the settings demand a barcode and it is empty, only that message is returned and the
	 * uniqueness query is skipped. The checker is kept in a transient field so its cache lasts
	 * across repeated validations of the same instance.
	 */
	@Override
	public List<ValidationMessage> validate() {
		if (Settings.get().barcodeNotEmpty && StringUtils.isEmpty(barcode)) {
			return List.of(Validation.createEmptyValidationMessage($.barcode));
		}

		if (articleUniqueValidation == null) {
			articleUniqueValidation = new ArticleUniqueValidation();
		}
		return articleUniqueValidation.validate(this);
	}

	/**
	 * Caches the result of the backend query that checks number plus variant for uniqueness.
	 */
	public static class ArticleUniqueValidation {
		/**
		 * Two seconds in nanoseconds.
		 */
		private static final long CACHE_EXPIRATION_NANOS = 2_000_000_000;

		private Article lastArticle;
		private String lastValidatedNumber;
		private String lastValidatedVariant;
		private long lastValidation = 0L;
		private boolean valid = true;

		public List<ValidationMessage> validate(Article article) {
			// Returns null when number or variant already fails value checks, leaving those to
			// other validations.
			if (article == null || !InvalidValues.isValid(article.number) || InvalidValues.isInvalid(article.variant)) {
				return null;
			}

			long currentTime = System.nanoTime();
			// The second test treats a current System.nanoTime lower than the stored one as
			// expired.
			boolean cacheExpired = currentTime - lastValidation > CACHE_EXPIRATION_NANOS || currentTime < lastValidation;
			// Re-queries when the instance, number or variant changed, on the first call, or after
			// expiry; otherwise the stored result is reused, so a conflicting article saved
			// meanwhile may show up only after two seconds.
			if (article != lastArticle || !StringUtils.equals(lastValidatedNumber, article.number) || !StringUtils.equals(lastValidatedVariant, article.variant) || lastValidation == 0 || cacheExpired) {
				lastArticle = article;
				lastValidatedNumber = article.number;
				lastValidatedVariant = article.variant;
				lastValidation = currentTime;

				List<Article> sameArticles = Backend.find(Article.class, By.field(Article.$.number, article.number).and(By.field(Article.$.variant, article.variant)));
				// Unique when nothing matches, or when the article is saved and every match is
				// itself. An unsaved article with any match, e.g. a second new article with number
				// A1 and no variant while A1 exists, is invalid.
				valid = sameArticles.isEmpty() || (article.id != null && sameArticles.stream().allMatch(a -> EqualsHelper.equalsById(a, article)));			
			}
			return valid ? List.of() : List.of(Validation.createInvalidValidationMessage($.number));
		}
	}

	@Override
	public CharSequence render() {
		return render(name, number);
	}

	/**
	 * Gives "number - name", e.g. "A1 - Bolt", or just the number when name is empty.
	 */
	public static CharSequence render(String name, String number) {
		if (StringUtils.isEmpty(name)) {
			return number;
		} else {
			StringBuilder s = new StringBuilder();
			s.append(number).append(" - ").append(name);
			return s;
		}
	}

	/**
	 * Requires articleBase to be set; the unit lives in the shared base data.
	 */
	public ArticleUnit getArticleUnit() {
		return articleBase.articleUnit;
	}

	/**
	 * The prototype's number when one is set, else this article's own.
	 */
	public String getPrototypeNumber() {
		if (prototype != null) {
			return prototype.number;
		} else {
			return number;
		}
	}

	/**
	 * Lightweight reference to an article; ViewUtils.view fills it from the same-named fields of a
	 * full Article.
	 */
	public static class ArticleRef implements View<Article>, Rendering {
		public static final ArticleRef $ = Keys.of(ArticleRef.class);

		public Integer id;
		public String barcode;

		@Width(70)
		public String number;

		@Width(250)
		public String name;

		public String variant;

		public BigDecimal price;
		public BigDecimal purchasePrice;

		@Override
		public CharSequence render() {
			return Article.render(name, number);
		}

		public static ArticleRef of(Article article) {
			return ViewUtils.view(article, new ArticleRef());
		}
	}

	/**
	 * Joins non-blank values with " / " in order, skipping blank ones: ("red", "", "XL") gives
	 * "red / XL". With no or only blank values, variant becomes null.
	 */
	public void setVariant(String... variantValues) {
		variant = null;
		for (String variantValue : variantValues) {
			if (!StringUtils.isBlank(variantValue)) {
				if (variant != null) {
					variant += " / " + variantValue;
				} else {
					variant = variantValue;
				}
			}
		}
	}

}
