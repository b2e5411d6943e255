/*
 * Lists visible relocations with the newest date first, and shows the positions of the selected
 * relocation in a detail table. The table action opens the relocation editor for a new relocation.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;

public class RelocationTablePage extends TableDetailPage<Relocation> {

	private RelocationPositionTablePage detailPage;

	@Override
	protected Page getDetailPage(Relocation object) {
		// The detail page is created once, from the first object shown, and reused; later
		// selections reach it through setObjects.
		if (detailPage == null) {
			detailPage = new RelocationPositionTablePage(object);
		}
		return detailPage;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { Relocation.$.number, Relocation.$.status, Relocation.$.date, Relocation.$.fromStock, Relocation.$.toStock, Relocation.$.note, Relocation.$.lastUpdate };
	}
	
	@Override
	protected List<Relocation> load() {
		// false orders the dates descending.
		return Backend.find(Relocation.class, Relocation.$.visible().order(Relocation.$.date, false));
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		// Passing null makes the editor create a new relocation.
		actions.add(new RelocationEditor(null));
		return actions;
	}

	
	public static class RelocationPositionTablePage extends TablePage<RelocationPosition> implements ChangeableDetailPage<Relocation> {

		private Relocation relocation;

		public RelocationPositionTablePage(Relocation relocation) {
			this.relocation = relocation;
		}

		@Override
		protected Class<RelocationPosition> getClazz() {
			return RelocationPosition.class;
		}

		@Override
		public void setObjects(List<Relocation> objects) {
			// An empty selection clears the table; with several relocations selected, only the
			// first is shown.
			if (objects.isEmpty()) {
				this.relocation = null;
			} else {
				this.relocation = objects.get(0);
			}
			// refresh reloads the table through load, which reads the relocation just set.
			refresh();
		}


		@Override
		protected Object[] getColumns() {
			return new Object[] { RelocationPosition.$.article.number, RelocationPosition.$.article.name, RelocationPosition.$.qty, RelocationPosition.$.fromStock,
					RelocationPosition.$.toStock };
		}
	
		@Override
		protected List<RelocationPosition> load() {
			// Without a relocation the table is empty.
			return relocation != null ? relocation.positions : List.of();
		}
	}
}
