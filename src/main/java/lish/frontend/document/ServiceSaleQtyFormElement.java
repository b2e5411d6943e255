package lish.frontend.document;

import java.math.BigDecimal;

import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.form.element.BigDecimalFormElement;

/**
 * Menge einer Position in einem Dienstleistungsverkauf. Nur bei einem Dienstleistungsartikel kann
 * die Menge eingegeben werden, andere Positionen haben dort die Menge 0.
 */
public class ServiceSaleQtyFormElement extends BigDecimalFormElement {

	private BusinessPosition.PositionArticle article;
	/**
	 * The state set from outside. The field is enabled only when this is true and the article is a
	 * service.
	 */
	private boolean enabled = true;

	public ServiceSaleQtyFormElement(BigDecimal key, BusinessPosition.PositionArticle article) {
		super(key, true);
		this.article = article;
	}

	public void setArticle(BusinessPosition.PositionArticle article) {
		this.article = article;
		// Changing the article sets the state again, e.g. choosing a service article enables the
		// field unless it is disabled from outside.
		updateEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateEnabled();
	}

	private void updateEnabled() {
		boolean service = article != null && article.articleBase != null && article.articleBase.type == ArticleBase.ArticleType.service;
		super.setEnabled(enabled && service);
	}
}
