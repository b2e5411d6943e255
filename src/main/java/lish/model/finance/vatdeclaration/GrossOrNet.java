package lish.model.finance.vatdeclaration;

/**
 * Ob die Umsätze in der MwSt-Abrechnung inklusive (Brutto) oder exklusive (Netto) MwSt deklariert
 * werden.
 */
public enum GrossOrNet {
	/**
	 * Brutto declares turnover including VAT, Netto excluding it.
	 */
	Brutto, Netto;
}
