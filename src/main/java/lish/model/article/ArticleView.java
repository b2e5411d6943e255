/*
 * Flat editing and list view of an article that combines its base data, stock quantities and
 * prices, plus transient fields holding the loaded Article variants, images and detail objects.
 * copyValuesFromPrototypes fills variants from their prototypes. validate checks that the unsaved
 * variants in articles do not repeat a number and variant pair.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class ArticleView implements Validation {

	public static final ArticleView $ = Keys.of(ArticleView.class);

	public Integer articleBaseId;
	public Integer articleId;
	
	public Boolean active;	
	public ArticleBase.ArticleType type;

	@Width(70)
	@Size(255)
	public String number;

	@Size(255)
	public String barcode;

	@Width(250)
	@Size(255)
	public String name;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	public ArticleBase.StockHandling stockHandling = ArticleBase.StockHandling.none;

	public ArticleBase.SerialNumberHandling serialNumberHandling = ArticleBase.SerialNumberHandling.none;

	public BigDecimal minimalQty;

	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	public Integer weight;

	public Integer volume;

	@Size(255)
	public String variant;

	public ArticleUnit articleUnit;
	
	public BigDecimal partQty;

	@Width(50)
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@Width(50)
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyReserved;

	@Width(50)
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyPurchaseOpen;

	@Width(50)
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtySum;

	@Decimal(2)
	public BigDecimal uvp;
	
	@Decimal(2)
	public BigDecimal price;
	
	@Decimal(2)
	public BigDecimal purchasePrice;
	
	@Decimal(2)
	public BigDecimal costPrice;

	public LocalDateTime lastUpdate;
	
	@Width(50)
	public String getUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "unit");
		}
		StringBuilder s = new StringBuilder();
		if (partQty != null && partQty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(partQty, Keys.getProperty($.partQty)));
		}
		if (articleUnit != null) {
			s.append(" ").append(articleUnit.render());
		}
		return s.toString();
	}

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}
	
	// only articles with quantity based stock handling can be stocked
	public boolean isStockable() {
		// type must be set here; the type must be an article and the handling qty or qtyAndCharge.
		if (type.isArticle() && (stockHandling == ArticleBase.StockHandling.qty || stockHandling == ArticleBase.StockHandling.qtyAndCharge)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Final, so it is filled in place; validate and copyValuesFromPrototypes both read this list.
	 */
	public transient final List<Article> articles = new ArrayList<Article>();
	
	public transient List<ArticleImage> images;
	
	public transient Article article;
	
	public transient ArticleDetailView detail;
	
	public transient ArticleBase articleBase;
	
	public void copyValuesFromPrototypes() {
		copyValuesFromPrototypes(articles);
	}
	
	private void copyValuesFromPrototypes(List<Article> articles) {
		// Articles without a prototype are left unchanged.
		for (Article article : articles) {
			if (article.hasPrototype()) {
				article.copyFromPrototype();
			}
		}
	}

	// new articles must not share the same number and variant
	@Override
	public List<ValidationMessage> validate() {
		// An article counts as new when its id is null or not positive. Every ordered pair of new
		// articles is checked, so one clash yields two messages, each on the variant of the other
		// index. New articles 0 and 2 sharing number and variant get messages on
		// articles[2].variant and articles[0].variant; no clash returns an empty list.
		List<ValidationMessage> result = new ArrayList<>();
		for (int i = 0; i<articles.size(); i++) {
			Article articleI = articles.get(i);
			if (articleI.id == null || articleI.id <= 0) {
				for (int j = 0; j<articles.size(); j++) {
					Article articleJ = articles.get(j);
					if (i != j && (articleJ.id == null || articleJ.id <= 0)) {
						if (StringUtils.equals(articleI.number, articleJ.number)) {
							if (StringUtils.equals(articleI.variant, articleJ.variant)) {
								result.add(Validation.createInvalidValidationMessage(new ChainedProperty(new ChainedProperty(Keys.getProperty($.articles), new Validator.IndexProperty(j)), Keys.getProperty(Article.$.variant))));
							}
						}
					}
				}
			}
		}
		return result;
	}
}
