/*
 * Builds a dunning reminder for the customer of the invoice selected on a table page. The editor
 * is enabled only when the selection's status passes accept, which is open by default.
 * selectionChanged stores the selection, either a DocumentView or an Invoice. createObject later
 * resolves it to an Invoice, copies the customer and address, and adds one position per open
 * invoice of that customer. The form shows the address, the dunning level and a table of
 * positions, and save passes the reminder to SaveDocumentTransaction through the backend.
 */
package lish.frontend.finance;

import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class CreateReminderEditor extends Editor.SimpleEditor<Reminder> implements TablePage.ObjectAction<Object> {
	/**
	 * Holds the last selection: null, a DocumentView or an Invoice; any other type makes
	 * getSelectedDocument throw.
	 */
	private Object selectedObject;
	private TableFormElement<ReminderPosition> positionsFormElement;

    public static class PositionFormFactory implements TableFormElement.TableRowFormFactory<ReminderPosition> {

        @Override
        public Form<ReminderPosition> create(ReminderPosition position, int row, boolean editable) {
            Form<ReminderPosition> form = new Form<>(editable, 10, 16);
            // Only the first row shows captions, so the table gets a single header line.
            form.setIgnoreCaption(row > 0);
            // Invoice number, date and value are read-only, the empty string leaves a blank
            // column, and only each position's dunning level can be edited.
            form.line(Form.readonly(ReminderPosition.$.invoice.number), Form.readonly(ReminderPosition.$.invoice.date), "", Form.readonly(ReminderPosition.$.invoice.value), ReminderPosition.$.dunningLevel);
            return form;
        }

    }

    public CreateReminderEditor() {
        // Stays disabled until a selection with an accepted status arrives.
        setEnabled(false);
    }

    public final void selectionChanged(Object selectedObject) {
        this.selectedObject = selectedObject;
        DocumentStatus status = null;
        if (selectedObject instanceof DocumentView documentView) {
            status = documentView.status;
        } else if (selectedObject instanceof Invoice i) {
            status = i.getDocumentStatus();
        }
        // A null status, from an unknown selection type or a view without status, keeps the action
        // disabled.
        setEnabled(status != null && accept(status));
    }

    public Invoice getSelectedDocument() {
        if (selectedObject instanceof DocumentView documentView) {
            // A DocumentView carries only the id, so the full invoice is read from the backend.
            return Backend.read(Invoice.class, documentView.id);
        } else if (selectedObject instanceof Invoice i) {
            return i;
        } else if (selectedObject == null) {
            return null;
        } else {
            throw new IllegalArgumentException(selectedObject.toString());
        }
    }

    /**
     * Subclasses can override this to allow reminders for other statuses.
     */
    protected boolean accept(DocumentStatus status) {
        return (status == DocumentStatus.open);
    }

    @Override
    protected Reminder createObject() {
        // Relies on a selected invoice; selectionChanged keeps the editor disabled until one with
        // an accepted status is chosen.
        Invoice invoice = getSelectedDocument();
        PersonView customer = invoice.getPerson();

        Reminder reminder = new Reminder();
        reminder.init();
        reminder.address = customer.address.toLine();
        reminder.setPerson(customer);
        reminder.status = Reminder.ReminderStatus.open;

        // All open invoices of the same customer become positions, the selected one included while
        // it is open, and each position points back to the new reminder.
        List<Invoice> openInvoices = Backend.find(Invoice.class, By.field(Invoice.$.customer, invoice.customer).and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open)));
        for (Invoice openInvoice : openInvoices) {
	        ReminderPosition reminderPosition = new ReminderPosition();
	        reminderPosition.reminder = reminder;
	        reminderPosition.invoice = openInvoice;
	        
	        reminder.positions.add(reminderPosition);
        }

        return reminder;
    }

    protected Form<Reminder> createForm() {
        Form<Reminder> form = new Form<>(true, 6, 40);
        
	    AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Reminder.$.address);
	    form.line(addressFormElement, addressFormElement, "", "", "", Reminder.$.dunningLevel);
	    
        form.group("assignments");
        PositionFormFactory formFactory = new PositionFormFactory();
    	// The positions table is created editable, so dunning levels can be set per invoice.
    	positionsFormElement = new TableFormElement<>(Reminder.$.positions, formFactory, true);
        form.line(positionsFormElement);
        
        return form;
    }
    
    public int getWidth() {
        return 900;
    }

    @Override
    protected void validate(Reminder object, List<ValidationMessage> validationMessages) {
        super.validate(object, validationMessages);
        
    }

    @Override
    protected Reminder save(Reminder reminder) {
        // Returns the reminder it was given, not an object produced by the backend.
        Backend.execute(new SaveDocumentTransaction(reminder));
        return reminder;
    }
	
}
