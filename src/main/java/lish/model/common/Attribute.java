/*
 * Stores one typed value as text, keyed by an AttributeType, inside a caller-owned list of
 * attributes. The static set writes into that list. The getters parse the text back after checking
 * that the type's value class matches. The transient isValid flag carries over whether the value
 * given to set was an InvalidValues marker.
 */
package lish.model.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public final class Attribute {
	public static final Attribute $ = Keys.of(Attribute.class);

	@NotEmpty
	public AttributeType attributeType;

	@Size(64000)
	@NotEmpty
	public String value;

	/**
	 * When false, the getters rebuild an invalid marker from the text instead of parsing it. It is
	 * false only after set was given a marker; a new instance starts as true.
	 */
	transient private boolean isValid = true;

	public BigDecimal getBigDecimal() {
		if (attributeType.getClazz() != BigDecimal.class) {
			throw new IllegalArgumentException("Cannot use getBigDecimal if type is " + attributeType);
		}
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		try {
			// For example, valid text "12.50" gives 12.50; unparsable text with isValid true
			// throws NumberFormatException, which is caught, so the result is null.
			return isValid ? new BigDecimal(value) : InvalidValues.createInvalidBigDecimal(value); 
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	public Integer getInteger() {
		if (attributeType.getClazz() != Integer.class) {
			throw new IllegalArgumentException("Cannot use getInteger if type is " + attributeType);
		}
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		try {
			return isValid ? Integer.valueOf(value) : InvalidValues.createInvalidInteger(value);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * A null value removes every attribute of that type. Otherwise the value's exact class must
	 * equal the type's class, so an Integer passed for creditLimit throws. Only the first matching
	 * entry is updated.
	 */
	public static void set(List<Attribute> attributes, AttributeType attributeType,  Object value) {
		if (value == null) {
			attributes.removeIf(a -> a.attributeType == attributeType);
		} else {
			if (attributeType.getClazz() != value.getClass()) {
				throw new IllegalArgumentException("Cannot use " + value.getClass() + " if type is " + attributeType);
			}
			// An invalid marker keeps the text the user typed, not the marker's own number.
			String text = InvalidValues.isInvalid(value) ? InvalidValues.getInvalidValue(value) : value.toString();
			Optional<Attribute> existingAttribute = attributes.stream().filter(a -> a.attributeType == attributeType).findFirst();
			if (existingAttribute.isPresent()) {
				existingAttribute.get().value = text;
				existingAttribute.get().isValid = ! InvalidValues.isInvalid(value);
			} else {
				Attribute attribute = new Attribute();
				attribute.attributeType = attributeType;
				attribute.value = text;
				attribute.isValid = ! InvalidValues.isInvalid(value);
				attributes.add(attribute);
			}
		}
	}

}
