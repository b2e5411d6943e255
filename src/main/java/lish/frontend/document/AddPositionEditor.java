/*
 * Dialog editor that adds one new position to a business document next to a given source position.
 * Its model offers the allowed position types, preselects article, and asks whether to insert
 * after or before. On save it creates a fresh position of the source's runtime class and sets its
 * type and document. Article types also get the document's default VAT percent. The position is
 * then inserted into the document's list, and afterwards the supplied listener is run so the
 * caller can refresh.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;

public class AddPositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, POSITION>, POSITION extends BusinessPosition<POSITION, DOCUMENT>> extends Editor<AddPositionEditor.AddPositionEditModel<POSITION>, List<POSITION>> {

	/**
	 * Run once the save has finished; the constructor rejects null.
	 */
	private final Runnable positionsChangeListener;

	private final DOCUMENT document;

	private final POSITION sourcePosition;
	
	public AddPositionEditor(Runnable positionsChangeListener, DOCUMENT document, POSITION sourcePosition) {
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.document = Objects.requireNonNull(document);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}
	
	@Override
	protected AddPositionEditModel<POSITION> createObject() {
		// The selectable positions exclude the total row.
		return new AddPositionEditModel<POSITION>(document.getPositionsWithoutTotal(), sourcePosition);
	}
	
	protected Form<AddPositionEditModel<POSITION>> createForm() {
		Form<AddPositionEditModel<POSITION>> form = new Form<>();
		form.line(AddPositionEditModel.$.positionTypeSelection);
		form.line(new RadioButtonsFormElement<>(AddPositionEditModel.$.afterPosition, "afterPosition"));
		form.line(AddPositionEditModel.$.positionSelection);
		return form;
	}
	
    @Override
    protected List<POSITION> save(AddPositionEditModel<POSITION> addPosition) {
		@SuppressWarnings("unchecked")
		POSITION newPosition = (POSITION) CloneHelper.newInstance(sourcePosition.getClass());
		newPosition.type = addPosition.positionTypeSelection.selectedValue;
		newPosition.setDocument(document);
		// Only article and articleReturned receive the default VAT. Group and text positions keep
		// whatever the new instance holds.
		if (newPosition.type == BusinessPosition.PositionType.article || newPosition.type == BusinessPosition.PositionType.articleReturned) {
			newPosition.vatPercent = document.getDefaultVatPercent();
		}
		// Inserts before or after the source according to afterPosition, changing
		// document.positions in place.
		BusinessPosition.insertPosition(document.positions, newPosition, sourcePosition, addPosition.afterPosition);
		
    	// The returned list is the document's own list, which now includes the new position.
    	return document.positions;
    }

    @Override
    protected void finished(List<POSITION> result) {
    	positionsChangeListener.run();
    }

	public static class AddPositionEditModel<T extends BusinessPosition<?, ?>> {
	
		/**
		 * Key template used by the form lines to refer to this model's fields.
		 */
		public static final AddPositionEditModel<?> $ = Keys.of(AddPositionEditModel.class);
		
		@NotEmpty
		public Selection<BusinessPosition.PositionType> positionTypeSelection;
	    
		@NotEmpty
		@Enabled("moreThanOnePosition")
	    public Selection<T> positionSelection;
		
		public AddPositionEditModel() {
		}

		public AddPositionEditModel(List<T> positions, T sourcePosition) {
			List<BusinessPosition.PositionType> positionTypes;
			// When the source's group() is true, group is left out of the offered types.
			if (!sourcePosition.group()) {
				positionTypes = List.of(BusinessPosition.PositionType.article, BusinessPosition.PositionType.group, BusinessPosition.PositionType.text);
			} else {
				positionTypes = List.of(BusinessPosition.PositionType.article, BusinessPosition.PositionType.text);
			}
			
			positionTypeSelection = new Selection<>(BusinessPosition.PositionType.article, positionTypes);
			// The source position is preselected among the positions passed in.
			positionSelection = new Selection<>(sourcePosition, positions);
		}
		
		@NotEmpty
		public Boolean afterPosition = true;

		public boolean moreThanOnePosition() {
			// For example, a document with a single position returns false, which disables
			// positionSelection.
			if (positionSelection.values.size() > 1) {
				return true;
			} else {
				return false;
			}
		}
	}
	
}
