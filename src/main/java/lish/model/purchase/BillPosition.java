/*
 * Handles a bill position, adding an expense account to the shared position logic. setArticle
 * takes the account from the article, copy takes it from the source position, and getAccount
 * returns it as stored.
 */
package lish.model.purchase;

import java.math.BigDecimal;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

@Comment("Position einer Ausgabe oder Lieferantenrechnung. Nur als Hinweis, massgebend sind die Total-Positionen der Bill")
public class BillPosition extends BusinessPosition<BillPosition, Bill> {

	public static final BillPosition $ = Keys.of(BillPosition.class);

	@NotEmpty
	public Bill bill;

	public Account account;

	@Override
	public BillPosition getKeys() {
		return $;
	}

	@Override
	public BillPosition getPosition() {
		// On the key object this returns a method key, and otherwise the instance itself.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}

	@Override
	public Bill getDocument() {
		return bill;
	}

	@Override
	public void setDocument(Bill bill) {
		this.bill = bill;
	}

	/**
	 * Takes the account of the source position too: an own account of a bill position, otherwise
	 * the expense account a purchase position books to.
	 */
	@Override
	public void copy(BusinessPosition<?, ?> position) {
		super.copy(position);
		// The order decides the account: a bill position's own account comes first, then a
		// purchase position's account, then for other kinds the article's expense account. When
		// none of these applies, account keeps its previous value.
		if (position instanceof BillPosition billPosition) {
			this.account = billPosition.account;
		} else if (position instanceof PurchasePosition purchasePosition) {
			this.account = purchasePosition.getAccount();
		} else if (position.article != null) {
			this.account = position.article.articleBase.accountExpense;
		}
	}

	@Override
	public boolean articleNotEmpty() {
		// Ausgaben können Positionen ohne Artikel enthalten
		return false;
	}

	@Override
	public void setArticle(PositionArticle article, BigDecimal qty) {
		// The base call runs first, and a null article leaves the current account in place rather
		// than clearing it.
		super.setArticle(article, qty);
		if (article != null) {
			this.account = article.articleBase.accountExpense;
		}
	}

	@Override
	public Account getAccount() {
		return account;
	}
}
