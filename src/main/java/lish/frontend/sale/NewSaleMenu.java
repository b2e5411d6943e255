/*
 * Asks which kind of sale to start and then opens the matching editor. The edit model holds the
 * sale type, prepayment, delivery-closed and payment-type choices, whose visibility depends on one
 * another. A description text is derived from those choices. Saving returns the model as is.
 * finished then creates a DirectSaleCreator for direct sales or a plain SaleCreator for any other
 * type, and runs it with the listener set through setEditorFinishedListener.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.document.DocumentEditor;
import lish.frontend.sale.NewSaleMenu.NewSaleEditModel.NewSalePaymentType;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.resources.Resources;

public class NewSaleMenu extends Editor.NewObjectEditor<NewSaleMenu.NewSaleEditModel> {

	/**
	 * createObject hands this instance to the editor, so a model passed in, for example with a
	 * preset customer, is the one edited and then passed to the sale editor.
	 */
	private final NewSaleEditModel newSaleEditModel;
	/**
	 * Passed on unchanged to the created sale editor; it stays null if no listener was set.
	 */
	private Consumer<BusinessDocument<?, ?>> finishedEditorListener;
	
	public NewSaleMenu() {
		this.newSaleEditModel = new NewSaleEditModel();
	}
	
	public NewSaleMenu(NewSaleEditModel newSaleEditModel) {
		this.newSaleEditModel = newSaleEditModel;
	}

	public NewSaleMenu(PersonView person) {
		this();
		newSaleEditModel.customer = person;
	}
	
	@Override
	public String getTitle() {
		return Resources.getString("NewSaleMenu.title");
	}

	public int getHeight() {
		return 500;
	}
	
	@Override
	protected NewSaleEditModel createObject() {
		return newSaleEditModel;
	}

	public void setEditorFinishedListener(Consumer<BusinessDocument<?, ?>> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}
	
	@SuppressWarnings("deprecation")
	protected Form<NewSaleEditModel> createForm() {
		// Three columns. The sale type and payment radio buttons are marked not empty, with
		// prepayment and delivery closed on one line between them.
		Form<NewSaleEditModel> form = new Form<>(3);
		
		RadioButtonsFormElement<Sale.SaleType> newSaleType = new RadioButtonsFormElement<Sale.SaleType>(NewSaleEditModel.$.newSaleType);
		form.line(Form.notEmpty(newSaleType, false));
		form.line(NewSaleEditModel.$.prepayment, NewSaleEditModel.$.deliveryClosed);
		RadioButtonsFormElement<NewSalePaymentType> payment = new RadioButtonsFormElement<NewSalePaymentType>(NewSaleEditModel.$.paymentType, NewSalePaymentType.checkout, NewSalePaymentType.invoice, NewSalePaymentType.none);
		form.line(Form.notEmpty(payment, false));
		
		form.group("description");
		// Bound to the getDescription property, so the text follows the choices that property
		// registers as dependencies.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel newSale) {
		return newSale;
	}

	public DocumentEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		SaleCreator saleCreator;
		// Only direct goes to DirectSaleCreator; delivery and any other type get the base
		// SaleCreator.
		switch (newSale.newSaleType) {
		case direct:
			saleCreator = new DirectSaleCreator(newSale);
			break;
		default:
			saleCreator = new SaleCreator(newSale);
			break;
		}
		return saleCreator;
	}
	
	@Override
	protected void finished(NewSaleEditModel newSale) {
		DocumentEditor<?, ?> editor = createEditor(newSale);
		// The raw cast lets the listener typed for BusinessDocument be handed to the editor's run.
		editor.run((Consumer) finishedEditorListener);
	}

	public record NewSalePosition(BusinessPosition.PositionArticle article, BigDecimal qty) {
	}

	public static class NewSaleEditModel {
		public enum NewSalePaymentType {

			/**
			 * none has no person payment type, so a direct sale made with it gets a null
			 * paymentType.
			 */
			checkout(Person.PaymentType.checkout), invoice(Person.PaymentType.invoice), none(null);

			private final Person.PaymentType paymentType;

			private NewSalePaymentType(Person.PaymentType paymentType) {
				this.paymentType = paymentType;
			}

			public Person.PaymentType getPaymentType() {
				return paymentType;
			}
		}

		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);
		
		/**
		 * Defaults give a delivery without prepayment and not closed, with checkout preselected
		 * for the case where the user switches to direct.
		 */
		public Sale.SaleType newSaleType = Sale.SaleType.delivery;
		
		public PersonView customer;

		@NotEmpty
		@Visible("isDocument")
		public Boolean prepayment = false;

		/**
		 * Prepayment is shown only for deliveries.
		 */
		public boolean isDocument() {
			return newSaleType == Sale.SaleType.delivery;
		}
		
		@NotEmpty
		@Visible("canBeClosed")
		public Boolean deliveryClosed = false;

		/**
		 * For example, a delivery with prepayment set hides delivery closed, and a direct sale
		 * never shows it.
		 */
		public boolean canBeClosed() {
			return isDocument() && !prepayment;
		}
		
		@Visible("isDirect")
		public NewSalePaymentType paymentType = NewSalePaymentType.checkout;

		/**
		 * Payment type is shown only for direct sales.
		 */
		public boolean isDirect() {
			return newSaleType == Sale.SaleType.direct;
		}
		
		public List<NewSalePosition> positions;
	
		public String getDescription() {
			// on the key object this registers the property and its dependencies
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "description", newSaleType, prepayment, paymentType);
			}

			// Resource keys follow the choices: a delivery with prepayment uses
			// SaleType.deliveryPrepayment.description, and direct adds the payment type, as in
			// SaleType.direct.invoice.description. Other types use SaleType plus the type name,
			// and no type yields null.
			if (newSaleType == Sale.SaleType.delivery && prepayment) {
				return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "Prepayment.description");
			} else if (newSaleType == Sale.SaleType.direct) {
				return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "." + paymentType.name() + ".description");
			} else if (newSaleType != null) {
				return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType + ".description");
			} else {
				return null;
			}
		}
		
	}

}
