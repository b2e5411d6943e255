package lish.model.sale;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Position of an offer. Its account only matters when the offer is taken into a sale.
 */
public class OfferPosition extends BusinessPosition<OfferPosition, Offer> {

	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	@NotEmpty
	public Offer offer;

	@Override
	public OfferPosition getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPosition() {
		// On the key object this returns a method key, so the position can be used as property.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}

	@Override
	public Offer getDocument() {
		return offer;
	}

	@Override
	public void setDocument(Offer offer) {
		this.offer = offer;
	}

	/**
	 * Eine Offerte wird nicht verbucht. Das Ertragskonto des Artikels wird beim Übernehmen in den
	 * Verkauf verwendet, ohne Artikel das nicht zugeordnete Ertragskonto.
	 */
	@Override
	public Account getAccount() {
		if (article != null) {
			// Expects every article to have an articleBase.
			return article.articleBase.accountRevenue;
		} else {
			return Account.get().revenueUnspecified;
		}
	}
}
