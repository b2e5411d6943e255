/*
 * Wraps a Charge, a SerializedArticle, or both, under one shared id. Instances from the two
 * factories hold unsaved objects and no id. getOrCreate resolves or creates the persisted objects
 * and sets the id. Stored instances read both parts lazily through load. render joins the charge
 * and serial numbers.
 */
package lish.model.stock;

import java.time.LocalDate;

import lish.model.article.Article;

import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.Repository;
import org.minimalj.util.StringUtils;

public class StockItem implements Rendering {
	
	public static final StockItem $ = Keys.of(StockItem.class);
	
	/**
	 * Nur id darf persistiert werden, charge und serializedArticle von StockItem
	 * identifizieren sich über dieselbe id.
	 */
	
	public Long id;

	public transient Charge charge;
	
	public transient SerializedArticle serializedArticle;
	
	/**
	 * Set by load and getOrCreate so later load calls do not read again.
	 */
	private boolean loaded = false;

	public boolean isCharge() {
		return charge != null;
	}
	

	public boolean isSerialNumber() {
		return serializedArticle != null;
	}
	
	
	/**
	 * Runs only once and only with an id; both reads use the same id, following the shared-id rule
	 * above.
	 */
	public void load() {
		if (!loaded && id != null) {
			charge = Backend.read(Charge.class, id);
			serializedArticle = Backend.read(SerializedArticle.class, id);
			loaded = true;
		}
	}

	@Override
	public CharSequence render() {
		String chargeNumber = charge != null ? charge.render().toString() : null;
		String serialNumber = serializedArticle != null ? serializedArticle.render().toString() : null;
		if (!StringUtils.isEmpty(chargeNumber)) {
			if (!StringUtils.isEmpty(serialNumber)) {
				return chargeNumber + "/" + serialNumber;
			} else {
				return chargeNumber;
			}
		} else {
			return serialNumber;
		}
	}
	
	/**
	 * Returns an unsaved item without id; loaded stays false.
	 */
	public static StockItem createChargeItem(Article.ArticleRef article, String number) {
		Charge charge = new Charge();
		charge.article = article;
		charge.number = number;
		
		StockItem stockItem = new StockItem();
		stockItem.charge = charge;
		return stockItem;
	}
	
	public static StockItem createSerializedArticleItem(Article.ArticleRef article, String number) {
		SerializedArticle serializedArticle = new SerializedArticle();
		serializedArticle.article = article;
		serializedArticle.serialNumber = number;
		
		StockItem stockItem = new StockItem();
		stockItem.serializedArticle = serializedArticle;
		return stockItem;
	}
	
	@Nullable
	public static StockItem getOrCreate(Repository repository, Article.ArticleRef article, String chargeNumber, String serialNumber, LocalDate expiryDate) {
		if (StringUtils.isEmpty(chargeNumber) && StringUtils.isEmpty(serialNumber)) return null;
		
		StockItem result = new StockItem();
		
		if (!StringUtils.isEmpty(chargeNumber)) {
			result.charge = Charge.getOrCreate(repository, article, chargeNumber, expiryDate);
		}
				
		if (!StringUtils.isEmpty(serialNumber)) {
			result.serializedArticle = SerializedArticle.getOrCreate(repository, article, serialNumber);
			// Links the serial to the charge, which is null when no charge number was given; the
			// update then stores link and expiry date.
			result.serializedArticle.charge = result.charge;
			result.serializedArticle.expiryDate = expiryDate;
			repository.update(result.serializedArticle);
			result.id = result.serializedArticle.id;
		} else {
			result.id = result.charge.id;
		}
		result.loaded = true;
		
		return result;
	}
}
