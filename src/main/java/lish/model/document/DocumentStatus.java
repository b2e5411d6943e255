package lish.model.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;

import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;

/**
 * Gemeinsamer Status aller Dokumente. Jede Dokumentart hat einen eigenen Status-Enum, dessen
 * Werte über die MAP_... Tabellen (nach Namen) auf diesen Status abgebildet werden. Die Werte
 * heissen gleich wie die Werte der einzelnen Status-Enums, damit die in der Datenbank
 * gespeicherten Namen direkt als DocumentStatus gelesen werden können (DocumentView).
 */
public enum DocumentStatus {
	/**
	 * The constant names must match the status names of every document type, because map resolves
	 * them with valueOf.
	 */
	draft,
	sent,
	open,
	avi,
	processing,
	partly,
	accepted,
	rejected,
	replaced,
	closed,
	paid,
	cancelled,
	notDone;

	/**
	 * Diese Status gelten als erledigt. Der Filter notDone schliesst sie aus.
	 */
	private static final Set<DocumentStatus> DONE = Collections.unmodifiableSet(EnumSet.of(accepted, rejected, replaced, closed, paid, cancelled));

	/**
	 * These maps are filled during class initialization; a status name with no DocumentStatus of
	 * the same name makes valueOf throw and the class fail to load.
	 */
	public static final Map<Sale.SaleStatus, DocumentStatus> MAP_SALE_STATUS = map(Sale.SaleStatus.class);
	public static final Map<Offer.OfferStatus, DocumentStatus> MAP_OFFER_STATUS = map(Offer.OfferStatus.class);
	public static final Map<Delivery.DeliveryStatus, DocumentStatus> MAP_DELIVERY_STATUS = map(Delivery.DeliveryStatus.class);
	public static final Map<Invoice.InvoiceStatus, DocumentStatus> MAP_INVOICE_STATUS = map(Invoice.InvoiceStatus.class);
	public static final Map<Reminder.ReminderStatus, DocumentStatus> MAP_REMINDER_STATUS = map(Reminder.ReminderStatus.class);
	public static final Map<Purchase.PurchaseStatus, DocumentStatus> MAP_PURCHASE_STATUS = map(Purchase.PurchaseStatus.class);
	public static final Map<Intake.IntakeStatus, DocumentStatus> MAP_INTAKE_STATUS = map(Intake.IntakeStatus.class);
	public static final Map<Relocation.RelocationStatus, DocumentStatus> MAP_RELOCATION_STATUS = map(Relocation.RelocationStatus.class);

	/**
	 * Alle Abbildungen, nach der Klasse des Status-Enums.
	 */
	public static final Map<Class<?>, Map<? extends Enum<?>, DocumentStatus>> MAPS;

	static {
		Map<Class<?>, Map<? extends Enum<?>, DocumentStatus>> maps = new LinkedHashMap<>();
		maps.put(Sale.SaleStatus.class, MAP_SALE_STATUS);
		maps.put(Offer.OfferStatus.class, MAP_OFFER_STATUS);
		maps.put(Delivery.DeliveryStatus.class, MAP_DELIVERY_STATUS);
		maps.put(Invoice.InvoiceStatus.class, MAP_INVOICE_STATUS);
		maps.put(Reminder.ReminderStatus.class, MAP_REMINDER_STATUS);
		maps.put(Purchase.PurchaseStatus.class, MAP_PURCHASE_STATUS);
		maps.put(Intake.IntakeStatus.class, MAP_INTAKE_STATUS);
		maps.put(Relocation.RelocationStatus.class, MAP_RELOCATION_STATUS);
		MAPS = Collections.unmodifiableMap(maps);
	}

	private static <E extends Enum<E>> Map<E, DocumentStatus> map(Class<E> enumClass) {
		Map<E, DocumentStatus> map = new EnumMap<>(enumClass);
		for (E e : enumClass.getEnumConstants()) {
			map.put(e, DocumentStatus.valueOf(e.name()));
		}
		// Read-only, so callers cannot change the mapping.
		return Collections.unmodifiableMap(map);
	}

	/**
	 * @return der gemeinsame Status zum Status einer Dokumentart, null für null
	 */
	public static DocumentStatus get(Enum<?> status) {
		if (status == null) {
			return null;
		}
		// getDeclaringClass also gives the enum class for constants that have their own class
		// bodies.
		Map<? extends Enum<?>, DocumentStatus> map = MAPS.get(status.getDeclaringClass());
		if (map == null) {
			// A status enum that is not registered in MAPS is a programming error.
			throw new IllegalArgumentException("Unbekannter Status: " + status.getDeclaringClass().getName());
		}
		return map.get(status);
	}

	/**
	 * Umkehrung der Abbildung: liefert den Status der Dokumentart zum gemeinsamen Status.
	 * 
	 * @return null für null
	 * @throws IllegalArgumentException wenn die Dokumentart diesen Status nicht kennt
	 */
	public static <T> T set(DocumentStatus documentStatus, Map<T, DocumentStatus> map) {
		if (documentStatus == null) {
			return null;
		}
		// Linear search; the mapping by name is one to one, so at most one key matches.
		for (Map.Entry<T, DocumentStatus> entry : map.entrySet()) {
			if (entry.getValue() == documentStatus) {
				return entry.getKey();
			}
		}
		// Example: a DocumentStatus that some document type does not have ends here.
		throw new IllegalArgumentException("Status " + documentStatus + " nicht möglich");
	}

	/**
	 * Die Status der Dokumentart clazz, die als erledigt gelten. Der Filter notDone schliesst
	 * Dokumente in diesen Status aus.
	 */
	public static Object[] getNotDoneStatusArray(Class<? extends Document<?, ?>> clazz) {
		Document<?, ?> keys = Keys.of(clazz);
		Property statusProperty = Keys.getProperty(keys.getStatusKey());
		// No mapping for the status class gives an empty array.
		Map<? extends Enum<?>, DocumentStatus> map = MAPS.get(statusProperty.getClazz());
		List<Object> result = new ArrayList<>();
		if (map != null) {
			map.forEach((status, documentStatus) -> {
				// Collects the statuses of this document type that are in DONE.
				if (DONE.contains(documentStatus)) {
					result.add(status);
				}
			});
		}
		return result.toArray();
	}

	/**
	 * Stellt sicher, dass ein Dokument den erwarteten Status hat.
	 * 
	 * @throws IllegalStateException wenn der Status abweicht
	 */
	public static void assertStatus(String text, Object expectedStatus, Object status) {
		// Objects.equals lets two nulls pass as equal.
		if (!Objects.equals(expectedStatus, status)) {
			throw new IllegalStateException(text + ": Status " + expectedStatus + " erwartet, aber " + status + " gefunden");
		}
	}
}
