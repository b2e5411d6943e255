package lish.backend.sync;

import org.minimalj.frontend.Frontend;
import org.minimalj.model.Rendering;

/**
 * Ein Import für hochgeladene Dateien. Die Importe werden in der Auswahl mit render() angezeigt,
 * vorausgewählt wird der mit der höchsten relevance.
 */
public interface FileImport extends Rendering {

	/**
	 * @param name Name der hochgeladenen Datei
	 * @param firstLine erste Zeile (csv, xlsx) bzw. Namespace oder erstes Tag (xml), kann null sein
	 * @return je höher, desto besser passt der Import zur Datei. 0 oder weniger: passt nicht
	 */
	public int relevance(String name, String firstLine);

	/**
	 * Called with the import chosen in the selection. Imports without OCR read the file directly.
	 */
	public void imprt(Frontend.NamedFile file);

	/**
	 * Nur Importe, die Texte aus Bildern oder PDFs herauslesen können, bieten OCR an.
	 */
	public default boolean ocrPossible() {
		// The default fits imports that only read text. Those also inherit setOcr, which ignores
		// the setting.
		return false;
	}

	/**
	 * Importe ohne OCR lesen die Datei immer direkt, für sie hat die Einstellung keine Wirkung.
	 */
	public default void setOcr(boolean ocr) {
		// nichts zu merken: die Auswahl bleibt auch beim Wechsel des Imports gesetzt und wird hier ignoriert
	}
}
