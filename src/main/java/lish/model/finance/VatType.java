package lish.model.finance;

/**
 * Ob Preise inklusive oder exklusive MwSt erfasst sind.
 */
public enum VatType {
	/**
	 * Decides whether entered prices already contain VAT or get it added.
	 */
	included, excluded;
}
