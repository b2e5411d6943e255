package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.util.resources.Resources;

/**
 * Liste eines Artikels, bearbeitet in einem Dialog. Der Listendialog von Minimal-J fragt die
 * Beschreibung seiner Liste ab, deren Property keine Klasse hat (NullPointerException). Darum
 * derselbe Dialog mit einer Liste ohne Beschreibung.
 */
abstract class ArticleSmallListFormElement<T> extends SmallListFormElement<T> {

	public ArticleSmallListFormElement(List<T> key, boolean editable) {
		super(key, editable);
	}

	@Override
	public void lookup() {
		// With no entries yet the inherited lookup is used; only an existing list is edited in the
		// dialog below.
		if (getValue() == null || getValue().isEmpty()) {
			super.lookup();
			return;
		}
		new Editor.SimpleEditor<List<T>>(Resources.getPropertyName(getProperty())) {
			@Override
			protected List<T> createObject() {
				// The dialog edits a copy, so cancelling leaves the field's list as it was; only
				// save sets the value.
				return new ArrayList<>(getValue());
			}

			@Override
			protected Form<List<T>> createForm() {
				Form<List<T>> form = new Form<>(Form.EDITABLE, 1, getColumnWidth());
				form.line(new InnerSmallListFormElement() {
					@Override
					public String getDescription() {
						return null;
					}

					@Override
					protected CharSequence render(T item) {
						// Each row is rendered by the outer render with a one-element list, so a
						// row looks like its part of the field's summary text.
						return ArticleSmallListFormElement.this.render(List.of(item));
					}
				});
				return form;
			}

			@Override
			protected List<T> save(List<T> object) {
				setValueInternal(object);
				return object;
			}
		}.run();
	}
}
