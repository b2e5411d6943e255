package lish.frontend.sale;

import lish.frontend.document.DocumentAddressFormElement;

/**
 * Lieferadresse einer Lieferung. Ist sie leer, wird an die Adresse des Auftrags geliefert, darum
 * wird sie als zweite Adresse behandelt: leer zeigt sie den Hinweis auf die Dokumentadresse.
 */
public class DeliveryAddressFormElement extends DocumentAddressFormElement {

	public DeliveryAddressFormElement(String key) {
		// true selects the second-address behaviour described above.
		super(key, true);
	}

}
