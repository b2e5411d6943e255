/*
 * Builds the editing form for a sale: three header lines, a status element and a payment block,
 * each shaped by the sale type, whether the sale is new, its current status and whether anything
 * has been invoiced. The constructor stores these values once, and buildGroupBaseEditable,
 * createStatusElement and buildTotals read them to pick editable elements, read-only elements or
 * empty cells that keep the columns aligned. When the person can be changed, dependencies copy
 * payment type, tariff, email and payment days from the chosen person into the sale. Choosing a
 * payment type recomputes the account selection.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.StockFormElement;
import lish.model.admin.Settings;
import lish.model.document.DocumentStatus;
import lish.model.finance.Discount;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Selection;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class SaleForm extends BusinessDocumentForm<Sale, SalePosition> {
	
	/**
	 * Status choices used by createStatusElement. The two NEW lists serve new or draft service and
	 * delivery sales; the other two serve existing service and project sales.
	 */
	private static final List<DocumentStatus> STATUS_NEW = List.of(DocumentStatus.draft, DocumentStatus.open);
	private static final List<DocumentStatus> STATUS_NEW_SERVICE = List.of(DocumentStatus.draft, DocumentStatus.open, DocumentStatus.processing, DocumentStatus.closed);
	private static final List<DocumentStatus> STATUS_SERVICE = List.of(DocumentStatus.open, DocumentStatus.processing, DocumentStatus.closed);
	private static final List<DocumentStatus> STATUS_PROJECT = List.of(DocumentStatus.open, DocumentStatus.closed);

	private final boolean isNew;
	private final Sale.SaleType saleType;
	private final Sale.SaleStatus saleStatus;
	private final BigDecimal valueInvoiced;
	private final java.lang.Runnable updateQtyAvailable;

	public SaleForm(boolean isNew, Sale.SaleType saleType, Sale.SaleStatus saleStatus, BigDecimal valueInvoiced, java.lang.Runnable updateQtyAvailable) {
		super(Sale.$, true);
		this.isNew = isNew;
		// Fails at construction on a null type, since every layout decision below branches on it.
		this.saleType = Objects.requireNonNull(saleType);
		this.saleStatus = saleStatus;
		this.valueInvoiced = valueInvoiced;
		this.updateQtyAvailable = updateQtyAvailable;
	}

	@Override
	protected boolean isDirect() {
		if (saleType == Sale.SaleType.direct) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList elements;

		elements = new FormElementList();

		// Only new, open or draft sales may change person, department and date. Any other status
		// shows these as read-only values.
		boolean changeable = isNew || saleStatus == Sale.SaleStatus.open || saleStatus == Sale.SaleStatus.draft;

		if (changeable) {
			personFormElement = new PersonFormElement(
					$.getPerson(),
					$.getPersonCriteria(),
					personObject -> {
						personChanged(personObject);
					});
			// A person is mandatory for every sale type except direct sales.
			Object personNotEmptyFormElement = Form.notEmpty(personFormElement, !isDirect());
			elements.add(personNotEmptyFormElement, 3);
			elements.add(personActions);

			addDependency($.getPerson(), (person, sale) -> {
				// Keeps the sale's own payment type when the chosen person has none. Tariff and
				// payment days below also fall back to the sale's values when the person is
				// cleared, but email is reset to null.
				return (person != null) && (person.paymentType != null) ? person.paymentType : sale.paymentType;
			}, $.paymentType);
			addDependency($.getPerson(), (person, sale) -> {
				return (person != null) ? person.tariff : sale.tariff;
			}, $.tariff);
			addDependency($.getPerson(), (person, sale) -> {
				return (person != null) ? person.getEmail() : null;
			}, $.email);
			addDependency($.getPerson(), (person, sale) -> {
				return (person != null) ? person.getPaymentInDays() : sale.paymentInDays;
			}, $.paymentInDays);
		} else {
			elements.add(new TextFormElement($.getPerson()), 4);
		}

		SelectionFormElement<Object> deliverySelectionFormElement = new SelectionFormElement($.getDeliverySelection());
		elements.add(deliverySelectionFormElement, 2);
		elements.add("", 2);

		// Direct sales get no status element at the end of this line, so this empty cell keeps the
		// cell count the same.
		if (isDirect()) {
			elements.add("");
		}

		if (changeable) {
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				elements.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
			} else {
				elements.add("");
			}
			elements.add("");
			elements.add($.date);
			addDependencyDate();
		} else {
			elements.add(LisheaneAuthentication.getDepartments().size() > 1 ? Form.readonly($.department) : "");
			elements.add("");
			elements.add(Form.readonly($.date));
		}
		if (!isDirect()) {
			elements.add(createStatusElement());
		}
		line(elements.toArray());

		// 2. Zeile
		elements = new FormElementList();
		elements.add($.email, 4);
		// Remembered so the loop below pads the delivery and stock part after the email to four
		// entries.
		int elementCountBeforeDelivery = elements.size();
		if (saleType == Sale.SaleType.delivery) {
			elements.add($.delivery.date);
			if (Boolean.TRUE.equals(lish.model.admin.Settings.get().deliveryDateWithTime)) {
				elements.add($.delivery.time);
			}

			addDependency($.getDeliverySelection(), $.delivery);
		}
		if ((saleType == Sale.SaleType.delivery || saleType == Sale.SaleType.direct) && Stock.moreThanOneAvailable()) {
			elements.add(new StockFormElement($.delivery.fromStock, updateQtyAvailable), 2);
		}
		// For example, a delivery sale without a time field and with only one stock adds just the
		// date, so three empty cells follow.
		while (elements.size() < elementCountBeforeDelivery + 4) {
			elements.add("");
		}
		if (saleType != Sale.SaleType.project) {
			// The payment type can be chosen only while nothing has been invoiced. Once a value is
			// invoiced, the invoiced value is shown read-only instead.
			if (EmptyObjects.isEmpty(valueInvoiced)) {
				SelectionFormElement<Object> paymentTypeComboBoxFormElement = new SelectionFormElement($.getPaymentTypeSelection(), ComboBoxFormElement.NO_NULL_STRING);
				elements.add(paymentTypeComboBoxFormElement, 4);
				// The selected value is cast to SaleEditPaymentType, and its payment type
				// determines which accounts are offered in the account field.
				addDependency($.getPaymentTypeSelection(), (selectionObject, saleObject) -> {
					Selection paymentTypeSelection = (Selection) selectionObject;
					return Sale.getAccountSelection(((Sale.SaleEditPaymentType) paymentTypeSelection.selectedValue).paymentType());
				}, $.account);
			} else {
				elements.add("", 3);
				elements.add(Form.readonly($.valueInvoiced));
			}
		} else {
			elements.add("", 4);
		}
		line(elements.toArray());

		// 3. Zeile
		elements = new FormElementList();

		addressFormElement = new DocumentAddressFormElement($.address);
		// The customer address is required only for non-direct sales and only when the setting
		// asks for it. The same flag goes to the element and to Form.notEmpty.
		boolean addressNotEmpty = (saleType != Sale.SaleType.direct) && lish.model.admin.Settings.get().saleCustomerAddressNotEmpty;
		addressFormElement.setAddressNotEmpty(addressNotEmpty);
		elements.add(Form.notEmpty(addressFormElement, addressNotEmpty));
		if (saleType == Sale.SaleType.delivery) {
			// Delivery sales get a separate delivery address with its own caption. Other types
			// leave this column empty.
			delAddressFormElement = new DocumentAddressFormElement($.delivery.address, true) {
				@Override
				public String getCaption() {
					return Resources.getString("Sale.deliveryAddress");
				}
			};
			elements.add(delAddressFormElement);
		} else {
			elements.add("");
		}
		// The invoice address can be edited only for non-direct sales that have nothing invoiced
		// yet.
		if (saleType != Sale.SaleType.direct && EmptyObjects.isEmpty(valueInvoiced)) {
			invAddressFormElement = new DocumentAddressFormElement($.invAddress, true);
			elements.add(invAddressFormElement);
		} else {
			elements.add("");
		}
		line(elements.toArray());
	}

	/**
	 * Closed sales show the status as text. New or draft service and delivery sales get a combo
	 * box unless the setting starts documents as drafts. Existing service and project sales choose
	 * from their own lists. Every other case falls through to a read-only status.
	 */
	@Override
	protected Object createStatusElement() {
		if (saleStatus == Sale.SaleStatus.closed) {
			return new TextFormElement($.getDocumentStatus());
		}

		if (isNew || saleStatus == Sale.SaleStatus.draft) {
			Settings.DocumentCreateStatus saleCreateStatus = Settings.get().saleCreateStatus;
			if (saleCreateStatus != Settings.DocumentCreateStatus.startDraft) {
				// With proposeNothing, the combo box offers an empty entry and is wrapped as
				// not-empty, so the user must pick a status. Other settings offer no empty entry.
				boolean includeEmptyString = saleCreateStatus == Settings.DocumentCreateStatus.proposeNothing;
				String nullString = includeEmptyString ? "" : ComboBoxFormElement.NO_NULL_STRING;
				ComboBoxFormElement<DocumentStatus> comboBoxFormElement = null;
				if (saleType == Sale.SaleType.service) {
					comboBoxFormElement = new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW_SERVICE, nullString);
				} else if (saleType == Sale.SaleType.delivery) {
					comboBoxFormElement = new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW, nullString);
				}
				if (comboBoxFormElement != null) {
					return includeEmptyString ? Form.notEmpty(comboBoxFormElement) : comboBoxFormElement;
				}
			}
		} else {
			if (saleType == Sale.SaleType.service) {
				return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_SERVICE, ComboBoxFormElement.NO_NULL_STRING);
			} else if (saleType == Sale.SaleType.project) {
				return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_PROJECT, ComboBoxFormElement.NO_NULL_STRING);
			}
		}
		// Also reached by new or draft sales when the setting is startDraft, and by sale types
		// without a combo box.
		return Form.readonly($.getDocumentStatus());
	}

	/**
	 * Adds a payment group after the inherited totals.
	 */
	@Override
	protected void buildTotals() {
		super.buildTotals();

		group("payment");
		LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<>($.discount, ComboBoxFormElement.NO_NULL_STRING);
		IntegerFormElement paymentInDays = new IntegerFormElement($.paymentInDays, true);
		LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));
		// Eight empty cells push payment days and discount to the right. Discount is passed three
		// times so that it spans three cells.
		line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
		// Same condition under which the payment type selector, and with it the account
		// dependency, is built in the header.
		if (saleType != Sale.SaleType.project && EmptyObjects.isEmpty(valueInvoiced)) {
			line("", "", $.account);
		}
	}

}
