/*
 * Imports contacts from a vCard file as person records: relevance claims file names ending in
 * .vcf, and imprt runs the parsing transaction on the backend. For each card with a structured
 * name and a non-empty family name, the transaction finds the person linked to the card's UID
 * through a Sync row, or else creates a new customer. It then overwrites email, names, phones and
 * first address and updates or inserts the person. New persons from cards with a UID also get a
 * Sync row, so importing the same card again updates that person instead of adding another.
 */
package lish.backend.sync;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;
import java.util.stream.Collectors;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class VcardImport implements FileImport {

	public static record VcardImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {
		public Class<?> getClazz() {
			return Person.class;
		}

		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.person;
		}

		@Override
		public Integer execute() {
			int count = 0;
			try {
				// All cards are parsed up front; any exception here or in the loop is printed, and
				// the count reached so far is returned.
				List<VCard> vCards = Ezvcard.parse(file.getInputStream()).all();
				for (VCard vCard : vCards) {
					StructuredName structuredName = vCard.getStructuredName();
					if (structuredName == null)
						continue;

					Person person = null;
					if (vCard.getUid() != null) {
						// The UID is looked up as extId among Sync rows for table "person"; only
						// the first match is used.
						List<Sync> sync = find(Sync.class, By.field(Sync.$.table, "person").and(By.field(Sync.$.extId, vCard.getUid().getValue())));
						if (sync.size() > 0) {
							person = read(Person.class, sync.get(0).rowId.intValue());
						}
					}

					if (person == null) {
						person = new Person();
						person.isCompany = false;
						person.isCustomer = true;
					}

					// Several addresses are joined with commas, e.g. two become "a@x,b@y"; a card
					// with none gives an empty string.
					person.email = vCard.getEmails().stream().map(SimpleProperty::getValue).collect(Collectors.joining(","));
					
					person.name = structuredName.getFamily();
					// A card without a family name is skipped before anything is saved, so the
					// fields already set above are not stored.
					if (StringUtils.isEmpty(person.name))
						continue;

					person.firstName = structuredName.getGiven();
					person.setPhones(vCard.getTelephoneNumbers().stream().map(Telephone::getText).collect(Collectors.joining(",")));

					// Only the first address of the card is taken; any further ones are ignored.
					if (!vCard.getAddresses().isEmpty()) {
						Address address = vCard.getAddresses().get(0);
						person.address.setNames(person.firstName, person.name);
						person.address.street = address.getStreetAddress();
						person.address.zip = address.getPostalCode();
						person.address.city = address.getLocality();
					}

					// A non-null id means the person was found through the Sync lookup; only new
					// persons draw a number, so existing persons keep theirs.
					if (person.id != null) {
						update(person);
					} else {
						person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
						person.id = (Integer) insert(person);

						if (vCard.getUid() != null) {
							Sync sync = new Sync();
							sync.table = "person";
							sync.extId = vCard.getUid().getValue();
							sync.rowId = person.id.longValue();
							insert(sync);
						}
					}
					// Skipped cards are not counted, e.g. three cards, one without a family name,
					// give 2.
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}
	};

	@Override
	public int relevance(String name, String firstLine) {
		// The match is case-sensitive, so "x.VCF" gets 0.
		if (name.endsWith(".vcf"))
			return 100;

		return 0;
	}

	@Override
	public CharSequence render() {
		return "Personen (vCard)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new VcardImportTransaction(file));
	}

}
