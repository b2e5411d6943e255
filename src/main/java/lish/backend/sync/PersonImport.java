/*
 * Imports persons from a CSV file whose header row names the columns, keeping them linked to
 * external ids through SyncSimple records. imprt runs a PersonImportTransaction in the backend;
 * execute maps known headers to Person properties, then for each row looks up the sync record by
 * the value in the Datensatz ID column. A row without a record is inserted and gets a sync record
 * with the current time; a row with one is rebuilt from scratch and saved only if it differs from
 * the stored person. Column rules for contact type, names, emails, phones and numbering follow the
 * plain property copy.
 */
package lish.backend.sync;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.CsvReader;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

public class PersonImport implements FileImport {

	public record PersonImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		/**
		 * Maps CSV header text to Person property keys; headers absent from the file are simply
		 * not mapped.
		 */
		private static final Map<String, Object> KEYS = new HashMap<>();

        static {        	
        	KEYS.put("Nr.", Person.$.number);
        	KEYS.put("Name 1", Person.$.name);
			KEYS.put("Anrede", Person.$.salutation);
			KEYS.put("Titel", Person.$.title);
			
			KEYS.put("Adresse", Person.$.address.street);
			KEYS.put("PLZ", Person.$.address.zip);
			KEYS.put("Ort", Person.$.address.city);
			
			KEYS.put("Bemerkungen", Person.$.note);
        }
        
		public Class<?> getClazz() {
			return Person.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.person;
		}
		
		@Override
		public Integer execute() {
			CsvReader reader = new CsvReader(file.getInputStream());
			List<String> headers = reader.readRecord();
			// A file without even a header row returns at once; the transaction's result is null
			// in every case.
			if (headers == null) return null;
			
			Map<Integer, Object> mapping = createMapping(headers);

			int extIdColumn = headers.indexOf("Datensatz ID");
			reader.readValues(v -> {
				int extId = FieldUtils.parse(v.get(extIdColumn), Integer.class);
				
				Object existingEntity = null;
				// The sync record links this external id to a row id, so importing the same file
				// again updates persons instead of duplicating them.
				SyncSimple sync = SyncSimple.get(repository(), getSyncClass(), extId);
				if (sync != null) {
					existingEntity = read(getClazz(), sync.rowId);
				}
				// Each row builds a fresh active Person; the generic mapping runs first, then the
				// column rules that may read the existing person.
				Object entity = CloneHelper.newInstance(getClazz());
				if (entity instanceof Dbo) ((Dbo) entity).active = true;
				convert(v, mapping, entity);
				convert(v, headers, (Person) entity, (Person) existingEntity);
				if (existingEntity == null) {
					Object id = insert(entity);
					IdUtils.setId(entity, id);
					SyncSimple.insert(repository(), entity, getSyncClass(), extId, LocalDateTime.now());
				} else {
					// Unchanged rows cause no write; a changed one takes the stored row id so
					// update replaces that person.
					if (!EqualsHelper.equals(existingEntity, entity)) {
						IdUtils.setId(entity, sync.rowId.intValue());
						update(entity);
					}
				}
			});
			
			return null;
		}

		private Map<Integer, Object> createMapping(List<String> headers) {
			HashMap<Integer, Object> mapping = new HashMap<Integer, Object>();
			for (Map.Entry<String, Object> key : KEYS.entrySet()) {
				int index = headers.indexOf(key.getKey());
				if (index >= 0) {
					Property property = Keys.getProperty(key.getValue());
					mapping.put(index, property);
				}
			}
			return mapping;
		}

		private void convert(List<String> values, Map<Integer, Object> mapping, Object object) {
			for (Map.Entry<Integer, Object> entry : mapping.entrySet()) {
				String s = values.get(entry.getKey());

				Object m = entry.getValue();
				if (m instanceof Property) {
					Property property = (Property) m;
					// A leading apostrophe is dropped before the text is parsed into the
					// property's type.
					if (s.startsWith("'")) {
						s = s.substring(1);
					}
					Object value = FieldUtils.parse(s, property.getClazz());
					property.setValue(object, value);
				}
			}
		}

		private void convert(List<String> values, List<String> headers, Person person, Person existingEntity) {
			int columnKontaktart = headers.indexOf("Kontaktart");
			int columnName2 = headers.indexOf("Name 2");

			int columnEMail = headers.indexOf("E-Mail");
			int columnEMail2 = headers.indexOf("E-Mail 2");
			int columnTelefon = headers.indexOf("Telefon");
			int columnTelefon2 = headers.indexOf("Telefon 2");
			int columnMobile = headers.indexOf("Mobile");
			
			if (StringUtils.isEmpty(person.number)) {
				// A row without a number keeps the number of the existing person; a new person gets
				// the next number from the person numbering sequence.
				person.number = existingEntity != null ? existingEntity.number : new NextNumberTransaction(Numbering.NumberType.person).execute();
			}
			
			// Kontaktart Firma makes Name 2 a company add-on; any other value makes it the first
			// name, and the unused field is cleared.
			if ("Firma".equals(values.get(columnKontaktart))) {
				person.isCompany = true;
				person.companyAddOn = values.get(columnName2);
				person.firstName = null;
			} else {
				person.isCompany = false;
				person.firstName = values.get(columnName2);
				person.companyAddOn = null;
			}
			
			// Customer and supplier flags survive a re-import; a new person starts as a customer
			// only.
			if (existingEntity != null) {
				person.isCustomer = existingEntity.isCustomer;
				person.isSupplier = existingEntity.isSupplier;
			} else {
				person.isCustomer = true;
			}
			person.setEmails(values.get(columnEMail), values.get(columnEMail2));
			person.setPhones(values.get(columnTelefon), values.get(columnTelefon2), values.get(columnMobile));
		}
	}
	
	@Override
	public int relevance(String name, String firstLine) {
		// A CSV whose first line contains Name 1 scores 80, other CSVs 20, and any other file 10.
		if (name.endsWith(".csv")) {
			if (firstLine.contains("Name 1")) return 80;
			else return 20;
		} else {
			return 10;
		}
	}
	
	@Override
	public CharSequence render() {
		return "Personen";
	}
	
	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new PersonImportTransaction(file));
	}

}
