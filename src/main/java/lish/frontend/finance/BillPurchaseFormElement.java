/*
 * Presents and edits the purchases attached to a bill, held as a list of BillPurchase that the
 * enclosing form reads back through getValue. Every state change ends in update(), which rebuilds
 * the whole content of one switch component from two shared fields: the list and the current mode.
 * A checkbox switches between a plain hint text and a single temporary BillPurchase whose purchase
 * positions are edited in a table. Nested position form factories build each table row. The
 * new-position factory links article, price, quantity and value so that editing one recomputes the
 * others.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.ExpenseImport;
import lish.frontend.article.ArticleCreator;
import lish.frontend.article.ServiceEditor.ServiceCreator;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.finance.BillCreator.BillCreatorType;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.purchase.Bill.BillPurchase;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.Frontend.TableActionListener;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.editor.TableDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

/**
 * Form element whose value is the caller's own list object. Methods here clear and refill that
 * list in place rather than replacing it.
 */
public class BillPurchaseFormElement extends AbstractFormElement<List<BillPurchase>> {
	private final SwitchComponent switchComponent;
	/**
	 * Built with the size passed to the constructor as both of its arguments.
	 */
	private final FormElementConstraint constraint;
	private List<BillPurchase> billPurchases;
	/**
	 * Null means no positions are being edited. A non-null value chooses which position factory
	 * update() installs.
	 */
	private BillPositionsMode mode = null;
	/**
	 * Recreated on every update(), so this field always refers to the checkbox currently on
	 * screen.
	 */
	private Input<Boolean> createPositionsCheckBox;
	private final BillCreator billCreator;
	/**
	 * Table columns for the purchase selection dialogs: number, date, supplier name and value.
	 */
	private static final Object[] columns = { Purchase.$.number, Purchase.$.date, Purchase.$.supplier.name, Purchase.$.value };

	public BillPurchaseFormElement(List<BillPurchase> key, int size, BillCreator billCreator) {
		super(key);
		this.constraint = new FormElementConstraint(size, size);
		this.switchComponent = Frontend.getInstance().createSwitchComponent();
		this.billCreator = billCreator;
	}

	/**
	 * Keeps the given list by reference and redraws the display from it.
	 */
	@Override
	public void setValue(List<BillPurchase> billPurchases) {
		this.billPurchases = billPurchases;
		update();
	}

	/**
	 * Callback for the new-position table. It renumbers pos from 1 in list order for the first
	 * entry's purchase, so three rows get 1, 2 and 3, then redraws.
	 */
	private void positionsChanged() {
		Purchase purchase = billPurchases.get(0).purchase;
		for (int i = 0; i < purchase.positions.size(); i++) {
			purchase.positions.get(i).pos = i + 1;
		}
		update();
	}

	/**
	 * Builds a fresh vertical group and shows it in the switch component, replacing the previous
	 * content.
	 */
	private void update() {
		List<IComponent> components = new ArrayList<>();
		// Only creator types other than niuWithPositions get the checkbox. Its state mirrors
		// whether a mode is set.
		if (billCreator.billCreatorType != BillCreator.BillCreatorType.niuWithPositions) {
			createPositionsCheckBox = Frontend.getInstance().createCheckBox(this::createPositionsListener,
					Resources.getString("Bill.purchases.createPositions"));
			createPositionsCheckBox.setValue(mode != null);
			components.add(createPositionsCheckBox);
		} else {
			// For niuWithPositions, positions mode is forced on every redraw without creating an
			// entry, so the list must already hold one by this point.
			mode = BillPositionsMode.positions;
		}
		if (mode != null) {
			// With any mode set, the list is expected to be non-empty, and only its first entry is
			// shown.
			BillPurchase billPurchase = billPurchases.get(0);
			LisheaneForm<Purchase> form = new LisheaneForm<>(true, 18, 20);
			// Edits made inside the nested purchase form are reported as changes of this element.
			form.setChangeListener(f -> fireChange());
			PositionFormFactory<Purchase, PurchasePosition> positionFormFactory = null;
			// New positions renumber through positionsChanged. Existing purchase positions only
			// trigger a plain redraw.
			if (mode == BillPositionsMode.positions) {
				positionFormFactory = new BillNewPurchasePositionFormFactory(billPurchase.purchase, this::positionsChanged);
			} else if (mode == BillPositionsMode.purchase) {
				positionFormFactory = new BillExistingPurchasePositionFormFactory(this::update);
			}
			TableFormElement<PurchasePosition> positionsFormElement = new TableFormElement<>(Purchase.$.positions, positionFormFactory, true);
			form.line(positionsFormElement);
			form.setObject(billPurchase.purchase);
			components.add(form.getContent());
		} else {
			components.add(Frontend.getInstance().createText(Resources.getString("BillPurchaseFormElement.text")));
		}
		IComponent verticalGroup = Frontend.getInstance().createVerticalGroup(components.toArray(IComponent[]::new));
		switchComponent.show(verticalGroup);
	}

