/*
 * Lays out a reminder in six columns: header fields on the first line, then the address over two
 * columns with the value in the last column. Below that, a group lists the reminded positions in a
 * table built with the position form factory of CreateReminderEditor.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.DocumentPage;
import lish.model.document.DocumentView;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;

/**
 * Zeigt eine Mahnung mit Adresse, Mahnstufe und den gemahnten Rechnungen.
 */
public class ReminderPage extends DocumentPage<Reminder, ReminderPosition> {

	public ReminderPage(Reminder reminder, List<DocumentView> allDocuments) {
		super(reminder, allDocuments);
	}

	@Override
	protected Form<Reminder> createForm() {
		Form<Reminder> form = new Form<>(false, 6, 40);
		// The two empty strings fill the fourth and fifth columns, so dunningLevel lands in the
		// sixth column, above the value.
		form.line(Reminder.$.number, Reminder.$.date, Reminder.$.status, "", "", Reminder.$.dunningLevel);
		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Reminder.$.address);
		// Die Adresse belegt zwei Spalten
		form.line(addressFormElement, addressFormElement, "", "", "", Reminder.$.value);

		form.group("assignments");
		form.line(new TableFormElement<>(Reminder.$.positions, new CreateReminderEditor.PositionFormFactory(), false));
		return form;
	}
}
