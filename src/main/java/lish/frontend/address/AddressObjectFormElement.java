package lish.frontend.address;

import java.util.List;

import lish.model.address.Address;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Zeigt eine (inline) Adresse mehrzeilig an. Bearbeitet wird sie in einem eigenen Dialog mit den
 * einzelnen Adressfeldern.
 */
public class AddressObjectFormElement extends AddressLookupFormElement<Address> {

	public AddressObjectFormElement(Address key) {
		super(Keys.getProperty(key), false);
	}

	@Override
	protected String render(Address address) {
		return address != null ? address.render().toString() : null;
	}

	@Override
	protected Address createAddress() {
		Address address = getValue();
		// The dialog edits a clone, so cancelling leaves the current value unchanged.
		return address != null ? CloneHelper.clone(address) : new Address();
	}

	@Override
	protected Address save(Address edited) {
		Address address = getValue();
		// Die Adresse ist ein inline Objekt: die Werte werden in das bestehende Objekt kopiert
		if (address != null) {
			// The existing object keeps its identity and only receives the edited values.
			CloneHelper.deepCopy(edited, address);
			return address;
		} else {
			return edited;
		}
	}

	/**
	 * Ergänzt den Ort zu einer Postleitzahl. Ein bereits erfasster Ort bleibt bestehen. Der Ort
	 * wird bei einer bereits erfassten Person mit gleicher Postleitzahl (und gleichem Land)
	 * gesucht.
	 * 
	 * @return der Ort, der in der Adresse stehen soll
	 */
	public static String cityUpdater(String zip, Address address) {
		// A blank zip or an already entered city returns the city unchanged, so the user's input
		// is never overwritten.
		if (StringUtils.isBlank(zip) || !StringUtils.isBlank(address.city)) {
			return address.city;
		}
		Criteria criteria = By.field(PersonView.$.address.zip, zip.trim());
		if (!StringUtils.isEmpty(address.country)) {
			criteria = criteria.and(By.field(PersonView.$.address.country, address.country));
		}
		// At most 5 persons are read. The first non-blank city wins, otherwise the current (blank)
		// city stays.
		List<PersonView> persons = Backend.find(PersonView.class, criteria.limit(5));
		return persons.stream().map(p -> p.address.city).filter(city -> !StringUtils.isBlank(city)).findFirst().orElse(address.city);
	}
}
