/*
 * Records what one supplier offers for an article: the supplier's own key, an optional link by id
 * to a supplier assortment article, a minimum quantity and a price in a currency. matches picks
 * the offers of a given supplier and currency that a quantity reaches. compareTo orders them by
 * minimum quantity alone, the larger first.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class SupplierArticle implements Validation, Comparable<SupplierArticle> {

	public static final SupplierArticle $ = Keys.of(SupplierArticle.class);

	public static class SupplierAssortmentArticleView implements View<SupplierAssortmentArticle> {
		public Integer id;
	}

	@NotEmpty
	public ArticleSupplier.SupplierView supplier;

	public SupplierAssortmentArticleView supplierAssortmentArticle;
	
	@Comment("Id vergeben vom Lieferanten")
	@Size(255)
	@Searched
	public String supplierKey;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	@Size(3)
	public String currency;

	@Decimal(2)
	public BigDecimal price;


	@Override
	public List<ValidationMessage> validate() {
		// A currency is required once a price is entered, and a negative price is invalid; the
		// list is empty when both rules hold.
		List<ValidationMessage> messages = new ArrayList<>();

		if (!EmptyObjects.isEmpty(price)) {
			Validation.validateNotEmpty(this, messages, $.currency);
		}
		if (price != null && price.signum() < 0) {
			messages.add(Validation.createInvalidValidationMessage($.price));
		}

		return messages;
	}

	public boolean matches(BigDecimal qty, PersonView supplier, String currency) {
		if (qty != null && this.minQty != null) {
			if (qty.compareTo(this.minQty) < 0) return false;
		}
		// Without a given supplier, or with a different supplier id, there is never a match. The
		// currency is compared only for the matching supplier, and only when one is requested.
		if (supplier != null && supplier.id != null && this.supplier != null && supplier.id.equals(this.supplier.id)) {
			if (currency != null && !StringUtils.equals(this.currency, currency)) return false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(SupplierArticle supplierArticle) {
		int result = -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(supplierArticle.minQty));
		if (result != 0) return result;

		// Equal minima tie regardless of supplier or price.
		return 0;
	}

}
