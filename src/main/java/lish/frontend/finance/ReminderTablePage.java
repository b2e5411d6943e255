/*
 * Lists reminders through the shared document table, adds dunning level and value as extra
 * columns, and offers no action that creates a reminder.
 */
package lish.frontend.finance;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * Tabelle der Mahnungen mit Mahnstufe und Betrag.
 */
public class ReminderTablePage extends DocumentTablePage<Reminder, ReminderPosition> {

	public ReminderTablePage() {
		super(Reminder.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Both extra columns are DocumentView keys, like the other columns of the document table.
		return List.of(DocumentView.$.dunningLevel, DocumentView.$.value);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// Mahnungen werden aus offenen Rechnungen erstellt (CreateReminderEditor)
		actions.addSeparator();
	}
}
