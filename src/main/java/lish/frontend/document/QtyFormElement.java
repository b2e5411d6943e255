/*
 * Shows the summed quantity of a list of document positions in a read-only text field, wrapped in
 * a lookup whose editor lets the user change the quantity of each position. When the editor opens,
 * it copies qty into selectedQty. A table edits selectedQty per row, and saving writes selectedQty
 * back into qty. Finishing re-renders the sum and fires a change. The element and the editor share
 * one list by reference, so edits change the same position objects.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.purchase.IntakePosition;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

public class QtyFormElement<P extends DocumentPosition<P, O>, O extends Document<O, P>> extends AbstractFormElement<List<P>> {

	/**
	 * Wraps the read-only input and is the component this element returns.
	 */
	protected Frontend.Input<String> lookup;
	protected Frontend.Input<String> input;
	private List<P> positions;

	protected QtyFormElement(List<P> key) {
		super(key);
		this.input = Frontend.getInstance().createReadOnlyTextField();
		this.lookup = Frontend.getInstance().createLookup(input, new QtyEditor());
	}

	protected String render(List<P> positions) {
		// Every position and its qty must be non-null, because BigDecimal.add throws on null; for
		// example, quantities 2 and 3.5 give 5.5. The result is formatted with the
		// DeliveryPosition qty property, including for intake positions.
		BigDecimal sum = positions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}

	@Override
	public void setValue(List<P> object) {
		// Keeps the list by reference, and the editor later reads and changes this same list.
		this.positions = object;
		input.setValue(render(positions));
	}

	@Override
	public List<P> getValue() {
		return positions;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return lookup;
	}

	/**
	 * Holder for the edited list, with the $ key used to name the table property.
	 */
	public static class QtyEditModel<P extends DocumentPosition<P, O>, O extends Document<O, P>> {
		public static final QtyEditModel $ = Keys.of(QtyEditModel.class);

		public List<P> positions;
	}

	private class QtyEditor extends Editor.SimpleEditor<QtyEditModel<P, O>> {

		@Override
		protected QtyEditModel<P, O> createObject() {
			QtyEditModel<P, O> editModel = new QtyEditModel<>();
			// Uses the same list, not a copy. selectedQty is seeded from qty, so if the editor is
			// left without saving, qty stays unchanged.
			editModel.positions = positions;
			for (P p : editModel.positions) {
				p.selectedQty = p.qty;
			}
			return editModel;
		}

		protected Form<QtyEditModel<P, O>> createForm() {
			Form<QtyEditModel<P, O>> form = new Form<>(4);
			form.line(new TableFormElement<>(QtyEditModel.$.positions, new QtyTableFormFactory(), true));
			return form;
		}

		@Override
		protected QtyEditModel<P, O> save(QtyEditModel<P, O> editModel) {
			// Commits each edited selectedQty into qty only on save.
			for (P p : editModel.positions) {
				p.qty = p.selectedQty;
			}
			return editModel;
		}

		@Override
		protected void finished(QtyEditModel<P, O> editModel) {
			final List<P> value = editModel.positions;
			// setValue re-renders the sum before fireChange notifies listeners.
			QtyFormElement.this.setValue(value);
			QtyFormElement.this.fireChange();
		}

		private class QtyTableFormFactory implements TableFormElement.TableRowFormFactory<P> {

			@Override
			public Form<P> create(P position, int row, boolean editable) {
				Form<P> form = new Form<>(4);
				// Quantity is editable only while the owning document is open; otherwise
				// selectedQty is shown read-only. Delivery and intake rows also show number, date
				// and status, and any other position type gets an empty form.
				boolean qtyEditable = position.getDocument().getDocumentStatus() == DocumentStatus.open;
				if (position instanceof DeliveryPosition) {
					Object field = qtyEditable ? DeliveryPosition.$.selectedQty : Form.readonly(DeliveryPosition.$.selectedQty);
					form.line(
							Form.readonly(DeliveryPosition.$.delivery.number),
							Form.readonly(DeliveryPosition.$.delivery.date),
							Form.readonly(DeliveryPosition.$.delivery.getDocumentStatus()),
							field
							);
				} else if (position instanceof IntakePosition) {
					Object field = qtyEditable ? IntakePosition.$.selectedQty : Form.readonly(IntakePosition.$.selectedQty);
					form.line(
							Form.readonly(IntakePosition.$.intake.number),
							Form.readonly(IntakePosition.$.intake.date),
							Form.readonly(IntakePosition.$.intake.getDocumentStatus()),
							field
							);
				}
				return form;
			}
		}
	}
}
