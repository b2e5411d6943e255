/*
 * Builds the form for a business document with positions: a subject line with a texts editor, a
 * line with the currency text and an options button, the positions table, and tables for
 * reductions and totals. Dependencies link the date to vatPercent and to the VAT of positions, and
 * link the positions to the totals, the reductions and the hasMoreThanOneVat flag, which in turn
 * redraws the positions. Code that changes the form's document outside the table (new position,
 * person change, options editor) then calls updatePositions. That call fires a positions change,
 * so the dependent values are computed again. personId holds the person last shown or chosen, so
 * that prices are recomputed only on a real change of person.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessDocument.TotalLine;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.Document.DocumentTexts;
import lish.model.document.Document.DocumentWithTexts;
import lish.model.document.DocumentStatus;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatValue;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class BusinessDocumentForm<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends DocumentForm<DOCUMENT, POS> {

	/**
	 * Set only by buildGroupPositions. updatePositions relies on it, and personChanged checks it
	 * for null because a person can change before the table exists.
	 */
	protected TableFormElement<POS> positionsFormElement;
	/**
	 * Shows getCurrencyText. The options editor sets it again after it saves currency, tariff,
	 * pricesInclVat or vatYear.
	 */
	private TextFormElement currencyTextFormElement;
	private TableFormElement<TotalLine> totalsFormElement;
	private TableFormElement<TotalLine> reductionsFormElement;
	/**
	 * Id of the current person, or null when there is none. setObject and personChanged keep it up
	 * to date.
	 */
	private Integer personId;

	public BusinessDocumentForm(DOCUMENT object, boolean editable) {
		super(object, editable);
	}

	public BusinessDocumentForm(DOCUMENT object, boolean editable, int width) {
		super(object, editable, width);
	}

	@Override
	protected void buildGroupBaseEditable() {
		super.buildGroupBaseEditable();

		addDependencyDate();
	}

	protected void addDependencyDate() {
		// On a date change the totals are refreshed first, then vatPercent is rebuilt. It stays
		// null when it was empty and is forced to zero when the document shows no VAT. The given
		// document is a copy from before the change, so it first gets the new date (also for the
		// positions below).
		addDependency($.date, (date, document) -> {
			updateTotals();
			document.date = date;
			return document.showVat() ? !EmptyObjects.isEmpty(document.vatPercent) ? document.vatPercent : null : BigDecimal.ZERO;
		} , $.vatPercent);
		
		// Positions without an article take the default VAT percent for the new date, or null when
		// VAT is not shown. Positions with an article keep their own VAT. The form's own positions
		// are changed and handed on, as copies would still belong to the copy of the document.
		addDependency($.date, (date, document) -> {
			BigDecimal vatPercent = document.showVat() ? document.getDefaultVatPercent() : null;
			for (POS position : this.document.positions) {
				if (position.article == null) {
					position.vatPercent = vatPercent;
				}
			}
			return this.document.positions;
		} , $.positions);
	}

	@Override
	protected void buildGroupSubject() {
		group("subject");
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		// The supplier reads the field when the editor opens, so the editor works on the document
		// the form holds at that moment, not the one it held when the form was built.
		ActionFormElement documentTextsFormElement = new ActionFormElement(new DocumentTextsEditor(() -> document));
		line($.ourReference, $.yourReference, documentTextsFormElement, "", noteFormElement, noteFormElement);
	}

	protected boolean isDirect() {
		return false;
	}

	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected void buildGroupPositionOptions() {
		group("positions");
		currencyTextFormElement = new TextFormElement($.getCurrencyText());
		setIgnoreCaption(true);
		// Both lines have twelve cells. Without the options button the currency text moves one
		// cell to the right, so it still ends the line.
		if (editable && showPositionOptions()) {
			line("", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement, new ActionFormElement(new DocumentOptionEditor()));
		} else {
			line("", "", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement);
		}
		setIgnoreCaption(false);
	}

	protected boolean isGroupPositionsEditable() {
		return editable;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void buildGroupPositions() {
		if (isGroupPositionsEditable()) {
			List<Action> formActions = createPositionsActions();
			// The factory gets updatePositions as a callback, so an edit in a row form redraws the
			// table and fires the positions change.
			PositionFormFactory<DOCUMENT, POS> positionFormFactory = new PositionFormFactory<>(this::updatePositions, $.getPositionKeys(), isDirect(), formActions);
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, true);
			line(positionsFormElement);

			// Reductions and totals are derived from the positions, so any change to the positions
			// recomputes both tables.
			addDependency($.positions, $.getReductionLines());
			addDependency($.positions, $.getTotalLines());
			addDependency($.positions, (positions, document) -> {
				return document.calcHasMoreThanOneVat();
			}, $.hasMoreThanOneVat);
			// A change of the flag redraws the table from the form's own positions. Handing on
			// this.document.positions passes the live list, not the list of the document copy.
			addDependency($.hasMoreThanOneVat, (hasMoreThanOneVat, document) -> {
				updatePositions();
				return this.document.positions;
			}, $.positions);
		} else {
			// Read-only rows. createLinks() decides whether rows get links.
			ReadOnlyPositionFormFactory<DOCUMENT, POS> positionFormFactory = new ReadOnlyPositionFormFactory<>($.getPositionKeys(), isDirect(), createLinks());
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, false);
			line(positionsFormElement);
		}
	}

	protected List<Action> createPositionsActions() {
		return List.of(new AddPositionAction());
	}

	protected class AddPositionAction extends Action {
		@Override
		public void run() {
			// A new position starts as an article line with the document's default VAT percent.
			// updatePositions then shows it and triggers the totals.
			POS newPosition = createPosition();
			newPosition.setDocument(document);
			newPosition.type = PositionType.article;
			newPosition.vatPercent = document.getDefaultVatPercent();
			List<POS> positions = document.positions;
			BusinessPosition.addPosition(positions, newPosition);

			updatePositions();
		}

		@SuppressWarnings("unchecked")
		protected final POS createPosition() {
			// The position class is taken from the positions' keys object, so the instance matches
			// the document's actual position type.
			POS position = (POS) CloneHelper.newInstance($.getPositionKeys().getClass());
			position.setDocument(document);
			return position;
		}
	}

	@Override
	protected void buildTotals() {
		List<TotalLine> reductions = $.getReductionLines();
		// The fields keep the elements so that updateReductions and updateTotals can replace their
		// values later. Reductions are placed above totals.
		line(reductionsFormElement = createTotalLine(reductions));

		List<TotalLine> totals = $.getTotalLines();
		line(totalsFormElement = createTotalLine(totals));
	}

	protected TableFormElement<TotalLine> createTotalLine(List<TotalLine> key) {
		return new TableFormElement<>(key, new TotalLineFormFactory(this, document, $.getPositionKeys()), totalLinesEditable());
	}

	protected boolean createLinks() {
		return true;
	}

	protected boolean totalLinesEditable() {
		return editable;
	}

	protected void updatePositions() {
		positionsFormElement.clearFormCache();
		// The same list instance is set again, so cached row forms are cleared first. Otherwise
		// rows could still show the old values of positions that were changed in place.
		positionsFormElement.setValueAndFireChange(document.positions);
	}

	protected void updateReductions() {
		reductionsFormElement.setValue(document.getReductionLines());
	}

	protected void updateTotals() {
		// Sets the recomputed totals without calling setValueAndFireChange, unlike
		// updatePositions.
		totalsFormElement.setValue(document.getTotalLines());
	}

	@Override
	public void setObject(DOCUMENT document) {
		// Showing a document is no change of its person, so the prices stay as they are.
		personId = document.getPerson() != null ? document.getPerson().id : null;
		super.setObject(document);
	}

	@Override
	protected void personChanged(Person person) {
		super.personChanged(person);
		// Example: personId 5 and a person with id 5 give no change, so prices stay. A person with
		// id 7 is a change. A null person clears personId, and nothing is repriced because the
		// loop needs a person.
		boolean personIdChanged = !Objects.equals(personId, person != null ? person.id : null);
		personId = person != null ? person.id : null;
		boolean changed = false;
		for (POS position : document.positions) {
			if (personIdChanged && person != null && position.article != null) {
				// Only article positions with a valid quantity are repriced. The price is replaced
				// when the new price is non-null and the old one is invalid or differs by
				// compareTo, so 10.0 and 10.00 count as equal and cause no update.
				if (InvalidValues.isValid(position.qty)) {
					BigDecimal oldPrice = position.price;
					BigDecimal newPrice = position.article.getPrice(position.qty, document);
					if (newPrice != null && (!InvalidValues.isValid(oldPrice) || oldPrice.compareTo(newPrice) != 0)) {
						position.price = newPrice;
						changed = true;
					}
				}
			}
		}
		if (changed && positionsFormElement != null) {
			updatePositions();
		}
	}

	/**
	 * Edits a clone of the texts. save deep-copies the result back into the texts object the
	 * document already holds, so that instance stays the same and cancelling leaves it untouched.
	 */
	public static class DocumentTextsEditor extends Editor.SimpleEditor<DocumentTexts> {

		private final Supplier<DocumentWithTexts> document;

		public DocumentTextsEditor(Supplier<DocumentWithTexts> document) {
			this.document = document;
		}

		@Override
		public String getTitle() {
			return Resources.getString("DocumentTextsEditor.title");
		}

		@Override
		protected DocumentTexts createObject() {
			return CloneHelper.clone(document.get().getDocumentTexts());
		}

		@Override
		protected Form<DocumentTexts> createForm() {
			Form<DocumentTexts> form = new LisheaneForm<>(2);
			form.group("header");
			form.line(DocumentTexts.$.subject, "");
			form.line(DocumentTexts.$.header);
			form.group("footer");
			form.line(DocumentTexts.$.footer);
			return form;
		}

		@Override
		protected DocumentTexts save(DocumentTexts documentTexts) {
			CloneHelper.deepCopy(documentTexts, document.get().getDocumentTexts());
			return documentTexts;
		}
	}

	/**
	 * Edits a clone of the whole form document. save copies back only the option fields it lists,
	 * so other edits in the clone are dropped.
	 */
	public class DocumentOptionEditor extends Editor.SimpleEditor<DOCUMENT> {
		@Override
		public String getTitle() {
			return Resources.getString("DocumentOptionEditor.title");
		}

		@Override
		protected DOCUMENT createObject() {
			return CloneHelper.clone(document);
		}

		@Override
		protected Form<DOCUMENT> createForm() {
			Form<DOCUMENT> form = new LisheaneForm<>(2);
			boolean saleOrOffer = document instanceof Sale || document instanceof Offer;
			if (saleOrOffer) {
				form.line(new LisheaneForm.LisheaneCodeFormElement<>($.tariff, Resources.getString("Tariff.nullValue")));
			}
			// The currency can be chosen only for a new (id null) or draft document. Otherwise it
			// is shown as text.
			boolean currencyChangeable = document.id == null || document.getDocumentStatus() == DocumentStatus.draft;
			form.line(currencyChangeable ? new CurrencyFormElement($.currency) : new TextFormElement($.currency));
			if (document.showVat()) {
				form.group("vat");
				form.line($.pricesInclVat, $.vatYear);
				// Sales, offers and invoices get the SALE choices. All other documents get
				// PURCHASE.
				ComboBoxFormElement<VatSpeciality> vatSpeciality = new ComboBoxFormElement<>($.vatSpeciality, !saleOrOffer && !(document instanceof Invoice) ? VatSpeciality.PURCHASE : VatSpeciality.SALE);
				form.line(vatSpeciality, $.vatPercent);
				PropertyUpdater<VatSpeciality, BigDecimal, DOCUMENT> vatPercentUpdater = (speciality, document) -> {
					// With no speciality or opted, vatPercent becomes null. A speciality where
					// vatZero() is true forces zero. Any other speciality keeps the current
					// percent.
					if (speciality != null && speciality != VatSpeciality.opted) {
						return speciality.vatZero() ? BigDecimal.ZERO : document.vatPercent;
					} else {
						return null;
					}
				};
				form.addDependency($.vatSpeciality, vatPercentUpdater, $.vatPercent);
			}

			if ($ instanceof Bill) {
				// bills have no calculation options
			} else {
				form.group("calculation");
				form.line(noNull($.centRounding), noNull($.rounding));
			}

			if (!($ instanceof Offer)) {
				form.group("accounts");
				form.line($.accountByPosition, "");
			}

			return form;
		}

		@Override
		protected void validate(DOCUMENT document, List<ValidationMessage> validationMessages) {
			if (document.vatYear != null) {
				// With current year Y, a vatYear from Y-10 to Y+1 passes. For example, Y-11 and
				// Y+2 are both marked invalid.
				int diffYear = document.vatYear - Year.now().getValue();
				if (diffYear < -10 || diffYear > 1) {
					validationMessages.add(Validation.createInvalidValidationMessage($.vatYear));
				}
			}

			VatValue.validateVatPercent(document, $.vatPercent, validationMessages);
		}

		@Override
		protected DOCUMENT save(DOCUMENT changedDocument) {
			// The new tariff or currency changes article prices, so prices are recomputed against
			// changedDocument before the fields are copied to the form's document. A change only
			// to pricesInclVat or vatYear just refreshes the currency text.
			if (!EqualsHelper.equalsById(changedDocument.tariff, document.tariff) || !StringUtils.equals(changedDocument.currency, document.currency)) {
				for (POS position : document.positions) {
					if (position.article != null) {
						position.price = position.article.getPrice(position.qty, changedDocument);
					}
				}
				currencyTextFormElement.setValue(changedDocument.getCurrencyText());
			}
			else if (changedDocument.pricesInclVat != document.pricesInclVat || !Objects.equals(changedDocument.vatYear, document.vatYear)) {
				currencyTextFormElement.setValue(changedDocument.getCurrencyText());
			}

			// Copies only the option fields into the form's document. Positions, which were
			// repriced in place above, are not replaced.
			document.tariff = changedDocument.tariff;
			document.currency = changedDocument.currency;
			document.pricesInclVat = changedDocument.pricesInclVat;
			document.vatPercent = changedDocument.vatPercent;
			document.vatYear = changedDocument.vatYear;
			document.vatSpeciality = changedDocument.vatSpeciality;
			document.centRounding = changedDocument.centRounding;
			document.rounding = changedDocument.rounding;
			document.accountByPosition = changedDocument.accountByPosition;
			
			return document;
		}

		@Override
		protected void finished(DOCUMENT document) {
			// Redraws the table after the editor closes, so totals and the VAT flag follow the new
			// options.
			updatePositions();
		}
	}

}
