package lish.frontend.util;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonTextField;

/**
 * Hilfsmethoden für Darstellungsdetails, die Minimal-J nicht allgemein anbietet. Im Web Frontend
 * werden CSS Klassen und Platzhalter direkt gesetzt, im Swing Frontend so weit möglich
 * nachgebildet.
 */
public class LisheaneFrontend {

	private LisheaneFrontend() {
		// nur statische Methoden
	}

	/**
	 * Setzt die CSS Klasse einer Komponente. null entfernt eine zuvor gesetzte Klasse.
	 */
	public static void setCssClass(Frontend.IComponent component, String cssClass) {
		// Order matters: JTextField must be tested before JComponent, because every JTextField is
		// also a JComponent.
		if (component instanceof JsonComponent jsonComponent) {
			jsonComponent.setCssClass(cssClass);
		} else if (component instanceof JTextField textField) {
			// Only these two classes map to right alignment. Any other value, including null,
			// resets the field to leading alignment.
			textField.setHorizontalAlignment("textAlignRight".equals(cssClass) || "lookupRight".equals(cssClass)
					? SwingConstants.RIGHT : SwingConstants.LEADING);
		} else if (component instanceof JComponent swingComponent) {
			// Other Swing components only keep the class as a client property.
			swingComponent.putClientProperty("cssClass", cssClass);
		}
	}

	/**
	 * Setzt den Platzhalter, der in einem leeren Eingabefeld angezeigt wird.
	 */
	public static void setPlaceHolder(Frontend.IComponent component, String placeHolder) {
		// JsonTextField is tested before the general JsonComponent fallback so that it uses its
		// own placeholder setter.
		if (component instanceof JsonTextField jsonTextField) {
			jsonTextField.setPlaceholder(placeHolder);
		} else if (component instanceof Frontend.PlaceHolderComponent placeHolderComponent) {
			placeHolderComponent.setPlaceHolder(placeHolder);
		} else if (component instanceof JTextField textField) {
			// FlatLaf zeigt diesen Client Property Wert als Platzhalter
			textField.putClientProperty("JTextField.placeholderText", placeHolder);
		} else if (component instanceof JsonComponent jsonComponent) {
			jsonComponent.put("placeholder", placeHolder);
		}
	}

}
