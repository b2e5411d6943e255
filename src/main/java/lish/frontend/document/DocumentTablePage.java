/*
 * Shows the documents of one document class in a table, filtered by department, year and status.
 * The filter form and load() share one DocumentFilter, so every change in the form leads straight
 * to a reload. The key object `$` supplies the class that rows are read as, the route of the
 * number column, the new-document editor and the class-specific actions. load() keeps its rows in
 * allDocuments, and a detail page receives that list. When a person is given, it is passed to the
 * filter and the name and address columns are left out.
 */
package lish.frontend.document;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lish.LisheaneAuthentication;
import lish.backend.document.DocumentLoader;
import lish.backend.document.DocumentLoader.DocumentFilter;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.util.FormElementList;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class DocumentTablePage<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>>
		extends TablePage<DocumentView> {
	/**
	 * Used for its runtime class (backend reads, routes, resource names) and for its key fields
	 * and instance methods (date field, status key, actions, editor creation).
	 */
	private final DOCUMENT $;
	private final Person person;
	/**
	 * Rows from the most recent load(); each detail page opened by action() receives this list.
	 */
	protected List<DocumentView> allDocuments;
	private final DocumentFilter filterModel;

	public DocumentTablePage(DOCUMENT keys) {
		// Without a person, the person columns are part of the table.
		this(keys, null);
	}

	public DocumentTablePage(DOCUMENT keys, Person person) {
		this.$ = keys;
		this.person = person;
		// The raw Class cast lets the runtime class of `$` reach the filter even though its
		// generic type does not match.
		this.filterModel = new DocumentFilter((Class) $.getClass(), person);
	}

	@Override
	protected Frontend.FormContent getOverview() {
		FormElementList formElementList = getFilterFormElements();

		// The form gets one column per filter element, so all filters fit on the single line added
		// below.
		Form<DocumentFilter> form = new Form<>(formElementList.size());
		form.line(formElementList.toArray());
		// filterModel is the object load() passes to DocumentLoader, so any filter edit followed
		// by refresh() reloads with the new values.
		form.setChangeListener(source -> refresh());
		form.setObject(filterModel);

		return form.getContent();
	}

	protected FormElementList getFilterFormElements() {
		FormElementList formElementList = new FormElementList();
		// The department combo appears only when the user has more than one department.
		boolean departmentFilter = LisheaneAuthentication.getDepartments().size() > 1;
		if (departmentFilter) {
			formElementList.add(
					new ComboBoxFormElement<>(Keys.getProperty(DocumentFilter.$.department), LisheaneAuthentication.getDepartments()));
		}
		
		// Starts at the current year and moves up while any document of this class lies after the
		// end of maxYear. If the current year is Y and a document is dated in Y+2, the counts for
		// Y and Y+1 are positive and maxYear ends at Y+2.
		int maxYear = LocalDate.now().getYear();
		// include later years that already contain documents
		while (Backend.count($.getClass(), By.field($.date, FieldOperator.greater, LocalDate.of(maxYear, 12, 31))) > 0) {
			maxYear++;
		}
		List<Integer> years = new ArrayList<>();
		// Years are listed newest first, from maxYear down to the configured minYear (default
		// 2020). If minYear is above maxYear, the list is empty.
		int minYear = Integer.parseInt(Configuration.get("minYear", "2020"));
		for (int year = maxYear; year >= minYear; year--) {
			years.add(year);
		}
		formElementList.add(new ComboBoxFormElement<Integer>(Keys.getProperty(DocumentFilter.$.year), years, ComboBoxFormElement.NO_NULL_STRING));
		
		List<DocumentStatus> statusList = createStatusList();
		// The base list always holds notDone, so only an override of createStatusList that returns
		// an empty list hides the status combo.
		if (!statusList.isEmpty()) {
			formElementList.add(new ComboBoxFormElement<DocumentStatus>(DocumentFilter.$.status, statusList));
		}
		return formElementList;
	}

	protected List<DocumentStatus> createStatusList() {
		List<DocumentStatus> statusList = new ArrayList<>();
		// notDone comes first, then one entry for each constant of the key's status enum,
		// translated to a DocumentStatus through that enum's map.
		statusList.add(DocumentStatus.notDone);

		Class statusEnumClass = $.getStatusKey().getClass();
		Map statusMap = DocumentStatus.MAPS.get(statusEnumClass);
		EnumUtils.valueList(statusEnumClass).forEach(e -> statusList.add((DocumentStatus) statusMap.get(e)));

		return statusList;
	}

	@Override
	protected final Object[] getColumns() {
		List<Object> columnList = new ArrayList<>();
		columnList.add(createNumberColumn());
		columnList.addAll(createTypeColumns());
		columnList.addAll(createStatusColumns());
		columnList.add(DocumentView.$.date);

		if (person == null) {
			columnList.addAll(createPersonColumns());
		}

		columnList.addAll(getAdditionalColumns());

		columnList.add(createNoteColumn());

		columnList.add(DocumentView.$.lastUpdate);

		return columnList.toArray();
	}

	protected Column<DocumentView, String> createNumberColumn() {
		return new Column<DocumentView, String>(DocumentView.$.number) {
			@Override
			public String getRoute(DocumentView rowObject, String value) {
				// A Sale with id 42 gives the route "/sale/42".
				return "/" + DocumentTablePage.this.$.getClass().getSimpleName().toLowerCase() + "/" + rowObject.id;
			}

			@Override
			public void run(DocumentView t) {
				// Clicking the number opens the document page directly and skips the editor that
				// the default row action tries first.
				action(t, false);
			}
		};
	}

	protected Collection<Object> createTypeColumns() {
		return List.of();
	}

	protected Collection<Object> createStatusColumns() {
		return List.of(DocumentView.$.status);
	}

	protected Collection<Object> createPersonColumns() {
		return List.of(DocumentView.$.getNames(), DocumentView.$.getStreet(), DocumentView.$.getZipCity());
	}
	
	protected Collection<Object> getAdditionalColumns() {
		return List.of(DocumentView.$.currency, DocumentView.$.value);
	}

	protected Column<DocumentView, String> createNoteColumn() {
		return new Column<DocumentView, String>(DocumentView.$.note) {
			@Override
			public boolean isLink(DocumentView document, String value) {
				// The note cell is a link only when a note exists; running it opens a NoteEditor
				// for that row.
				return !StringUtils.isEmpty(value);
			}

			@Override
			public CharSequence render(DocumentView rowObject, String value) {
				return value;
			}

			@Override
			public void run(DocumentView t) {
				new NoteEditor(t).run();
			}
		};
	}

	@Override
	protected List<DocumentView> load() {
		return allDocuments = Backend.execute(new DocumentLoader(filterModel));
	}

	@Override
	public List<Action> getTableActions() {
		// Order of actions: the new-document action and its separator, detail, person, note,
		// another separator, then the actions the document class contributes.
		ActionGroup actions = new ActionGroup(null);
		addNewDocumentAction(actions);
		actions.add(new DocumentDetailAction());
		actions.add(new Document.DocumentPersonAction($));
		actions.add(new NoteEditor());

		actions.addSeparator();
		$.getActions(actions);
		return actions.getItems();
	}

	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new NewDocumentTableEditor());
		actions.addSeparator();
	}

	@Override
	public final void action(DocumentView documentView) {
		action(documentView, true);
	}

	protected void action(DocumentView documentView, boolean editIfPossible) {
		// The row is only a view, so the full document is read by its id before it is edited or
		// shown.
		DOCUMENT document = (DOCUMENT) Backend.read($.getClass(), documentView.id);
		// The editor is tried only when editIfPossible is set; if showEditor returns false, the
		// page is opened instead, and the callback refreshes the table once editing ends.
		if (!editIfPossible || !document.showEditor(r -> refresh())) {
			Page page = document.createPage(allDocuments);
			// createPage may return null, in which case nothing is shown.
			if (page != null) {
				Frontend.show(page);
			}
		}
	}

	protected DOCUMENT createNewObject() {
		// Creates an instance of the key's runtime class. A BusinessDocument is initialised with
		// this page's person, which may be null.
		DOCUMENT orderBase = (DOCUMENT) CloneHelper.newInstance($.getClass());
		if (orderBase instanceof BusinessDocument) {
			((BusinessDocument<?, ?>) orderBase).init(person);
		}
		return orderBase;
	}

	public class DocumentTableEditor extends DocumentPage.DocumentAction {

		@Override
		protected Object[] getNameArguments() {
			return new Object[] { Resources.getString(DocumentTablePage.this.$.getClass()) };
		}

		@Override
		public void run() {
			getSelectedObject().showEditor(r -> DocumentTablePage.this.refresh());
		}

		@Override
		public boolean accept(DocumentStatus status) {
			// The editor is accepted only for documents in draft status.
			if (status == DocumentStatus.draft) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Opens the page of the selected row without trying the editor first.
	 */
	public class DocumentDetailAction extends AbstractObjectAction<DocumentView> {

		@Override
		public void run() {
			DocumentTablePage.this.action(getSelectedObject(), false);
		}

	}

	public class NewDocumentTableEditor extends Action implements Result<DOCUMENT> {
		private Consumer<DOCUMENT> finishedListener;

		@Override
		protected Object[] getNameArguments() {
			return new Object[] { Resources.getString(DocumentTablePage.this.$.getClass()) };
		}

		@Override
		public void run() {
			// Creation stops if assertArticleAvailable returns false.
			if (!DocumentEditor.assertArticleAvailable()) {
				return;
			}
			// Sales and offers are created through their own menus. The listener receives the new
			// document only when it is an instance of this page's class, and null otherwise.
			if ($ instanceof Sale || $ instanceof Offer) {
				NewSaleMenu menu = $ instanceof Sale ? new NewSaleMenu() : new NewOfferMenu();
				if (finishedListener != null) {
					menu.setEditorFinishedListener(document -> {
						if ($.getClass().isAssignableFrom(document.getClass())) {
							finishedListener.accept((DOCUMENT) document);
						} else {
							finishedListener.accept(null);
						}
					});
				}
				menu.run();
			} else {
				// Other classes open their own editor filled with createNewObject(). The finished
				// listener may be null here.
				AbstractDocumentEditor editor = $.createEditor();
				editor.from(DocumentTablePage.this.createNewObject());
				editor.run(finishedListener);
			}
		}

		/**
		 * Must be called before run(); the listener is handed to the menu or editor only when
		 * run() starts.
		 */
		public void setFinishedListener(Consumer<DOCUMENT> finishedListener) {
			this.finishedListener = finishedListener;
		}
	}

}
