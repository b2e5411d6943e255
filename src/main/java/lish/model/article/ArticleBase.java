/*
 * Holds article data that several Article records share: type, description, VAT settings, stock
 * and serial-number handling, unit, minimum quantity and booking accounts. Small predicates turn
 * the enum fields into decisions: ArticleType picks revenue and expense accounts from
 * Account.get(), and stockable gates whether serial-number handling can be edited.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.common.DboBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * 
 * Allgemeine Artikeldaten, die bei allen Variationen gelten
 * 
 */
@Comment("Mehrere Article können die gleiche ArticleBase teilen")
public class ArticleBase extends DboBase {

	/**
	 * Only qty and qtyAndCharge count as stockable; qtyAndCharge alone adds charges.
	 */
	public enum StockHandling {
		none, qty, qtyAndCharge, availability
	}
	
	public enum SerialNumberHandling {
		none, // Keine Seriennummer
		inStock, // Seriennummer muss sich beim Wareneingang befinden
		onDelivery; // Seriennummer darf auch erst bei Lieferung verknüpft werden
	}

	public enum ArticleType {
		article(), // normaler Atikel
		uniqueArticle(), // einzigartiger Artikel
		service(); // Dienstleistung

		/**
		 * Both physical article kinds count; service does not.
		 */
		public boolean isArticle() {
			if (this == ArticleType.article || this == ArticleType.uniqueArticle) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The revenue and expense accounts come from the global Account settings, split only into
		 * article and service.
		 */
		public Account getRevenueAccount() {
			return isArticle() ? Account.get().revenueArticle : Account.get().revenueService; 
		}

		public Account getExpenseAccount() {
			return isArticle() ? Account.get().expenseArticle : Account.get().expenseService;
		}
	}

	public static final ArticleBase $ = Keys.of(ArticleBase.class);

	@SuppressWarnings("hiding")
	public Integer id;

	@NotEmpty
	public ArticleType type = ArticleType.article;

	@Size(64000)
	@Searched
	@Comment("In bmecat: Format: The following HTML tags are supported: <b> for bold, <i> for italic, <p> for paragraphs, <br> for line break and <ul>/<li> for lists. In document to transfer these, the characters '>‘ and '<‘ must be enclosed in quotation marks, or the BMEcat DTD will not be accepted by the XML parser")
	public String description;

	public VariantSchema variantSchema;
	public ArticleBrand articleBrand;
	public ArticleGroup articleGroup;
	public SalesCategory salesCategory;

	@NotEmpty
	public VatType vatType = VatType.included;

	@NotEmpty
	public Vat vat;

	/**
	 * True for every vatType other than excluded, so also when vatType is null.
	 */
	public boolean priceInclVat() {
		if (vatType != VatType.excluded) {
			return true;
		}
		return false;
	}

	@NotEmpty
	public StockHandling stockHandling = StockHandling.none;
	
	
	public boolean hasCharges() {
		if (stockHandling == StockHandling.qtyAndCharge) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean stockable() {
		if (stockHandling == StockHandling.qty || stockHandling == StockHandling.qtyAndCharge) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Editable only while stockable() holds, i.e. for qty or qtyAndCharge.
	 */
	@Enabled("stockable")
	@NotEmpty
	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;
	
	@NotEmpty
	public ArticleUnit articleUnit;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty = BigDecimal.ONE;

	@Size(2)
	public String countryOfOrigin;

	@Comment("Veröffentlichungsdatum aus Sicht des Herstellers")
	public LocalDate releaseDate;

	@Comment("Konto Erlöse")
	@NotEmpty
	public Account accountRevenue;

	@Comment("Konto Aufwand")
	@NotEmpty
	public Account accountExpense;

	/**
	 * Narrower than ArticleType.isArticle: uniqueArticle returns false here.
	 */
	public boolean isArticle() {
		if (this.type == ArticleType.article) {
			return true;
		} else {
			return false;
		}
	}

}
