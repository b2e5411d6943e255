/*
 * Processes a delivery from stock in an editable form, on top of the generic delivery editor. Each
 * stockable position gets a stock-and-quantity selection built from the delivery's source stock.
 * Positions with serial-number handling also get the list of serial numbers available in that
 * stock, loaded from the backend. A closing group lets the user pick a closing action and whether
 * to create an invoice. Validation checks the action against whether every position is closeable,
 * and saving sends the post-processed delivery to one of three backend transactions chosen by that
 * action.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.SerialNumbersLoader;
import lish.backend.stock.ProcessDeliveryTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class ProcessDeliveryEditor extends DeliveryEditor {
	
	@Override
	protected List<Action> createAdditionalActions() {
		// The sale position editor is the only extra action offered.
		return List.of(new SalePositionEditor());
	}
	
	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		// New deliveries start with invoice creation switched off; the user can turn it on in the
		// closing group.
		delivery.createInvoice = Boolean.FALSE;
		return delivery;
	}
		
	@Override
	protected void preparePositions(List<DeliveryPosition> deliveryPositions) {
		super.preparePositions(deliveryPositions);
		// Positions without an article are left as the superclass prepared them.
		for (DeliveryPosition deliveryPosition : deliveryPositions) {
			if (deliveryPosition.getArticle() != null) {
				// Remaining quantity starts at the full position quantity.
				deliveryPosition.remainingQty = deliveryPosition.qty;
				if (deliveryPosition.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
					// The stock of the position's current selection scopes the lookup, so
					// stockQtySelection must already be set; each serial-numbered position costs
					// one backend call.
					deliveryPosition.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(deliveryPosition.salePosition.article.id, deliveryPosition.stockQtySelection.getStock()));
				}
			}
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		// Added after the superclass has built its groups, so the closing group comes last.
		createFormClosing(form);
		return form;
	}

	@Override
	protected boolean showDocumentTexts() {
		return false;
	}
	
	@Override
	public int getWidth() {
		return 1100;
	}

	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		// One line holds the invoice flag and the closing-action combo box.
		form.line("", Delivery.$.createInvoice, createClosingActionFormElement());
	}

	@Override
	protected FormElement<?> createDeliveryAddressFormElement() {
		return new AddressReadOnlyFormElement(Delivery.$.address);
	}
	
	@Override
	protected void updateQtyAvailable(Delivery delivery) {
		// Runs after the superclass update, so the selections rebuilt here replace whatever it
		// left on stockable positions.
		super.updateQtyAvailable(delivery);
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			BusinessPosition.PositionArticle article = deliveryPosition.getArticle();
			if (article != null && article.articleBase.stockable()) {
				// The selection is rebuilt from the delivery's source stock and the position's
				// selected quantity, so changing the source stock resets each position's stock
				// choice.
				deliveryPosition.stockQtySelection = StockQtySelection.of(deliveryPosition.getArticle(), delivery.fromStock, deliveryPosition.selectedQty);
				if (deliveryPosition.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
					// Serial numbers are reloaded because the selection, and with it the stock,
					// may have changed.
					deliveryPosition.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(deliveryPosition.salePosition.article.id, deliveryPosition.stockQtySelection.getStock()));
				}
			}
		}
	}

	protected Object createClosingActionFormElement() {
		// Copied into an ArrayList because the list from Arrays.asList cannot remove elements.
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		// Dropping stayOpen means the combo box offers only actions that close the delivery in
		// some way.
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		return new ComboBoxFormElement(Delivery.$.closingAction, closingActions);
	}

	@Override
	protected boolean positionsEditable() {
		return true;
	}
	
	@Override
	protected void populatePositionLineWithStockAndCharge(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// A position with parts shows blank text instead of a stock selector; both take 3 columns,
		// so the columns stay aligned.
		if (!hasParts) {
			list.add(new PositionFormFactory.StockQtySelectionFormElement(DeliveryPosition.$.stockQtySelection), 3);
		} else {
			list.add(new ReplacingTextFormElement(DeliveryPosition.$.stockQtySelection, ""), 3);
		}
	}
	
	@Override
	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		Object qtyFormElement = "";
		// Only the first line of a position shows the quantity; any further lines get an empty
		// 1-column placeholder.
		if (first) {
			qtyFormElement = createQtyFormElement(hasParts);
		}
		list.add(qtyFormElement, 1);
	}

	@Override
	protected void populatePositionLineWithSelectedQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		if (!hasParts) {
			BigDecimalFormElement selectedQtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
				@Override
				public String getCaption() {
					// The caption comes from the superclass, so it can differ from the property's
					// default caption.
					return getSelectedQtyFormElementCaption();
				}
			};
			LisheaneFrontend.setCssClass(selectedQtyFormElement.getComponent(), null);
			list.add(selectedQtyFormElement, 1);
		} else {
			list.add(new ReplacingTextFormElement(DeliveryPosition.$.selectedQty, ""));
		}
	}

	@Override
	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition position) {
		if (position.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
			// Captions are switched on so the serial-number line is labelled.
			form.setIgnoreCaption(false);
			SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
			form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			// The list is sized to the current selected quantity. The dependency below resizes it
			// whenever the selected quantity changes, and SerialNumbersFormElement.setValue adds
			// or trims text fields to match. For example, a selected quantity of 3 yields three
			// fields.
			position.serialNumbers = position.updateSerialNumberList(position.selectedQty);
			form.addDependency(DeliveryPosition.$.selectedQty, (selectedQty, deliveryPosition) -> {
				return deliveryPosition.updateSerialNumberList(selectedQty);
			}, DeliveryPosition.$.serialNumbers);
		}
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		if (delivery.closingAction != null) {
			// allMatch on an empty stream is true, so a delivery without positions counts as all
			// closeable.
			boolean allCloseable = delivery.positions.stream().allMatch(p -> p.closeable());
			// && binds tighter than ||. The rule is that close needs every position closeable and
			// closeAsPart needs at least one position that is not. For example, with two positions
			// where one is not closeable, allCloseable is false: close is rejected and closeAsPart
			// is accepted.
			if (delivery.closingAction == Delivery.ClosingAction.close && !allCloseable || delivery.closingAction == Delivery.ClosingAction.closeAsPart && allCloseable) {
				validationMessages.add(Validation.createInvalidValidationMessage(Delivery.$.closingAction));
			} 
		}  else {
			// A missing closing action is reported as an empty field.
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.closingAction));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// The post-processed result replaces the argument, so every branch below sends the
		// processed delivery.
		delivery = delivery.postProcess();
		
		if (delivery.closingAction == Delivery.ClosingAction.close) {
			// Boolean.TRUE.equals treats a null invoice flag as false.
			return Backend.execute(new ProcessDeliveryTransaction(delivery, Boolean.TRUE.equals(delivery.createInvoice)));
		} else if (delivery.closingAction == Delivery.ClosingAction.closeAsPart) {
			return Backend.execute(new PartDeliveryEditor.ProcessPartDeliveryTransaction(delivery, true, delivery.createInvoice));
		} else {
			// Any other closing action, such as stayOpen, only saves the document without
			// processing it.
			return Backend.execute(new SaveDocumentTransaction<>(delivery));
		}
	}

	/**
	 * Edits a list of serial numbers as a vertical group of text fields inside a switch component.
	 * When the list size changes, the group is rebuilt and swapped into the component. Existing
	 * fields are kept in order, so values already typed stay in the first fields. As an
	 * Indication, it routes indexed validation messages to the individual field they concern.
	 */
	public static class SerialNumbersFormElement extends AbstractFormElement<List<String>> implements Indication {
		private final Frontend.SwitchComponent component;
		
		private List<String> values = List.of();
		private List<Frontend.Input<String>> fields = new ArrayList<>();
		private final Frontend.Search<String> search;

		public SerialNumbersFormElement(DocumentPosition<?, ?> position, List<String> key) {
			super(key);
			this.component = Frontend.getInstance().createSwitchComponent();
			if (position instanceof DeliveryPosition deliveryPosition) {
				// The search reads availableSerialNumbers on each query, so a reloaded list is
				// used at once. It returns the non-null entries that contain the typed text;
				// positions other than DeliveryPosition get no search.
				search = q -> deliveryPosition.availableSerialNumbers.stream().filter(s1 -> s1 != null && s1.contains(q)).toList();
			} else {
				search = null;
			}
		}
		
		@Override
		public String getCaption() {
			return Resources.getString("serialNumbers");
		}
		
		@Override
		public void setValue(List<String> values) {
			// Null is treated as an empty list, so all fields are removed.
			if (values == null) {
				values = List.of();
			}
			// Fields are rebuilt only when the count differs. For example, 2 fields and 4 values
			// append two new fields, while 4 fields and 1 value keep only the first field.
			if (values.size() != fields.size()) {
				if (values.size() >= fields.size()) {
					while (values.size() > fields.size()) {
						fields.add(Frontend.getInstance().createTextField(255, null, search, listener()));
					}
				} else {
					fields = fields.subList(0, values.size());
				}
				// A new vertical group is shown so the layout reflects the new number of fields.
				component.show(Frontend.getInstance().createVerticalGroup(fields.toArray(new Frontend.IComponent[0])));
			}
			this.values = values;
			for (int index = 0; index<values.size(); index++) {
				this.fields.get(index).setValue(values.get(index));
			}
		}
		
		@Override
		public List<String> getValue() {
			// The text fields are the source of truth: the cached values are overwritten with what
			// the fields hold now.
			values = new ArrayList<>();
			for (int index = 0; index<fields.size(); index++) {
				values.add(fields.get(index).getValue());
			}
			return values;
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
		public void setValidationMessages(List<ValidationMessage> validationMessages, Frontend.FormContent formContent) {
			// All fields are cleared first, so errors that were fixed disappear.
			fields.forEach(f -> formContent.setValidationMessages(f, List.of()));
			
			for (ValidationMessage validationMessage : validationMessages) {
				Property property = validationMessage.getProperty();
				// Only messages carrying an index are shown, each on the field at that index;
				// other messages are not shown by this element.
				if (property instanceof Validator.IndexProperty indexProperty) {
					int index = indexProperty.getIndex();
					formContent.setValidationMessages(fields.get(index), List.of(validationMessage.getFormattedText()));
				}
			}
		}
	}
}
