/*
 * Holds one row of a list that mixes documents and other entries: the fields all kinds share, plus
 * kind-specific fields that stay null where a kind lacks them. The nested enum maps each kind to
 * its document class, and valueOf(Class) maps a class back to its kind. Each derived getter
 * (person, names, street, zip/city, open value) has two paths. On the key object from Keys.of it
 * returns a method key naming the fields it depends on. On a real row it computes its result from
 * customer and supplier, from address, or from value and valuePaid.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.document.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.finance.DunningLevel;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * Zeile einer Dokumentliste. Enthält die Felder, die alle Arten von Dokumenten gemeinsam haben,
 * dazu einige typabhängige. Die Feldnamen entsprechen den Feldnamen der Dokumente, damit die
 * Spalten einer Abfrage (DocumentLoader) direkt gelesen werden können.
 */
public class DocumentView implements Rendering {

	/**
	 * This key object names fields and derived getters as properties, and the getters below check
	 * for this instance.
	 */
	public static final DocumentView $ = Keys.of(DocumentView.class);

	/**
	 * The first nine kinds carry their document class, while AccountTrx, StockTrx and Email are
	 * list entries without one.
	 */
	public enum DocumentType {
		Offer(Offer.class),
		Sale(Sale.class),
		Delivery(Delivery.class),
		Invoice(Invoice.class),
		Reminder(Reminder.class),
		Purchase(Purchase.class),
		Intake(Intake.class),
		Bill(Bill.class),
		Relocation(Relocation.class),
		AccountTrx,
		StockTrx,
		Email;

		/**
		 * This is null for the three kinds built through the no-argument constructor.
		 */
		private final Class<? extends Document<?, ?>> clazz;

		private DocumentType() {
			this(null);
		}

		private DocumentType(Class<? extends Document<?, ?>> clazz) {
			this.clazz = clazz;
		}

		/**
		 * @return die Klasse des Dokuments, null für Einträge die keine Dokumente sind
		 *         (Buchungen, Lagerbewegungen, Emails)
		 */
		public Class<? extends Document<?, ?>> getClazz() {
			return clazz;
		}

		/**
		 * The search compares classes by identity, so only the exact class matches and a subclass
		 * does not, and kinds without a class are skipped. For example, valueOf(Invoice.class)
		 * gives Invoice, and valueOf(String.class) throws.
		 */
		public static DocumentType valueOf(Class<?> clazz) {
			for (DocumentType documentType : values()) {
				if (documentType.clazz != null && documentType.clazz == clazz) {
					return documentType;
				}
			}
			throw new IllegalArgumentException("Keine Dokumentart: " + clazz.getName());
		}
	}

	public Integer id;

	/**
	 * Because it is transient, this field is kept out of the mapped fields, so whoever builds the
	 * row must set it.
	 */
	public transient DocumentType documentType;

	@Size(255)
	public String number;

	public DocumentStatus status;

	public LocalDate date;

	@Size(1023)
	public String address;

	@Size(1023)
	public String note;

	public LocalDateTime lastUpdate;

	// BusinessDocument

	public PersonView customer;

	/**
	 * getPerson falls back to the supplier only when customer is null.
	 */
	public PersonView supplier;

	@Size(3)
	public String currency;

	@Decimal(2)
	public BigDecimal value;

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Size(255)
	public String subject;

	// FinancialDocument

	@Decimal(2)
	public BigDecimal valuePaid;

	public LocalDate dueDate;

	// Reminder

	public DunningLevel dunningLevel;

	// Delivery

	public User user;

	// Sale

	public Sale.SaleType saleType;

	@Decimal(2)
	public BigDecimal valueInvoiced;

	// StockTrx

	public transient StockTrxType stockTrxType;

	/**
	 * Kunde oder Lieferant, je nach Art des Dokuments.
	 */
	public PersonView getPerson() {
		// On the key object this returns a method key with customer and supplier as its inputs, so
		// "person" can be used as a column. Otherwise customer is preferred, so a row with both
		// set shows the customer.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "person", customer, supplier);
		} else {
			return customer != null ? customer : supplier;
		}
	}

	@Size(255)
	public String getNames() {
		// The stored address text is parsed by Address.of, and its names part is taken. The key
		// branch declares address as the only input, and the street and zipCity getters below
		// follow the same pattern.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "names", address);
		} else {
			return Address.of(address).names;
		}
	}

	@Size(255)
	public String getStreet() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "street", address);
		} else {
			return Address.of(address).street;
		}
	}

	@Size(255)
	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", address);
		} else {
			return Address.of(address).getZipCity();
		}
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		// Calculation.subtract computes the open value as value minus valuePaid. For example,
		// 120.00 with 50.00 paid gives 70.00.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid);
		} else {
			return Calculation.subtract(value, valuePaid);
		}
	}

	/**
	 * The document number is the displayed text.
	 */
	@Override
	public CharSequence render() {
		return number;
	}
}
