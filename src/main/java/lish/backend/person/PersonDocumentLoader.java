package lish.backend.person;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lish.backend.document.DocumentLoader;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.minimalj.transaction.Transaction;

/**
 * Lädt die Belege, in denen die Person Kunde oder Lieferant ist (Offerten, Aufträge, Rechnungen,
 * Mahnungen, Bestellungen und Kreditorenrechnungen), das neueste Datum zuerst. Es gelten die
 * Einschränkungen des DocumentLoader.PersonDocumentFilter (Jahr, aktive Abteilungen).
 */
public class PersonDocumentLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Documents are collected in this class order. Because the sort below is stable, documents
	 * with the same date keep it.
	 */
	private static final List<Class<? extends Document<?, ?>>> DOCUMENT_CLASSES = List.of(Offer.class, Sale.class, Invoice.class, Reminder.class, Purchase.class, Bill.class);

	private final Person person;

	public PersonDocumentLoader(Person person) {
		this.person = Objects.requireNonNull(person);
	}

	@Override
	public List<DocumentView> execute() {
		List<DocumentView> documents = new ArrayList<>();
		// eine neue Person hat noch keine Belege
		if (person.id == null) {
			return documents;
		}
		for (Class<? extends Document<?, ?>> clazz : DOCUMENT_CLASSES) {
			// A fresh filter for each class, because documentType is set on it.
			DocumentLoader.PersonDocumentFilter filter = new DocumentLoader.PersonDocumentFilter(person);
			filter.documentType = DocumentView.DocumentType.valueOf(clazz);
			documents.addAll(new DocumentLoader(filter).execute());
		}
		// Newest first. Documents without a date go to the end.
		documents.sort(Comparator.comparing((DocumentView d) -> d.date, Comparator.nullsLast(Comparator.reverseOrder())));
		return documents;
	}
}
