package lish.model.finance.vatdeclaration;

/**
 * Abrechnungsart: nach vereinbarten oder nach vereinnahmten Entgelten.
 */
public enum FormOfReporting {
	/**
	 * Vereinbart counts agreed consideration, Vereinnahmt only consideration actually received.
	 */
	Vereinbart, Vereinnahmt;
}
