package lish.model.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lish.model.article.ArticleBase;
import lish.model.common.DboBase;

import org.minimalj.model.Dependable;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Basis aller Positionen eines Dokuments. Die Positionen gehören zu ihrem Dokument (Dependable)
 * und werden mit ihm gespeichert und gelöscht.
 */
public abstract class DocumentPosition<POS extends DocumentPosition<POS, DOC>, DOC extends Document<DOC, POS>> extends DboBase implements Dependable<DOC> {

	public Long id;

	/**
	 * Quantity with up to three decimals; whole numbers show without decimals.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	// transient, nur für die Bearbeitung

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	/**
	 * Already delivered quantity, computed for editing; not stored.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyDelivered;

	public transient List<String> serialNumbers;

	public transient List<String> availableSerialNumbers;

	public abstract POS getKeys();

	/**
	 * @return die Position selbst, auf dem Key Objekt ein Method-Key
	 */
	public abstract POS getPosition();

	public abstract DOC getDocument();

	public abstract void setDocument(DOC document);

	public abstract BusinessPosition.PositionArticle getArticle();

	@Override
	public DOC getParent() {
		// The document is the parent, so positions are saved and deleted with it.
		return getDocument();
	}

	public boolean serialNumbersVisible() {
		return getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
	}

	/**
	 * @return die Seriennummer-Behandlung des Artikels, none ohne Artikel
	 */
	public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		BusinessPosition.PositionArticle article = getArticle();
		if (article == null || article.articleBase == null) {
			return ArticleBase.SerialNumberHandling.none;
		}
		ArticleBase.SerialNumberHandling serialNumberHandling = article.articleBase.getSerialNumberHandling();
		// A null handling on the ArticleBase counts as none.
		return serialNumberHandling != null ? serialNumberHandling : ArticleBase.SerialNumberHandling.none;
	}

	/**
	 * Passt die Liste der Seriennummern an die Menge an.
	 */
	public List<String> updateSerialNumberList(BigDecimal qty) {
		// Replaces the field with a new list; callers must not keep the old list.
		serialNumbers = updateSerialNumberList(qty, serialNumbers);
		return serialNumbers;
	}

	/**
	 * Für jedes Stück eine Seriennummer: Die bestehenden Nummern bleiben erhalten, die Liste wird
	 * gekürzt oder mit leeren Einträgen verlängert. Ohne ganzzahlige positive Menge ist die Liste
	 * leer.
	 */
	public static List<String> updateSerialNumberList(BigDecimal qty, List<String> serialNumbers) {
		List<String> result = new ArrayList<>();
		// Null, zero or a negative quantity gives an empty list.
		if (qty == null || qty.signum() <= 0) {
			return result;
		}
		int count;
		try {
			// Example: 2.000 gives 2, while 2.5 or a value beyond the int range throws and gives
			// an empty list.
			count = qty.intValueExact();
		} catch (ArithmeticException x) {
			return result;
		}
		for (int i = 0; i < count; i++) {
			// Example: qty 3 with ["A", "B"] gives ["A", "B", null]; qty 1 gives ["A"].
			result.add(serialNumbers != null && i < serialNumbers.size() ? serialNumbers.get(i) : null);
		}
		return result;
	}

	/**
	 * Eine Seriennummer darf nur einmal vorkommen. Sind verfügbare Seriennummern bekannt, muss jede
	 * erfasste Nummer darunter sein.
	 */
	public static void validateSerialNumbers(List<ValidationMessage> messages, List<String> key, List<String> serialNumbers, List<String> availableSerialNumbers) {
		// Without a list there is nothing to check.
		if (serialNumbers == null) {
			return;
		}
		Set<String> found = new HashSet<>();
		for (String serialNumber : serialNumbers) {
			// Empty entries are not checked yet, so gaps in the list are allowed.
			if (StringUtils.isEmpty(serialNumber)) {
				continue;
			}
			boolean duplicate = !found.add(serialNumber);
			// An empty or null list of available numbers means no restriction.
			boolean notAvailable = availableSerialNumbers != null && !availableSerialNumbers.isEmpty() && !availableSerialNumbers.contains(serialNumber);
			if (duplicate || notAvailable) {
				messages.add(Validation.createInvalidValidationMessage(key));
				// One message per key is enough, so checking stops at the first error.
				return;
			}
		}
	}
}
