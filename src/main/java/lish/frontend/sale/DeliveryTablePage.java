package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * Table of deliveries. A delivery has no value of its own, the subject is shown instead.
 */
public class DeliveryTablePage extends DocumentTablePage<Delivery, DeliveryPosition> {

	public DeliveryTablePage() {
		super(Delivery.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Deliveries have no value, so the subject is shown instead.
		return List.of(DocumentView.$.subject);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// Lieferungen entstehen immer aus einem Auftrag (oder durch Aufteilen einer Lieferung),
		// darum gibt es hier keine Aktion für eine neue Lieferung.
		actions.addSeparator();
	}

}
