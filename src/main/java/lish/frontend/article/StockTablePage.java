/*
 * Maintains the stock code table. An overview combo box picks a presentation mode, and that mode
 * decides both the sort order in load and the descriptive columns. Editing offers a parent choice,
 * and save derives the owning stock by walking up the parent chain. Validation rejects a parent
 * chain that leads back to the stock itself and a name already used by another stock.
 */
package lish.frontend.article;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.address.SimpleAddressFormElement;
import lish.frontend.common.CodeTablePage;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.CodeViewFormElement;
import lish.model.person.Person;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class StockTablePage extends CodeTablePage<Stock> {

	/**
	 * Shared between the overview form, load and addValueDescriptionColumns, so a mode change
	 * affects both the rows and the columns after refresh.
	 */
	private StockTableOverview overview = new StockTableOverview();
	
	public StockTablePage() {
		super(Stock.$, Stock.$.name);
	}
	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<StockTableOverview> form = new Form<>(true, 1, 100);
		// The mode combo box offers no null entry, so mode always holds one of the three values.
		form.line(new ComboBoxFormElement<>(StockTableOverview.$.mode, EnumUtils.valueList(StockTablePresentationMode.class), ComboBoxFormElement.NO_NULL_STRING));
		form.setChangeListener(source -> refresh());
		form.setObject(overview);
		return form.getContent();
	}
	
	@Override
	protected void addValueDescriptionColumns(List<Object> columnList) {
		if (overview.mode == StockTablePresentationMode.hierarchical) {
			columnList.add(Stock.$.path);
		} else {
			columnList.add(Stock.$.name);
			columnList.add(Stock.$.getGroup());
		}
	}

	@Override
	protected List<Stock> load() {
		// updatePath is given one cache map per load, shared by all stocks. Afterwards the list is
		// re-sorted in memory, and List.sort is stable, so ties keep the database order.
		List<Stock> stocks = Backend.find(Stock.class, Stock.$.visible().order(Stock.$.stock).order(Stock.$.parent).order(Stock.$.name));
		Map<Integer, Stock> cache = new HashMap<>();
		stocks.forEach(s -> s.updatePath(cache));
		
		if (overview.mode == StockTablePresentationMode.hierarchical) {
			// Hierarchical mode sorts by path, grouped mode by group and then name, and any other
			// mode by name alone.
			stocks.sort(Comparator.comparing((Stock i) -> i.path));
		} else if (overview.mode == StockTablePresentationMode.grouped) {
			stocks.sort(Comparator.comparing((Stock i) -> i.getGroup()).thenComparing(i -> i.name));
		} else {
			stocks.sort(Comparator.comparing((Stock i) -> i.name));
		}
		
		return stocks;
	}
	
	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Stock.$.type);
		columnList.add(Stock.$.getAddressRendered());
	}
	
	@Override
	protected Form<Stock> createForm(boolean editable, boolean newObject) {
		Form<Stock> form = new Form<>(2);
		// The type can only be chosen when creating a stock; afterwards it is read-only.
		if (newObject) {
			EnumFormElement<Stock.StockType> stockTypeComboBox = new EnumFormElement<Stock.StockType>(Stock.$.type);
			form.line(Stock.$.name, stockTypeComboBox);
		} else {
			form.line(Stock.$.name, Form.readonly(Stock.$.type));
		}
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.group);
		// With up to 12 active stocks or groups, the parent is a combo box. From 13 on it becomes
		// a lookup, whose candidates are the visible container stocks.
		if (stocks.size() <= 12) {
			form.line(new ComboBoxFormElement<Stock.StockRef>(Stock.$.parent, stocks));
		} else {
			form.line(new ParentStockFormElement(Stock.$.parent));
		}
		form.line(new SimpleAddressFormElement(Stock.$.address));
		form.line(new CodeViewFormElement<>(Stock.$.user, null));
		form.line(Stock.$.article);
		form.line(new PersonFormElement(Stock.$.customer, Person.CUSTOMER));
		return form;
	}
	
	@Override
	protected Stock save(Stock stock) {
		// Walks up from the parent itself to the first ancestor of type stock and stores a
		// reference to it. For example, a shelf under a group under stock X gets X. A stock
		// without a parent gets no owning stock.
		if (stock.parent != null) {
			Stock s = ViewUtils.viewed(stock.parent);
			while (s != null && s.type != Stock.StockType.stock) {
				s = ViewUtils.viewed(s.parent);
			}
			stock.stock = ViewUtils.view(s, new Stock.StockRef());
		} else {
			stock.stock = null;
		}
		return super.save(stock);
	}

	@Override
	public List<Action> getTableActions() {
		// Only admins may create, edit, activate or deactivate; all other users get no table
		// actions.
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(new TableNewObjectEditor(), new TableEditor(), new CodeTablePage.ActivateTableAction<>(), new CodeTablePage.DeactivateTableAction<>());
		} else {
			return Collections.emptyList();
		}
	}
	
	@Override
	protected Object getParentKey() {
		return Stock.$.parent;
	}

	@Override
	protected void validate(Stock stock, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(stock, newObject, validationMessages);
		validateParent(stock, validationMessages);
		if (!StringUtils.isEmpty(stock.name)) {
			Stock existingStock = Backend.findFirst(Stock.class, By.field(Stock.$.name, stock.name));
			// A new stock fails if any stock has this name. An existing stock fails only if the
			// stock with this name has another id, so saving it unchanged passes.
			if (newObject && existingStock != null || (!newObject && existingStock != null && !EqualsHelper.equalsById(stock, existingStock))) {
				validationMessages.add(new ValidationMessage(Stock.$.name, Resources.getString("Stock.invalid.existingName")));
			}
		}
	}
	
	/**
	 * Follows the parent chain upwards. If an ancestor has the stock's own id, one hierarchy
	 * message is added and the walk stops; otherwise it ends when a stock has no parent.
	 */
	private void validateParent(Stock stock, List<ValidationMessage> validationMessages) {
		Stock.StockRef parent = stock.parent;
		while (parent != null) {
			if (EqualsHelper.equals(parent.id, stock.id)) {
				validationMessages.add(new ValidationMessage(Stock.$.parent, Resources.getString("Stock.invalid.hierarchy")));
				break;
			}
			parent = ViewUtils.viewed(parent).parent;
		}
	}
	
	public enum StockTablePresentationMode {
		hierarchical,
		alphabetical,
		grouped
	}
	
	
	public static class StockTableOverview {

		public static final StockTableOverview $ = Keys.of(StockTableOverview.class);
		
		public @NotEmpty StockTablePresentationMode mode = StockTablePresentationMode.hierarchical;
		
	}
	
	/**
	 * Lookup for the parent that shows names. Its candidates are the visible stocks for which
	 * isContainer is true, turned into references.
	 */
	public static class ParentStockFormElement extends LookupFormElement<Stock.StockRef> {

		public ParentStockFormElement(Stock.StockRef key) {
			super(key, Stock.StockRef.$.name);
		}
		
		@Override
		public List<Stock.StockRef> load() {
			List<Stock> list = Backend.find(Stock.class, Stock.$.visible());
			list.removeIf(s -> !s.isContainer());
			return list.stream().map(s -> ViewUtils.view(s, new Stock.StockRef())).toList();
		}
	}

}
