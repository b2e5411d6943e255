/*
 * For a saved person, collects the relations from both sides plus two sums computed with
 * LisheaneRepository.sum. The first is the value of the person's sales, excluding drafts and
 * cancelled ones. The second is the open amount, value minus paid, of invoices whose status is
 * open or partly. An unsaved person gets the default result without any query.
 */
package lish.backend.person;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.repository.LisheaneRepository;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

/**
 * Lädt zu einer Person die Beziehungen zu anderen Personen sowie die Summe ihrer Aufträge und
 * ihrer offenen Rechnungen.
 */
public class PersonAdditionalDataLoader implements Transaction<PersonAdditionalDataLoader.PersonAdditionalData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Required; the constructor throws a NullPointerException for null.
	 */
	private final Person person;

	public PersonAdditionalDataLoader(Person person) {
		this.person = Objects.requireNonNull(person);
	}

	/**
	 * Defaults are an empty list and zero sums, so the early return for an unsaved person still
	 * yields a usable result.
	 */
	public static class PersonAdditionalData {
		public List<PersonRelationView> relations = new ArrayList<>();

		public BigDecimal sumOrders = BigDecimal.ZERO;

		public BigDecimal sumOpenInvoices = BigDecimal.ZERO;
	}

	@Override
	public PersonAdditionalData execute() {
		PersonAdditionalData data = new PersonAdditionalData();
		// eine neue Person hat noch keine Beziehungen und Belege
		if (person.id == null) {
			return data;
		}

		// Beziehungen von beiden Seiten, wie Person.loadRelatedPersons
		find(PersonRelation.class, By.field(PersonRelation.$.personView1, person)).forEach(r -> data.relations.add(PersonRelationView.from(r, true)));
		// true marks relations found through personView1 and false those found through
		// personView2.
		find(PersonRelation.class, By.field(PersonRelation.$.personView2, person)).forEach(r -> data.relations.add(PersonRelationView.from(r, false)));

		// Aufträge ohne Entwürfe und stornierte
		Criteria orders = By.field(Sale.$.customer, person) //
				.and(By.field(Sale.$.status, FieldOperator.notEqual, Sale.SaleStatus.draft)) //
				.and(By.field(Sale.$.status, FieldOperator.notEqual, Sale.SaleStatus.cancelled));
		// Sums Sale.value over the person's sales that are neither draft nor cancelled.
		data.sumOrders = LisheaneRepository.sum(Sale.$.value, orders);

		// offener Betrag der offenen und teilweise bezahlten Rechnungen
		Criteria openInvoices = By.field(Invoice.$.customer, person) //
				.and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open).or(By.field(Invoice.$.status, Invoice.InvoiceStatus.partly)));
		// Both sums use the same criteria, so the difference covers the same invoices; e.g. value
		// 500 and paid 200 give 300.
		BigDecimal value = LisheaneRepository.sum(Invoice.$.value, openInvoices);
		BigDecimal valuePaid = LisheaneRepository.sum(Invoice.$.valuePaid, openInvoices);
		data.sumOpenInvoices = value.subtract(valuePaid);

		return data;
	}
}
