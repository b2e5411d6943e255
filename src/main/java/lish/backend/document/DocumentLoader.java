/*
 * Loads DocumentView rows for one document class chosen by a DocumentFilter. It collects the key
 * fields that apply to that class. With a SQL repository it builds one SELECT from their columns
 * plus person, year, status, sale type, department and reference-document conditions, using
 * positional arguments. Any other repository gets a Criteria query with only the person and year
 * conditions, and each field is copied into a view by property name. PersonDocumentFilter and
 * ReferenceDocumentFilter narrow the result by person or by a related document.
 */
package lish.backend.document;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.finance.FinancialDocument;
import lish.model.admin.Department;
import lish.model.common.Dbo;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Laden aller Arten von Document entsprechend dem DocumentFilter")
public class DocumentLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	private final DocumentFilter documentFilter;

	public DocumentLoader(DocumentFilter documentFilter) {
		this.documentFilter = documentFilter;
	}

	/**
	 * The reference filter clears status and year, so only the department and reference conditions
	 * narrow the SQL result.
	 */
	public DocumentLoader(Class<? extends Document<?, ?>> clazz, Document<?, ?> reference) {
		documentFilter = new ReferenceDocumentFilter(clazz, reference);
	}

	public Person getPerson() {
		// Only a PersonDocumentFilter supplies a person; every other filter gives null.
		return documentFilter instanceof PersonDocumentFilter personDocumentFilter ? personDocumentFilter.person : null;
	}

	@Override
	public List<DocumentView> execute() {
		// documentType must be set; the no-argument DocumentFilter constructor leaves it null.
		Class<? extends Document<?, ?>> clazz = documentFilter.documentType.getClazz();
		return loadDocuments(clazz);
	}

	protected List<DocumentView> loadDocuments(Class<? extends Document<?, ?>> clazz) {

		Document<?, ?> $ = Keys.of(clazz);

		// find additional fields
		List<Object> fields = new ArrayList<>();
		fields.add($.number);
		fields.add(($.getStatusKey()));
		fields.add($.lastUpdate);
		fields.add($.date);
		fields.add($.address);
		fields.add($.note);
		if ($ instanceof BusinessDocument<?, ?> businessDocument) {
			fields.add(businessDocument.getPerson());
			fields.add(businessDocument.currency);
			fields.add(businessDocument.value);
			fields.add(businessDocument.yourReference);
			fields.add(businessDocument.ourReference);
		}
		if ($ instanceof Document.DocumentWithTexts) {
			// subject is added as a DocumentView key, not a key of the loaded class.
			fields.add(DocumentView.$.subject);
		}
		if ($ instanceof FinancialDocument<?, ?> financialDocument) {
			fields.add(financialDocument.valuePaid);
			fields.add(financialDocument.dueDate);
		}
		if ($ instanceof Reminder reminder) {
			fields.add(reminder.customer);
			fields.add(reminder.value);
			fields.add(reminder.dunningLevel);
		}
		if ($ instanceof Delivery delivery) {
			fields.add(delivery.user);
		}
		if ($ instanceof Sale sale) {
			fields.add(sale.saleType);
			fields.add(sale.valueInvoiced);
			fields.add(sale.valuePaid);
		}

		Repository repository = repository();
		if (repository instanceof SqlRepository sqlRepository) {
			// Arguments are appended in the same order as their ? placeholders: person, then
			// filter, then reference.
			List<Object> arguments = new ArrayList<>();

			String personWhereClause = "";
			Person person = getPerson();
			if (person != null) {
				personWhereClause = " AND o." + $($.getPerson()) + " = ? ";
				arguments.add(person.id);
			}

			String filterWhereClause = "";
			if (documentFilter != null) {
				if (documentFilter.year != null) {
					// For year Y this keeps dates from 1 December of Y-1 up to, but not including,
					// 1 February of Y+1, a 14-month window.
					filterWhereClause += " AND o." + $(Offer.$.date) + " >= ? AND o." + $(Offer.$.date) + " < ?";
					arguments.add(LocalDate.of(documentFilter.year - 1, 12, 1));
					arguments.add(LocalDate.of(documentFilter.year + 1, 2, 1));
				}
				if (documentFilter.status == DocumentStatus.notDone) {
					// Adds one "<> ?" condition per status from getNotDoneStatusArray for this
					// class.
					filterWhereClause += excludeStatus(arguments, DocumentStatus.getNotDoneStatusArray(clazz));
				} else if (documentFilter.status != null) {
					arguments.add(documentFilter.status);
					filterWhereClause += " AND o." + $(Offer.$.status) + " = ?";
				}
				// The sale type only applies when the loaded class is Sale.
				if (documentFilter.saleType != null && $ instanceof Sale sale) {
					filterWhereClause += " AND o." + $(Sale.$.saleType) + " = ?";
					arguments.add(documentFilter.saleType);
				}

				if (documentFilter.department == null) {
					// only active departments
					filterWhereClause += " AND o." + $($.department) + " IN (";
					boolean first = true;
					for (Department department : Codes.get(Department.class).stream().filter(Dbo::isActive).toList()) {
						if (!first) {
							filterWhereClause += ", ";
						} else {
							first = false;
						}
						filterWhereClause += "?";
						arguments.add(department.id);
					}
					filterWhereClause += ") ";
				} else {
					filterWhereClause += " AND o." + $($.department) + " = ? ";
					arguments.add(documentFilter.department.id);
				}
			}

			// restrict to documents related to the reference document, e.g. all deliveries
			// of a sale, ...
			String referenceWhereClause = "";
			// Only a ReferenceDocumentFilter supplies a reference; any reference and class pair
			// not handled below adds no condition.
			Document<?, ?> reference = documentFilter instanceof ReferenceDocumentFilter referenceDocumentFilter ? referenceDocumentFilter.reference
					: null;
			if (reference instanceof Sale sale) {
				if ($ instanceof Delivery) {
					referenceWhereClause = " AND o." + $(Delivery.$.sale) + " = ? ";
					arguments.add(sale.id);
				} else if ($ instanceof Invoice) {
					// Invoices reach sales through the Invoice.sales join rows, matched by sale
					// id.
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Offer offer) {
				if ($ instanceof Sale) {
					referenceWhereClause = " AND o.id = ? ";
					// Sale and replacing offer are direct links of the offer, so a plain id match
					// suffices.
					arguments.add(offer.sale.id);
				} else if ($ instanceof Offer) {
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.replacedBy.id);
				}
			} else if (reference instanceof Delivery delivery) {
				if ($ instanceof Sale) {
					// Keeps the sale whose id equals the sale column of the given delivery.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Delivery.class) + " d WHERE d.id = ? AND d." + $(Delivery.$.sale)
							+ " = o.id) ";
					arguments.add(delivery.id);
				} else if ($ instanceof Invoice) {
					Sale deliverySale = delivery.sale;
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(deliverySale.id);
				}
			} else if (reference instanceof Invoice invoice) {
				if ($ instanceof Sale) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Invoice.$.sales) + " sa WHERE sa.id = ? AND sa."
							+ $(InvoiceSale.$.sale) + " = o.id)";
					arguments.add(invoice.id);
				} else if ($ instanceof Delivery) {
					// Keeps deliveries having a position whose sale position belongs to a sale
					// listed in the invoice's sales.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp, " + $(SalePosition.class) + " sp WHERE dp."
							+ $(DeliveryPosition.$.salePosition) + " = sp.id AND sp.sale IN (SELECT " + $(InvoiceSale.$.sale) + " FROM "
							+ $(Invoice.$.sales) + " WHERE id = ?) AND dp." + $(DeliveryPosition.$.delivery) + " = o.id) ";
					arguments.add(invoice.id);
				}
			} else if (reference instanceof Purchase purchase) {
				if ($ instanceof Intake) {
					referenceWhereClause = " AND o." + $(Intake.$.purchase) + " = ? ";
					arguments.add(purchase.id);
				} else if ($ instanceof Bill) {
					// Keeps bills having a purchase join row that points to the given purchase.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND "
							+ $(Bill.BillPurchase.$.purchase) + " = ?) ";
					arguments.add(purchase.id);
				}
			} else if (reference instanceof Intake intake) {
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d WHERE d.id = ? AND d."
							+ $(Intake.$.purchase) + " = o.id) ";
					arguments.add(intake.id);
				} else if ($ instanceof Bill) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND "
							+ $(Bill.BillPurchase.$.purchase) + " = ?) ";
					// Bills of an intake are found through the intake's purchase.
					arguments.add(intake.purchase.id);
				}
			} else if (reference instanceof Bill bill) {
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND "
							+ $(Bill.BillPurchase.$.purchase) + " = o.id) ";
					arguments.add(bill.id);
				} else if ($ instanceof Intake) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND "
							+ $(Bill.BillPurchase.$.purchase) + " = o. " + $(Intake.$.purchase) + ") ";
					arguments.add(bill.id);
				}
			}

			StringBuilder q = new StringBuilder("SELECT o.id");
			for (Object field : fields) {
				q.append(", o.").append($(field));
			}
			// WHERE 1=1 lets every condition begin with AND.
			q.append(" FROM ").append($(clazz)).append(" o WHERE 1=1 ");
			q.append(personWhereClause).append(filterWhereClause).append(referenceWhereClause);
			q.append("ORDER BY ").append($($.number)).append(" DESC");

			// At most 10000 rows, highest number first. documentType is not a column, so it is set
			// afterwards.
			List<DocumentView> documentViewList = sqlRepository.find(DocumentView.class, q.toString(), 10000, arguments.toArray());
			documentViewList.forEach(view -> view.documentType = DocumentView.DocumentType.valueOf(clazz));
			return documentViewList;
		} else {
			// This branch applies only person and year; status, sale type, department and
			// reference are not applied.
			Criteria query = By.ALL;
			Person person = getPerson();
			if (person != null) {
				query = query.and(By.field($.getPerson().id, person.id));
			}
			if (documentFilter != null && documentFilter.year != null) {
				query = query.and(By.range($.date, LocalDate.of(documentFilter.year - 1, 12, 1), LocalDate.of(documentFilter.year + 1, 2, 1)));
			}
			List<? extends Document<?, ?>> documentList = repository().find(clazz, query);
			return documentList.stream().map(document -> {
				DocumentView documentView = new DocumentView();
				documentView.id = document.id;
				documentView.documentType = DocumentView.DocumentType.valueOf(clazz);
				for (Object field : fields) {
					Property keyProperty = Keys.getProperty(field);
					Object value = keyProperty.getValue(document);
					Property viewProperty = Properties.getProperty(DocumentView.class, keyProperty.getName());
					if (viewProperty.getClazz() == DocumentStatus.class && value != null) {
						// Status values are translated through DocumentStatus.MAPS, keyed by the
						// value's class, before being set on the view.
						value = DocumentStatus.MAPS.get(value.getClass()).get(value);
					}
					viewProperty.setValue(documentView, value);
				}
				return documentView;
			}).toList();
		}
	}

	/**
	 * Each status adds one argument and one "<> ?" condition, so all given statuses are excluded.
	 */
	public String excludeStatus(List<Object> arguments, Object... status) {
		String s = "";
		for (Object onGoingStatus : status) {
			arguments.add(onGoingStatus);
			s += " AND o." + $(Offer.$.status) + " <> ?";
		}
		return s;
	}

	public static class DocumentFilter {
		public static final DocumentFilter $ = Keys.of(DocumentFilter.class);

		public DocumentView.DocumentType documentType;

		public DocumentFilter() {
		}

		/**
		 * Sets only the document type from the class.
		 */
		public DocumentFilter(Class<? extends Document<?, ?>> clazz, Person person) {
			this.documentType = DocumentView.DocumentType.valueOf(clazz);
		}

		public Department department = null;
		/**
		 * Defaults: current year, notDone statuses and active departments only.
		 */
		public Integer year = LocalDate.now().getYear();
		public DocumentStatus status = DocumentStatus.notDone;
		public Sale.SaleType saleType = null;
	}

	public static class PersonDocumentFilter extends DocumentFilter {
		public final Person person;

		public PersonDocumentFilter(Person person) {
			this.person = person;
			// Clears the status so all statuses of the person are listed, keeping the year
			// default.
			status = null;
		}

	}

	public static class ReferenceDocumentFilter extends DocumentFilter {
		public final Document<?, ?> reference;

		public ReferenceDocumentFilter(Class<? extends Document<?, ?>> clazz, Document<?, ?> reference) {
			super(clazz, null);
			this.reference = reference;
			status = null;
			year = null;
		}

	}
}
