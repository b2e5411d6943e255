/*
 * Records one stock movement as a source side and a target side, each with article, quantity and
 * place. The type decides which sides must be filled and which must stay empty, whether articles
 * may differ and whether quantities must match. validate checks these rules.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.User;
import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public final class StockTrx implements Validation {

	public static final StockTrx $ = Keys.of(StockTrx.class);
	
	public Long id;
	
	@NotEmpty
	@Width(200)
	public StockTrxType type;

	@Size(1023)
	public String text;
	
	@Width(150)
	public Article.ArticleRef fromArticle;
	
	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal fromQty;

	public Stock.StockRef fromStock;

	public StockItem stockItem;

	@Width(150)
	@Comment("fromArticle und toArticle dürfen nur bei repacking unterschiedlich sein")
	public Article.ArticleRef toArticle;

	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal toQty;

	public Stock.StockRef toStock;
	
	/**
	 * Both flags default to true.
	 */
	@NotEmpty
	public Boolean fromStockRelevant = true;

	@NotEmpty
	public Boolean toStockRelevant = true;

	@Comment("Je nach type kann das Intake/Delivery/RelocationPosition sein")
	public Long documentPosition;
	
	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_USER)
	public User lastChangeUser;
	
	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Size(8)
	public LocalDateTime createDate;
	
	/**
	 * Prefers the target article and falls back to the source, so types without a target still
	 * show one.
	 */
	@Width(350)
	public Article.ArticleRef getArticle() {
		if (Keys.isKeyObject(this)) return (Article.ArticleRef) Keys.methodOf(this, "article", $.toArticle, $.fromArticle);
		else {
			return this.toArticle != null ? this.toArticle : this.fromArticle;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		// Without a type no rules apply and null is returned rather than an empty list.
		if (type == null) return null;
		List<ValidationMessage> messages = new ArrayList<>();
		// A side the type has needs all three fields; a side it lacks must leave them null. Intake
		// thus needs toArticle, toQty and toStock and rejects any from field.
		if (type.hasFrom()) {
			if (fromArticle == null) messages.add(Validation.createEmptyValidationMessage($.fromArticle));
			if (fromQty == null) messages.add(Validation.createEmptyValidationMessage($.fromQty));
			if (fromStock == null) messages.add(Validation.createEmptyValidationMessage($.fromStock));
		} else {
			validateForNull(this, messages, $.fromArticle, $.fromQty, $.fromStock);
		}
		if (type.hasTo()) {
			if (toArticle == null) messages.add(Validation.createEmptyValidationMessage($.toArticle));
			if (toQty == null) messages.add(Validation.createEmptyValidationMessage($.toQty));
			if (toStock == null) messages.add(Validation.createEmptyValidationMessage($.toStock));
		} else {
			validateForNull(this, messages, $.toArticle, $.toQty, $.toStock);
		}
		
		// Except for repacking, both articles must match by id.
		if (fromArticle != null && toArticle != null && type.sameArticle() && !EqualsHelper.equalsById(fromArticle, toArticle)) {
			messages.add(Validation.createInvalidValidationMessage($.toArticle));
		}
		
		// Only relocation requires fromQty and toQty to match under EqualsHelper.equalsById.
		if (type.sameQty() && !EqualsHelper.equalsById(fromQty, toQty)) {
			messages.add(Validation.createInvalidValidationMessage($.toQty));
		}
		
		return messages;
	}
	
	/**
	 * Adds one invalid message for each key whose property value on the object is not null.
	 */
	public static void validateForNull(Object object, List<ValidationMessage> messages, Object... keys) {
		for (Object key : keys) {
			Property property = Keys.getProperty(key);
			Object value = property.getValue(object);
			if (value != null) {
				messages.add(Validation.createInvalidValidationMessage(key));
			}
		}
	}
	
}