	/**
	 * Reacts to the checkbox. Checking it replaces the list contents with one new entry and enters
	 * positions mode. Unchecking it empties the list and clears the mode.
	 */
	@SuppressWarnings("unchecked")
	public void createPositionsListener(IComponent component) {
		Input<Boolean> createPositionsCheckBox = (Input<Boolean>) component;
		Boolean createPositions = createPositionsCheckBox.getValue();

		if (createPositions) {
			// creating tmp purchase
			BillPurchase billPurchase = new BillPurchase();
			// An import creator that already holds an extracted expense supplies the whole
			// purchase. Otherwise the new entry starts with a single blank position.
			if (billCreator instanceof BillImportCreator billImportCreator && billImportCreator.expenseImportExtract != null) {
				billPurchase.purchase = billImportCreator.expenseImportExtract.map();
			} else {
				billPurchase.createFirstPurchasePosition();
			}

			billPurchases.clear();
			billPurchases.add(billPurchase);
			mode = BillPositionsMode.positions;
		} else {
			billPurchases.clear();
			mode = null;
		}

		update();
	}

	/**
	 * Returns the same list object this element mutates, not a copy.
	 */
	@Override
	public List<BillPurchase> getValue() {
		return billPurchases;
	}

	@Override
	public IComponent getComponent() {
		return switchComponent;
	}

	public FormElementConstraint getConstraint() {
		return this.constraint;
	}

	/**
	 * Removes one entry, redraws through setValue and notifies listeners of the change.
	 */
	private class RemoveBillPurchaseAction extends Action {
		private final BillPurchase billPurchase;

		public RemoveBillPurchaseAction(BillPurchase billPurchase) {
			super("Einkauf entfernen");
			this.billPurchase = billPurchase;
		}

		@Override
		public void run() {
			billPurchases.remove(billPurchase);
			setValue(billPurchases);
			fireChange();
		}

	}

	/**
	 * Shows a purchase number in a read-only text field wrapped in a lookup that offers the given
	 * actions. Values only flow in: getValue throws.
	 */
	public class PurchaseNumberFormElement extends AbstractFormElement<String> {
		private final Input<String> input;
		private final Input<String> lookup;

		public PurchaseNumberFormElement(String key, ActionGroup actionGroup) {
			super(key);
			input = Frontend.getInstance().createTextField(255, null, null, null);
			input.setEditable(false);
			lookup = Frontend.getInstance().createLookup(input, actionGroup);
		}

		@Override
		public String getCaption() {
			return Resources.getString("position");
		}

		@Override
		public void setValue(String number) {
			input.setValue(number);
		}

		@Override
		public String getValue() {
			throw new IllegalStateException();
		}

		@Override
		public IComponent getComponent() {
			return lookup;
		}
	}

