/*
 * Models a payment reminder for a customer at a dunning level, whose positions each reference an
 * invoice. Its value is the sum of those invoices' values, produced by calcValue rather than typed
 * in. It is shown through ReminderPage and offers a delete action. sendAddress builds the choice
 * of delivery targets from a person's e-mail field. visible limits queries to the current user's
 * departments.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.finance.ReminderPage;
import lish.model.admin.Department;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.DunningLevel;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

public class Reminder extends Document<Reminder, ReminderPosition> {
	
	public enum ReminderStatus {
		draft, open, replaced, paid, cancelled 
	}
	
	public static final Reminder $ = Keys.of(Reminder.class);
	
	@NotEmpty
	public ReminderStatus status;
	
	@NotEmpty
	public PersonView customer;
	
	@NotEmpty
	public DunningLevel dunningLevel;
	
	@Size(32)
	public String subject;
	
	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;
	
	@Size(1023)
	public String header;
	
	@Size(1023)
	public String footer;
	
	/**
	 * Read-only in forms and filled from calcValue.
	 */
	@Decimal(2)
	@Enabled("false")
	@Comment("Addition aller beteiligten Rechnungen")
	public BigDecimal value;
	
	// transient
	
	public transient Selection<String> sendAddress;
	
	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		if (Keys.isKeyObject(this)) {
			// On the key object $, this yields the property key; otherwise it maps status through
			// DocumentStatus.get.
			return Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(status);
		}
	}
	
	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// Converts back using MAP_REMINDER_STATUS.
		this.status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_REMINDER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	
	@Override
	public AbstractDocumentEditor<Reminder, ReminderPosition> createEditor() {
		return null;
	}

	@Override
	public ReminderPage createPage(List<DocumentView> allDocuments) {
		return new ReminderPage(this, allDocuments);
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		actions.add(new DocumentDeleteAction());
	}

	public Selection<String> sendAddress(Person person) {
		String postName = "Postversand (PDF drucken)";
		if (person != null) {
			List<String> values = new ArrayList<>();
			values.add(postName);
			if (!StringUtils.isEmpty(person.email)) {
				String[] emails = person.email.split(",");
				for (String email : emails) {
					values.add(email.strip());
				}
			}
			return new Selection<String>(postName, values);
		} else {
			return new Selection<>();
		}
	}
	
	public BigDecimal calcValue() {
		// Adds each position's invoice value starting from zero, so a reminder without positions
		// has value 0.
		return this.positions.stream().map(p -> p.invoice.value).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	@Override
	public Criteria visible() {
		// Requires at least one department, since get(0) throws on an empty list. Departments A
		// and B give department = A or department = B.
		List<Department> departments = LisheaneAuthentication.getDepartments();
		Criteria criteria = By.field($.department, departments.get(0));
		for (int i = 1; i < departments.size(); i++) {
			criteria = criteria.or(By.field($.department, departments.get(i)));
		}
		return criteria;
	}
}
