/*
 * Lists all business years with the latest start first, showing name, dates, creation date,
 * closing date and profit/loss. It offers actions to create, edit, close and reopen a year, and
 * the completion of any of them reloads the table.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.finance.CloseBusinessYearTransaction.ReopenBusinessYearTransaction;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

public class BusinessYearTablePage extends SimpleTableEditorPage<BusinessYear> {

	@Override
	public List<Action> getTableActions() {
		ObjectActionGroup<BusinessYear> actions = new ObjectActionGroup<>(null);
		actions.add(new BusinessYearCreator());
		actions.add(new BusinessYearEditor());
		actions.add(new CloseBusinessYearEditor());
		actions.add(new ReopenBusinessYearAction());
		actions.setFinishedListener(r -> refresh());
		return actions.getItems();
	}
	
	/**
	 * Opens the opening-balance editor for the year only when its selectionChanged check enables
	 * it, so a closed year is ignored.
	 */
	@Override
	public void action(BusinessYear businessYear) {
		BusinessYearEditor editor = new BusinessYearEditor();
		editor.selectionChanged(businessYear);
		if (editor.isEnabled()) editor.run();
	}
	
	/**
	 * Reopening is offered only when every business year has a closing transaction, that is when
	 * no year is open; after the backend transaction the table is reloaded.
	 */
	private class ReopenBusinessYearAction extends TablePage.AbstractObjectAction<BusinessYear> {
		@Override
		protected boolean accept(BusinessYear businessYear) {
			return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
		}
		@Override
		public void run() {
			Backend.execute(new ReopenBusinessYearTransaction(getSelectedObject()));
			refresh();
		}
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] {
				BusinessYear.$.name,
				BusinessYear.$.start,
				BusinessYear.$.end,
				BusinessYear.$.getCreateDate(),	
				BusinessYear.$.getClosingDate(),
				BusinessYear.$.getProfitLoss()
		};
	}
	
	@Override
	protected List<BusinessYear> load() {
		return Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start, false));
	}
	
	/**
	 * A plain two-column form for name, start and end, used both for viewing and for editing.
	 */
	@Override
	protected Form<BusinessYear> createForm(boolean editable, boolean newObject) {
		Form<BusinessYear> form = new Form<>(editable, 2, 100);
		form.line(BusinessYear.$.name, "");
		form.line(BusinessYear.$.start, BusinessYear.$.end);
		return form;
	}

}
