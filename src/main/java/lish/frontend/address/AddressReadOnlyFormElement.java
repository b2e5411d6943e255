package lish.frontend.address;

import lish.model.address.Address;

import org.minimalj.model.Keys;
import org.minimalj.util.StringUtils;

/**
 * Nur lesende, mehrzeilige Anzeige einer Adresse, die als Zeile (Address.toLine) gespeichert ist.
 */
public class AddressReadOnlyFormElement extends AddressTextFormElement<String> {

	public AddressReadOnlyFormElement(String key) {
		super(Keys.getProperty(key));
	}

	@Override
	protected String render(String addressLine) {
		return renderLine(addressLine);
	}

	/**
	 * @return die als Zeile gespeicherte Adresse mehrzeilig, null für eine leere Zeile
	 */
	static String renderLine(String addressLine) {
		// Null or an empty line gives null, so the text field is cleared. Also used by
		// SimpleAddressFormElement.
		return !StringUtils.isEmpty(addressLine) ? Address.of(addressLine).render().toString() : null;
	}
}
