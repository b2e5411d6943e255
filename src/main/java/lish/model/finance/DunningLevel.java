package lish.model.finance;

/**
 * Mahnstufe. Die erste Stufe ist die Zahlungserinnerung.
 */
public enum DunningLevel {
	/**
	 * Declared in order of escalation, from payment reminder to last dunning.
	 */
	reminder, firstDunning, secondDunning, lastDunning;
}
