package lish.frontend.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import lish.model.common.Code;
import lish.model.common.Dbo;
import lish.model.common.DboBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.security.Subject;
import org.minimalj.util.IdUtils;

/**
 * Tabelle zum Verwalten einer Code Tabelle (oder einer ähnlich kleinen Tabelle). Einträge werden
 * nicht gelöscht, sondern deaktiviert.
 *
 * @param <T> Klasse der Einträge
 */
public class CodeTablePage<T> extends SimpleTableEditorPage<T> {

	protected final T key;
	private final Object valueDescriptionKey;

	/**
	 * Für Codes wird der Name als beschreibende Spalte gezeigt.
	 * 
	 * @param key der Key ($) der Klasse
	 */
	public CodeTablePage(T key) {
		// For a Code the name is the description column. For other keys there is no description
		// column and no sorting.
		this(key, key instanceof Code code ? code.name : null);
	}

	/**
	 * @param key                 der Key ($) der Klasse
	 * @param valueDescriptionKey Key der beschreibenden Spalte, nach der auch sortiert wird; kann
	 *                            null sein
	 */
	public CodeTablePage(T key, Object valueDescriptionKey) {
		this.key = key;
		this.valueDescriptionKey = valueDescriptionKey;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<T> getClazz() {
		// The class is taken from the key object, so the key must be an instance of exactly T.
		return (Class<T>) key.getClass();
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columnList = new ArrayList<>();
		addValueDescriptionColumns(columnList);
		addColumns(columnList);
		// The status column comes last and only for Dbo entries.
		if (key instanceof Dbo dbo) {
			columnList.add(new Dbo.ActiveColumn(dbo.active));
		}
		return columnList.toArray();
	}

	/**
	 * Die beschreibenden Spalten am Anfang der Tabelle.
	 */
	protected void addValueDescriptionColumns(List<Object> columnList) {
		if (valueDescriptionKey != null) {
			columnList.add(valueDescriptionKey);
		}
	}

	/**
	 * Weitere Spalten der Unterklassen. Standard: keine.
	 */
	protected void addColumns(List<Object> columnList) {
		// keine weiteren Spalten
	}

	@Override
	protected List<T> load() {
		// DboBase entries are limited by visible(); all other classes load every row.
		Query query = key instanceof DboBase dboBase ? dboBase.visible() : By.ALL;
		// Sorting only happens when there is a description column.
		if (valueDescriptionKey != null) {
			query = query.order(valueDescriptionKey);
		}
		return Backend.find(getClazz(), query);
	}

	@Override
	protected Form<T> createForm(boolean editable, boolean newObject) {
		Form<T> form = new Form<>(editable, 1);
		if (valueDescriptionKey != null) {
			form.line(valueDescriptionKey);
		}
		if (getParentKey() != null) {
			form.line(getParentKey());
		}
		addStatus(form, newObject);
		return form;
	}

	/**
	 * Key der Referenz auf den übergeordneten Eintrag bei hierarchischen Tabellen. Standard: keiner.
	 */
	protected Object getParentKey() {
		return null;
	}

	/**
	 * Zeigt bei bestehenden Einträgen, ob sie aktiv sind. Neue Einträge sind immer aktiv.
	 */
	protected void addStatus(Form<T> form, boolean newObject) {
		// New entries show no status.
		if (!newObject && key instanceof Dbo dbo) {
			form.line(Form.readonly(dbo.active));
		}
	}

	@Override
	public List<Action> getTableActions() {
		// Without the admin role there are no actions, so the table can only be viewed.
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(new TableNewObjectEditor(), new TableEditor(), new ActivateTableAction<T>(), new DeactivateTableAction<T>());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Ob ein Eintrag (oder die View eines Eintrags) aktiv ist. Einträge ohne Status gelten als
	 * aktiv.
	 */
	static boolean isActive(Object object) {
		// Anything that is not a Dbo counts as active, so activating is never offered for it.
		return !(object instanceof Dbo dbo) || dbo.isActive();
	}

	/**
	 * Setzt den Status der gewählten Einträge. Der Eintrag wird neu gelesen, damit nur der Status
	 * geändert und nichts anderes überschrieben wird.
	 */
	static void setActive(List<?> selectedObjects, boolean active) {
		for (Object selectedObject : selectedObjects) {
			Object entity;
			// For a view the viewed entity is used; other objects are read again by id.
			if (selectedObject instanceof View<?> view) {
				entity = ViewUtils.viewed(view);
			} else {
				entity = Backend.read(selectedObject.getClass(), IdUtils.getId(selectedObject));
			}
			// Entries that are not Dbo, or already have the wanted status, are not updated.
			if (entity instanceof Dbo dbo && dbo.isActive() != active) {
				dbo.active = active;
				Backend.update(dbo);
			}
		}
	}

	private static abstract class ChangeStatusTableAction<T> extends TablePage.AbstractObjectsAction<T> {
		private final boolean active;

		protected ChangeStatusTableAction(boolean active) {
			this.active = active;
		}

		@Override
		protected boolean accept(List<T> selectedObjects) {
			// nur anbieten, wenn sich bei mindestens einem Eintrag etwas ändert
			return selectedObjects.stream().anyMatch(o -> isActive(o) != active);
		}

		@Override
		public void run() {
			List<T> selectedObjects = getSelectedObjects();
			setActive(selectedObjects, active);
			// The listener gets the objects as they were selected, not the updated entries.
			Consumer<List<T>> finishedListener = getFinishedListener();
			if (finishedListener != null) {
				finishedListener.accept(selectedObjects);
			}
		}
	}

	public static class ActivateTableAction<T> extends ChangeStatusTableAction<T> {
		public ActivateTableAction() {
			super(true);
		}
	}

	public static class DeactivateTableAction<T> extends ChangeStatusTableAction<T> {
		public DeactivateTableAction() {
			super(false);
		}
	}
}
