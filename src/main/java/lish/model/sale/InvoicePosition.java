/*
 * Models one invoice line that also stores its computed value, so later price changes leave past
 * invoices unchanged, and ties the line to a revenue account. The account comes from the copied
 * position, from the chosen article or, when the line is attached to an invoice without one, from
 * the default unspecified revenue account. It is required for article lines and shown only when
 * the invoice books per position.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentRef;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class InvoicePosition extends BusinessPosition<InvoicePosition, Invoice> {

	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	@NotEmpty
	public Invoice invoice;

	@Decimal(2)
	@NotEmpty(zeroAllowed=true)
	@Comment("Bei der Rechnungsposition wird der Wert der sich aus qty, price etc ergibt "
			+ "auch noch in berechneter Form gespeichert. Damit wird sichergestellt dass "
			+ "Preisänderungen nicht vergangene Rechnungen ändern")
	public BigDecimal value = BigDecimal.ZERO;
	
	@Comment("Wenn die Position eine bereits gestellte Rechung repräsentiert, also vom Typ invoice ist")
	public DocumentRef.InvoiceRef previousInvoice;
	
	@Visible("accountVisible")
	public Account account;

	public boolean accountVisible() {
		// Shown only when the line belongs to an invoice that books per position.
		return invoice != null && invoice.accountByPosition;
	}
	
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyInvoiced;

	public transient SalePosition salePosition;
	
	@Override
	public InvoicePosition getKeys() {
		return $;
	}
	
	@Override
	public InvoicePosition getPosition() {
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}
	
	@Override
	public Invoice getDocument() {
		return invoice;
	}
	
	@Override
	public void setDocument(Invoice invoice) {
		this.invoice = invoice;
		// The default is applied only when no account is set, so one taken from a copy or an
		// article is kept.
		if (this.account == null) {
			this.account = Account.get().revenueUnspecified;
		}
	}
	
	@Override
	public void copy(BusinessPosition<?, ?> position) {
		super.copy(position);
		// An invoice or sale position passes on its own account; any other position with an
		// article uses the revenue account of the article set by super.copy.
		if (position instanceof InvoicePosition) {
			this.account = ((InvoicePosition) position).account;
		} else if (position instanceof SalePosition) {
			this.account = ((SalePosition) position).account;
		} else if (position.article != null) {
			this.account = article.articleBase.accountRevenue;
		}
	}

	@Override
	public boolean articleNotEmpty() {
		// Invoice lines do not need an article.
		return false;
	}

	@Override
	public void setArticle(PositionArticle article, BigDecimal qty) {
		super.setArticle(article, qty);
		if (article != null) {
			// Choosing an article overwrites any earlier account with the article's revenue
			// account.
			this.account = article.articleBase.accountRevenue;
		}
	}

	public String getQtyDeliveryUnit() {
		// Renders qtyDelivered with the format of its key, followed by the article unit.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "qtyDeliveryUnit") :  getQtyUnit(getKeys().qtyDelivered, qtyDelivered);
	}

	private String getQtyUnit(BigDecimal qty, BigDecimal value) {		
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(value, Keys.getProperty(qty)));
		if (article != null && article.articleBase.articleUnit != null)
			s.append(" ").append(article.articleBase.articleUnit.render());
		return s.toString();
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = super.validate();
		// On top of the base checks, only lines of type article must have an account.
		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		return messages;
	}
	
	@Override
	public Account getAccount() {
		return account;
	}
}
