package lish.frontend.address;

import lish.model.address.Address;

import org.minimalj.model.Keys;

/**
 * Adresse, die als Zeile (Address.toLine) in einem String Feld gespeichert wird. Angezeigt wird
 * sie mehrzeilig, bearbeitet in einem Dialog mit den einzelnen Adressfeldern.
 */
public class SimpleAddressFormElement extends AddressLookupFormElement<String> {

	public SimpleAddressFormElement(String key) {
		super(Keys.getProperty(key), true);
	}

	@Override
	protected String render(String addressLine) {
		return AddressReadOnlyFormElement.renderLine(addressLine);
	}

	@Override
	protected Address createAddress() {
		// An unchanged dialog edits the address parsed from the stored line.
		return Address.of(getValue());
	}

	@Override
	protected String save(Address address) {
		// An empty address is stored as null rather than as an empty line.
		return address.isEmpty() ? null : address.toLine();
	}
}