	/**
	 * Opens a table of every stored purchase. Choosing one appends it to the list, as opposed to
	 * replacing the list contents.
	 */
	private class LookupBillPurchaseAction extends Action {
		private TableDialog<Purchase> dialog;

		public LookupBillPurchaseAction() {
			super("Bestehenden Einkauf verwenden...");
		}

		@Override
		public void run() {
			dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false, new SearchDialogActionListener(),
					List.of());
			Frontend.showDialog(dialog);
		}

		protected List<Purchase> load() {
			return Backend.find(Purchase.class, By.all());
		}

		private class SearchDialogActionListener implements TableActionListener<Purchase> {

			/**
			 * Appends the chosen purchase, redraws, fires a change and then closes the dialog.
			 */
			@Override
			public void action(Purchase purchase) {
				BillPurchase billPurchase = new BillPurchase();
				billPurchase.purchase = purchase;
				billPurchases.add(billPurchase);
				setValue(billPurchases);
				fireChange();
				Frontend.closeDialog(dialog);
			}

		}
	}

	/**
	 * Edit model for the mode choice. The ocr flag is shown only in positions mode and can be
	 * changed only when hasGeminiApiKey returns true.
	 */
	public static class BillPurchaseFormElementModeEditorEditModel {
		public static final BillPurchaseFormElementModeEditorEditModel $ = Keys.of(BillPurchaseFormElementModeEditorEditModel.class);

		@NotEmpty
		public BillPositionsMode mode = BillPositionsMode.positions;
		@Visible("isPositionsMode")
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = false;

		public boolean isPositionsMode() {
			if (mode == BillPositionsMode.positions) {
				return true;
			}
			return false;
		}

		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}

		public ExpenseImport.ExpenseImportExtract extract;
	}

	/**
	 * Dialog that asks for a mode before any positions are created. On cancel, at either the
	 * editor or the purchase table, it unchecks the current checkbox.
	 */
	@Deprecated
	private class BillPurchaseFormElementModeEditor extends SimpleEditor<BillPurchaseFormElementModeEditorEditModel> {
		private TableDialog<Purchase> dialog;

		/**
		 * Import creators start with ocr preset to whether hasGeminiApiKey holds.
		 */
		@Override
		protected BillPurchaseFormElementModeEditorEditModel createObject() {
			BillPurchaseFormElementModeEditorEditModel editModel = new BillPurchaseFormElementModeEditorEditModel();
			if (billCreator instanceof BillImportCreator) {
				editModel.ocr = ExpenseImport.hasGeminiApiKey();
			}
			return editModel;
		}

		/**
		 * Radio buttons offer only positions and purchase. The ocr line is added only for import
		 * creators.
		 */
		@Override
		protected Form<BillPurchaseFormElementModeEditorEditModel> createForm() {
			Form<BillPurchaseFormElementModeEditorEditModel> form = new Form<BillPurchaseFormElementModeEditorEditModel>(true, 1, 200);
			RadioButtonsFormElement<BillPositionsMode> mode = new RadioButtonsFormElement<BillPositionsMode>(BillPurchaseFormElementModeEditorEditModel.$.mode,
					BillPositionsMode.positions, BillPositionsMode.purchase) {
				@Override
				public FormElementConstraint getConstraint() {
					return new FormElementConstraint(3, 3);
				}
			};
			LisheaneFrontend.setCssClass(mode.getComponent(), "radioVertical");
			form.line(mode);
			if (billCreator instanceof BillImportCreator) {
				form.line(BillPurchaseFormElementModeEditorEditModel.$.ocr);
			}
			return form;
		}

		/**
		 * For positions mode, replaces the list contents with one new entry. Other modes leave the
		 * list untouched here and are handled in finished().
		 */
		@Override
		protected BillPurchaseFormElementModeEditorEditModel save(BillPurchaseFormElementModeEditorEditModel editModel) {
			if (editModel.mode == BillPositionsMode.positions) {
				BillPurchase billPurchase = new BillPurchase();
				if (editModel.ocr && billCreator instanceof BillImportCreator billImportCreator) {
					// The extract is computed at most once per import creator and cached on it, so
					// reopening the editor reuses it.
					if (billImportCreator.expenseImportExtract == null) {
						billImportCreator.expenseImportExtract = ExpenseImport.ExpenseImportExtract.extract(billImportCreator.file);
					}
					billPurchase.purchase = billImportCreator.expenseImportExtract.map();
				} else {
					billPurchase.createFirstPurchasePosition();
				}
				billPurchases.clear();
				billPurchases.add(billPurchase);
			}
			return editModel;
		}

		@Override
		protected void finished(BillPurchaseFormElementModeEditorEditModel result) {
			// Both purchase modes first require choosing a stored purchase. The mode is set only
			// after a choice, in the dialog listener.
			if (result.mode == BillPositionsMode.purchase || result.mode == BillPositionsMode.purchases) {
				this.dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false,
						new SearchDialogActionListener(), List.of()) {
					@Override
					protected void cancel() {
						super.cancel();
						createPositionsCheckBox.setValue(false);
					}
				};
				Frontend.showDialog(dialog);
			} else {
				mode = result.mode;
				update();
			}
		}

		protected List<Purchase> load() {
			return Backend.find(Purchase.class, By.all());
		}

		private class SearchDialogActionListener implements TableActionListener<Purchase> {

			/**
			 * Closes the dialog and adopts the edited mode. Only purchase mode replaces the list
			 * with the chosen purchase.
			 */
			@Override
			public void action(Purchase purchase) {
				Frontend.closeDialog(dialog);
				mode = getObject().mode;
				if (mode == BillPositionsMode.purchase) {
					BillPurchase billPurchase = new BillPurchase();
					billPurchase.purchase = purchase;
					billPurchases.clear();
					billPurchases.add(billPurchase);
				}
				update();
			}

		}

		@Override
		protected void cancel() {
			super.cancel();
			createPositionsCheckBox.setValue(false);
		}

	}

	/**
	 * positions edits freshly created purchase positions. purchase shows the positions of a stored
	 * purchase. purchases is offered only by the deprecated editor's finished() check.
	 */
	public enum BillPositionsMode {
		positions, purchase, purchases
	}

	/**
	 * Row factory for positions of the temporary purchase. Each row is a form whose dependencies
	 * keep article, price, quantity and value consistent.
	 */
	private class BillNewPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {
		private final Purchase purchase;

		public BillNewPurchasePositionFormFactory(Purchase purchase, Runnable positionsChangedListener) {
			super(positionsChangedListener, PurchasePosition.$, false);
			this.purchase = purchase;
		}

		/**
		 * Import creators get 18 columns, all others 24, matching the row widths built in
		 * create().
		 */
		@Override
		public Form<PurchasePosition> createForm(boolean editable) {
			return new LisheaneForm<PurchasePosition>(true, billCreator.billCreatorType == BillCreatorType.imprt ? 18 : 24, 20);
		}

		/**
		 * Row widths add up to the form width. For an import creator, an article row is
		 * 2+8+2+2+2+2 and any other row is 2+10+2+2+2, both 18. Captions appear only on the first
		 * row.
		 */
		@Override
		public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
			Form<PurchasePosition> form = createForm(editable);
			boolean article = rowPosition.type == PositionType.article;
			form.setIgnoreCaption(row > 0);

			FormElementList elements = new FormElementList();
			if (article) {
				elements.add(new PurchasePositionArticleFormElement($.article, rowPosition), 2);
				// Choosing an article copies its number, name and purchase price. Clearing it
				// keeps the current text and price.
				form.addDependency($.article, (PositionArticle a, PurchasePosition b) -> a != null ? a.number : null, $.number);
				form.addDependency($.article, (PositionArticle a, PurchasePosition b) -> a != null ? a.name : b.text, $.text);
				form.addDependency($.article, (PositionArticle a, PurchasePosition b) -> a != null ? a.purchasePrice : b.price, $.price);
				// A unique article forces intake quantity to 1. Otherwise an invalid intake
				// quantity falls back to the ordered quantity.
				form.addDependency($.article, (PositionArticle a, PurchasePosition b) -> {
					if (a != null && a.articleBase.type == ArticleType.uniqueArticle) {
						return BigDecimal.ONE;
					} else {
						if (!InvalidValues.isValid(b.qtyIntake)) {
							return b.qty;
						} else {
							return b.qtyIntake;
						}
					}
				}, $.qtyIntake);
				form.addDependency($.article, (PositionArticle a, PurchasePosition b) -> {
					if (a != null && a.articleBase.type == ArticleType.uniqueArticle) {
						return BigDecimal.ONE;
					} else {
						return b.qty;
					}
				}, $.qty);
			} else {
				// Empty 2-column cell keeps non-article rows aligned with article rows.
				elements.add("", 2);
			}

			StringFormElement text = new StringFormElement($.text, 1);
			if (article) {
				elements.add(text, billCreator.billCreatorType == BillCreatorType.imprt ? 8 : 14);
				elements.add($.price, 2);
			} else {
				elements.add(text, billCreator.billCreatorType == BillCreatorType.imprt ? 10 : 16);
			}
			elements.add($.qty, 2);
			if (article) {
				elements.add($.qtyIntake, 2);
				elements.add($.value, 2);

				// A valid, non-empty price together with a valid quantity recomputes value. For
				// example, price 2.50 and quantity 4 both pass the checks, so value becomes their
				// product.
				form.addDependency($.price, (BigDecimal b, PurchasePosition c) -> {
					if (InvalidValues.isValid(b) && !EmptyObjects.isEmpty(b) && InvalidValues.isValid(c.qty)) {
						return Calculation.multiply(b, c.qty);
					}
					return c.value;
				}, $.value);
				// Changing the quantity recomputes value from price and quantity when both are
				// valid. Otherwise value stays as it is.
				form.addDependency($.qty, (BigDecimal b, PurchasePosition c) -> {
					if (InvalidValues.isValid(c.price) && InvalidValues.isValid(b)) {
						return Calculation.multiply(c.price, b);
					}
					return c.value;
				}, $.value);

				// Entering a value while quantity is invalid sets quantity to 1.
				form.addDependency($.value, (BigDecimal b, PurchasePosition c) -> {
					if (InvalidValues.isValid(b) && !InvalidValues.isValid(c.qty)) {
						return BigDecimal.ONE;
					}
					return c.qty;
				}, $.qty);
				// Price is derived back from value. Value 12 with quantity 3 gives value divided
				// by quantity. An invalid or empty quantity makes price equal the value itself.
				form.addDependency($.value, (BigDecimal b, PurchasePosition c) -> {
					if (InvalidValues.isValid(b)) {
						if (InvalidValues.isValid(c.qty) && !EmptyObjects.isEmpty(c.qty)) {
							return Calculation.divide(b, c.qty);
						} else {
							return b;
						}
					}
					return c.price;
				}, $.price);
			} else {
				elements.add("", 2);
				elements.add("", 2);
			}
			form.line(elements.toArray());
			return form;
		}

		/**
		 * Footer holding the action that appends a new position.
		 */
		@Override
		public IComponent createFooter() {
			return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddPositionAction()), 6, 100);
		}

		/**
		 * Article field for one position. Its actions depend on whether the position already has
		 * an article.
		 */
		public class PurchasePositionArticleFormElement extends PositionArticleFormElement {
			private final PurchasePosition position;

			public PurchasePositionArticleFormElement(PositionArticle key, PurchasePosition position) {
				super(key);
				this.position = position;
			}

			/**
			 * Left empty, so this element applies no CSS class of its own.
			 */
			@Override
			protected void setCssClass(IComponent component) {
			}

			/**
			 * Selecting an article is always offered and deleting the position always comes last.
			 * The three create actions appear only while no article is set.
			 */
			@Override
			protected ActionGroup createActionGroup() {
				ActionGroup actionGroup = new ActionGroup(null);
				actionGroup.add(new Action("Artikel auswählen") {
					@Override
					public void run() {
						lookup();
					}
				});
				if (position.article == null) {
					actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.article));
					actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.uniqueArticle));
					actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.service));
				}
				actionGroup.add(new DeletePositionAction(position));
				return actionGroup;
			}

			@Override
			protected String getPlaceholer() {
				return null;
			}

			/**
			 * Tells the bill creator about the new article before storing it in the field.
			 */
			@Override
			protected void setValueInternal(PositionArticle article) {
				billCreator.articleChanged(article);
				super.setValueInternal(article);
			}

			/**
			 * Creates a new article of the given type. Services use ServiceCreator and its id.
			 * Other types use ArticleCreator with the position and the created articleId.
			 */
			private class BillPositionTypeNewArticleAction extends Action {
				private final ArticleType articleType;

				public BillPositionTypeNewArticleAction(ArticleType articleType) {
					super(EnumUtils.getText(articleType) + " erstellen");
					this.articleType = articleType;
				}

				@Override
				public void run() {
					if (articleType != ArticleType.service) {
						new ArticleCreator(position, articleType).run(a -> finished(a.articleId));
					} else {
						new ServiceCreator().run(a -> finished(a.id));
					}
				}

				/**
				 * Reads the created article back from the backend as a PositionArticle and stores
				 * it in the field, which also notifies the bill creator.
				 */
				private void finished(Object articleId) {
					PositionArticle article = Backend.read(PositionArticle.class, articleId);
					setValueInternal(article);
				}

			}

		}

		/**
		 * Appends an article-type position linked to the purchase with the purchase's default VAT
		 * rate. The listener then renumbers all positions and redraws.
		 */
		protected class AddPositionAction extends Action {
			@Override
			public void run() {
				PurchasePosition newPosition = new PurchasePosition();
				newPosition.setDocument(purchase);
				newPosition.type = PositionType.article;
				newPosition.vatPercent = purchase.getDefaultVatPercent();
				List<PurchasePosition> positions = purchase.positions;
				BusinessPosition.addPosition(positions, newPosition);
				positionsChangeListener.run();
			}
		}
	}

	/**
	 * Row factory for the positions of a stored purchase. Its listener is plain update(), so no
	 * renumbering happens.
	 */
	private class BillExistingPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {

		public BillExistingPurchasePositionFormFactory(Runnable positionsChangedListener) {
			super(positionsChangedListener, PurchasePosition.$, false);
		}

		@Override
		public Form<PurchasePosition> createForm(boolean editable) {
			return new LisheaneForm<PurchasePosition>(true, 18, 20);
		}

		/**
		 * Rows span 2+2+8+2+2+2 = 18 columns to fit the 18-column form. The intake quantity is the
		 * only field entered as a property, and all others are text elements.
		 */
		@Override
		public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
			Form<PurchasePosition> form = createForm(editable);
			boolean article = rowPosition.type == PositionType.article;
			form.setIgnoreCaption(row > 0);

			FormElementList elements = new FormElementList();
			elements.add(new TextFormElement($.getPositionText()), 2);
			if (article) {
				elements.add(new TextFormElement($.article.number), 2);
			} else {
				elements.add("", 2);
			}
			elements.add(new TextFormElement($.text), 8);
			elements.add(new TextFormElement($.qty), 2);
			if (article) {
				elements.add($.qtyIntake, 2);
				elements.add(LisheaneForm.moneyRight($.getDisplayValue()), 2);
			} else {
				elements.add("", 2);
				elements.add("", 2);
			}
			form.line(elements.toArray());
			return form;
		}

	}

}
