package lish.frontend.util;

import org.minimalj.frontend.form.element.TextFormElement;

/**
 * Nur lesendes Feld, das statt des Werts einen festen Ersatztext zeigen kann (z.B. einen leeren
 * Text bei Positionen mit Stücklisten, die selbst keinen Bestand haben). Optional mit eigener
 * Beschriftung.
 */
public class ReplacingTextFormElement extends TextFormElement {

	private final String replacement;
	private final String caption;

	/**
	 * @param replacement Text, der statt des Werts gezeigt wird; null zeigt den Wert
	 */
	public ReplacingTextFormElement(Object key, String replacement) {
		this(key, replacement, null);
	}

	/**
	 * @param replacement Text, der statt des Werts gezeigt wird; null zeigt den Wert
	 * @param caption     Beschriftung; null nimmt die Beschriftung des Felds
	 */
	public ReplacingTextFormElement(Object key, String replacement, String caption) {
		super(key);
		this.replacement = replacement;
		this.caption = caption;
	}

	@Override
	public String getCaption() {
		// A null caption falls back to the field's own caption.
		return caption != null ? caption : super.getCaption();
	}

	@Override
	public void setValue(Object object) {
		// When a replacement is set, the passed value is ignored and the replacement is always
		// shown.
		if (replacement != null) {
			textField.setValue(replacement);
		} else {
			super.setValue(object);
		}
	}
}
