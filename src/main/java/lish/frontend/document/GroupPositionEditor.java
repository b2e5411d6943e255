/*
 * Moves one position of a business document into a group: either an existing group chosen from the
 * document's group positions, or a new group position that is inserted relative to the source
 * position. createObject builds the choice from the positions without the total, save rearranges
 * document.positions in place and returns that list, and finished runs the listener so the caller
 * can show the new order.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class GroupPositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>>
		extends Editor<GroupPositionEditor.GroupPositionEditModel<P>, List<P>> {
	private final Runnable positionsChangeListener;
	private final DOCUMENT document;
	private final P sourcePosition;

	public GroupPositionEditor(Runnable positionsChangeListener, DOCUMENT document, P sourcePosition) {
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.document = Objects.requireNonNull(document);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected GroupPositionEditModel<P> createObject() {
		return new GroupPositionEditModel<>(document.getPositionsWithoutTotal(), sourcePosition);
	}

	@Override
	protected Form<GroupPositionEditModel<P>> createForm() {
		Form<GroupPositionEditModel<P>> form = new Form<>();
		form.line(new TextFormElement(GroupPositionEditModel.$.getSourcePosition()));

		// A null selection, the state the model starts in, makes save create a new group.
		SelectionFormElement<Object> groupSelection = new SelectionFormElement(GroupPositionEditModel.$.groupSelection, Resources.getString("GroupPositionEditor.newGroup"));

		form.line(groupSelection);
		// atEnd is enabled only when an existing group is selected, through the model's
		// existingGroup condition.
		form.line(new RadioButtonsFormElement<>(GroupPositionEditModel.$.atEnd, "atEnd"));

		return form;
	}

	@Override
	protected List<P> save(GroupPositionEditModel<P> editModel) {
		P group = editModel.groupSelection.selectedValue;
		P positionAbove;
		if (group == null) {
			// The new group has the same runtime class and document as the source position.
			group = (P) CloneHelper.newInstance(sourcePosition.getClass());
			group.type = BusinessPosition.PositionType.group;
			group.setDocument(sourcePosition.getDocument());
			// The group is placed relative to the source first, so the source can then be
			// reinserted under it.
			BusinessPosition.insertPosition(document.positions, group, sourcePosition, false);
			positionAbove = group;
		} else {
			if (editModel.atEnd) {
				// find the last position of the selected group
				int index = document.positions.indexOf(group);
				// Walks forward from the group until lastInGroup holds. For example, with a group
				// at index 3 whose last member is at 5, positionAbove becomes the position at 5.
				while (!document.lastInGroup(document.positions.get(index))) {
					index++;
				}
				positionAbove = document.positions.get(index);
				if (positionAbove == sourcePosition) {
					// the source already is the last position of the selected group
					return document.positions;
				}
			} else {
				positionAbove = group;
			}
		}
		// The source is removed before it is reinserted so it appears only once; the insert then
		// works on the list without it.
		BusinessPosition.deletePosition(document.positions, sourcePosition);
		BusinessPosition.insertPositionInGroup(document.positions, sourcePosition, positionAbove, editModel.atEnd);

		return document.positions;
	}

	@Override
	protected void finished(List<P> e) {
		positionsChangeListener.run();
	}

	public static class GroupPositionEditModel<T extends BusinessPosition<?, ?>> {
		/**
		 * Key object for binding form elements to the fields and getter of this model.
		 */
		public static final GroupPositionEditModel<?> $ = Keys.of(GroupPositionEditModel.class);

		private final T sourcePosition;

		/**
		 * The no-argument constructor leaves sourcePosition null; the Keys.of key object is built
		 * with this constructor.
		 */
		public GroupPositionEditModel() {
			this.sourcePosition = null;
		}

		public GroupPositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			// Only group positions are offered, and none is preselected.
			groupSelection = new Selection<>(null,
					positions.stream().filter(p -> p.type == BusinessPosition.PositionType.group).toList());
		}

		public Object getSourcePosition() {
			// On the key object the getter returns its property key, so the form can bind a
			// read-only field to a private value.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "sourcePosition");
			} else {
				return sourcePosition;
			}
		}

		public boolean existingGroup() {
			return groupSelection.selectedValue != null;
		}

		@NotEmpty
		@Enabled("existingGroup")
		public Boolean atEnd = true;

		public Selection<T> groupSelection;

	}
}
