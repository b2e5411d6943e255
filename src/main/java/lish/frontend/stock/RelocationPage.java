/*
 * Shows a relocation read-only among the document pages. It reuses the generic document form but
 * replaces its positions group with a table of its own. Each row shows the position number, a link
 * to the article, the article name, the quantity and the target stock.
 */
package lish.frontend.stock;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.model.document.DocumentView;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class RelocationPage extends DocumentPage<Relocation, RelocationPosition> {

	private static class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {
		/**
		 * Key object whose fields supply the property paths for each row.
		 */
		private final RelocationPosition $;
		private final Relocation relocation;

		public RelocationPositionFormFactory(Relocation relocation, RelocationPosition keyObject) {
			this.$ = keyObject;
			this.relocation = relocation;
		}
		
		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form;
	
			form = new Form<RelocationPosition>(editable, 14, 8);
			// Only the first row shows captions, so the table has a single header line.
			form.setIgnoreCaption(row > 0);
			Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(rowPosition, relocation.positions, rowPosition.article, $.article.number, row, true);
			Object textFormElement = new TextFormElement($.article.name, 1);
			Object purchaseQtyUnitFormElement = $.qty;
			// In MinimalJ, repeating the same element in consecutive slots makes it span them: the
			// name fills five of the 14 columns and the quantity two.
			form.line($.pos, numberFormElement, textFormElement, textFormElement, textFormElement, textFormElement, textFormElement, $.qty, purchaseQtyUnitFormElement, $.toStock.getStock(), $.toStock);
			
			return form;
		}
	}

	public RelocationPage(Relocation relocation, List<DocumentView> allDocuments) {
		super(relocation, allDocuments);
	}
	
	@Override
	protected Form<Relocation> createForm() {
		// Built non-editable because the page only displays the relocation.
		return new RelocationForm(false);
	}
	
	private static class RelocationForm extends DocumentForm<Relocation, RelocationPosition> {
		public RelocationForm(boolean editable) {
			super(Relocation.$, editable);
		}
	
		@Override
		protected void buildGroupPositions() {
			group("positions");
			// document and $ are supplied by DocumentForm; the position keys give the row factory
			// its property paths.
			RelocationPositionFormFactory positionFormFactory = new RelocationPositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}
}
