/*
 * Moves one position of a business document before or after another chosen position. The model
 * offers as targets every position that is neither a total modification nor an article part; when
 * the source is a group, only top-level positions are offered. save passes the choice to
 * BusinessPosition.movePosition on document.positions and returns that list, and finished runs the
 * listener so the caller can redisplay.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;

public class MovePositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>>
		extends Editor<MovePositionEditor.MovePositionEditModel<P>, List<P>> {
	private final Runnable positionsChangeListener;
	private final DOCUMENT document;
	private final P sourcePosition;

	public MovePositionEditor(Runnable positionsChangeListener, DOCUMENT document, P sourcePosition) {
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.document = Objects.requireNonNull(document);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected MovePositionEditModel<P> createObject() {
		return new MovePositionEditModel<>(document.getPositionsWithoutTotal(), sourcePosition);
	}

	@Override
	protected Form<MovePositionEditModel<P>> createForm() {
		Form<MovePositionEditModel<P>> form = new Form<>();
		form.line(new TextFormElement(MovePositionEditModel.$.getSourcePosition()));
		// The after flag decides whether the source goes after or before the chosen position.
		form.line(new RadioButtonsFormElement<>(MovePositionEditModel.$.after, "MovePositionEditModel.after"));
		form.line(MovePositionEditModel.$.positionSelection);

		return form;
	}

	@Override
	protected List<P> save(MovePositionEditModel<P> editModel) {
		// The chosen target may be the source itself, because the selection starts preselected on
		// it.
		BusinessPosition.movePosition(document.positions, sourcePosition, editModel.positionSelection.selectedValue, editModel.after);
		return document.positions;
	}

	@Override
	protected void finished(List<P> e) {
		positionsChangeListener.run();
	}

	public static class MovePositionEditModel<T extends BusinessPosition<?, ?>> {
		public static final MovePositionEditModel<?> $ = Keys.of(MovePositionEditModel.class);

		private final T sourcePosition;

		public MovePositionEditModel() {
			this.sourcePosition = null;
		}

		public MovePositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			// Total modifications and article parts are never offered as targets.
			Stream<T> positionStream = positions.stream().filter(p -> !p.type.isTotalModification() && p.type != BusinessPosition.PositionType.articlePart);
			if (sourcePosition.type == BusinessPosition.PositionType.group) {
				// A group may be placed only next to top-level positions.
				positionStream = positionStream.filter(p -> p.topLevel());
			}
			// The source position is preselected.
			positionSelection = new Selection<>(sourcePosition, positionStream.toList());
		}

		public Object getSourcePosition() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "sourcePosition");
			} else {
				return sourcePosition;
			}
		}

		public boolean moreThanOnePosition() {
			// The target list is enabled only when it offers more than one entry.
			return positionSelection.values.size() > 1;
		}

		@NotEmpty
		public Boolean after = true;

		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;

	}
}
