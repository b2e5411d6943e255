package lish.model.sale;

/**
 * Lieferbedingung einer Lieferung: wer trägt die Kosten des Transports.
 */
public enum DeliveryCondition {
	/**
	 * With freeDomicile alone the supplier bears the shipping costs.
	 */
	freeDomicile,	// frei Haus, Versandkosten trägt der Lieferant
	exWorks,		// ab Werk / ab Lager, Versandkosten trägt der Kunde
	pickup,			// Abholung durch den Kunden
}
