/*
 * Table page listing intakes, with a single person column that shows the names of each document
 * view. Table actions are taken unchanged from the superclass. The new-document action opens a
 * ProductionsEditor for the intake transaction type with an empty preselection, followed by a
 * separator.
 */
package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.article.ProductionsEditor;
import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;

public class IntakeTablePage extends DocumentTablePage<Intake, IntakePosition> {
	
		public IntakeTablePage() {
			super(Intake.$);
		}
		
		@Override
		protected Collection<Object> createPersonColumns() {
			// A single column, taken from the document view's names.
			return List.of(DocumentView.$.getNames());
		}
		
		@Override
		public List<Action> getTableActions() {
			List<Action> actions = super.getTableActions();
			return actions;
		}
		
		@Override
		public void addNewDocumentAction(ActionGroup actions) {
			// Intake hat keinen Editor (createEditor gibt null), neue Wareneingänge werden über die
			// Produktionen ohne Vorauswahl erfasst.
			actions.add(new ProductionsEditor(List.of(), StockTrxType.intake));
			// The separator divides this entry from the actions added after it.
			actions.addSeparator();
		}
	
	}
