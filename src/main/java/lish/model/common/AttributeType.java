/*
 * Lists the typed attributes, each tied to a target kind and to the value class that Attribute
 * checks on reads and writes. decimals is set only by the three-argument constructor and stays
 * null otherwise.
 */
package lish.model.common;

import java.math.BigDecimal;

public enum AttributeType {
	creditLimit(AttributeTarget.Person, BigDecimal.class, 2),
	paymentInDays(AttributeTarget.Person, Integer.class);

	public static enum AttributeTarget {
		ArticleBase,
		Person;
	}
	
	public AttributeTarget target;
	private final Class<?> clazz;
	
	public Integer decimals;

	private AttributeType(AttributeTarget target, Class<?> clazz) {
		this.target = target;
		this.clazz = clazz;
	}

	private AttributeType(AttributeTarget target, Class<?> clazz, int decimals) {
		this.target = target;
		this.clazz = clazz;
		this.decimals = decimals;
	}

	public Class<?> getClazz() {
		return clazz;
	}
}
