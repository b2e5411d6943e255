/*
 * Edits a purchase document and, on save, keeps its intake documents in step with its positions
 * and books stock once the purchase is closed. A new purchase is prefilled from the settings, an
 * optional supplier and article and the active stocks. An existing purchase gets its intakes
 * loaded, with each intake position linked by id to the purchase position it refers to. save runs
 * PurchaseEditorTransaction: preProcess deletes intake positions whose purchase position is gone
 * and adds new article positions to an intake, and postProcess saves every intake and, for a
 * closed purchase, runs one stock transaction per stockable article position.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

public class PurchaseEditor extends DocumentEditor<Purchase, PurchasePosition> {
	private final Article article;
	private final PersonView supplier;

	protected PurchaseEditor(PersonView supplier, Article article) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
		this.supplier = supplier;
	}
	
	/**
	 * The article and supplier constructors call setEnabled(true); the no-argument constructor
	 * leaves that to the superclass.
	 */
	public PurchaseEditor(Article article) {
		this(null, article);
		setEnabled(true);
	}

	public PurchaseEditor(PersonView supplier) {
		this(supplier, null);
		setEnabled(true);
	}
	
	public PurchaseEditor() {
		this(null, null);
	}

	@Override
	public void run() {
		// Nothing is opened when assertArticleAvailable returns false.
		if (!assertArticleAvailable()) {
			return;
		}
		super.run();
	}

	@Override
	protected Form<Purchase> createForm() {
		// The form gets whether the purchase is still unsaved (no id) and its current status, and
		// these decide which header fields stay editable.
		return new PurchaseForm(getObject().id == null, getObject().status);
	}

	@Override
	protected void initializeObject(Purchase purchase, boolean isNew) {
		super.initializeObject(purchase, isNew);
		if (!isNew) {
			// Every position starts with an empty list, so the loop below only adds, and positions
			// without intake positions end with an empty list rather than null.
			purchase.positions.forEach(p -> p.intakePositions = new ArrayList<>());
			purchase.intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
			for (Intake intake : purchase.intakes) {
				for (IntakePosition intakePosition : intake.positions) {
					for (PurchasePosition purchasePosition : purchase.positions) {
						// Matching is by id, so an intake position whose purchase position is not
						// in this purchase is attached to none.
						if (EqualsHelper.equalsById(intakePosition.purchasePosition, purchasePosition)) {
							purchasePosition.intakePositions.add(intakePosition);
						}
					}
				}
			}
		} else {
			Purchase.PurchaseStatus draft;
			// Both draft settings start as draft and proposeOpen starts as open; any other
			// setting, such as proposeNothing, leaves the status null for the user to choose.
			switch (Settings.get().purchaseCreateStatus) {
			case startDraft:
			case proposeDraft:
				draft = Purchase.PurchaseStatus.draft;
				break;
			case proposeOpen:
				draft = Purchase.PurchaseStatus.open;
				break;
			default:
				draft = null;
				break;
			}
			purchase.status = draft;
			// The article is placed only when the new purchase has exactly one position.
			if (article != null && purchase.positions.size() == 1) {
				purchase.positions.get(0).setArticle(article, null);
			}
			if (supplier != null) {
				purchase.setPerson(supplier);
				purchase.address = supplier.address.toLine();
				purchase.email = supplier.getEmail();
			}
			// With exactly one active stock of type stock or intake, it becomes the target stock;
			// with none or several the field stays empty.
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			if (stocks.size() == 1) {
				purchase.toStock = stocks.get(0);
			}
		}
	}

	@Override
	protected Purchase save(Purchase purchase) {
		// A position with exactly one intake position passes its quantity on, e.g. raising qty
		// from 5 to 8 makes that intake position 8 as well; with several intake positions the
		// quantities are left untouched.
		for (PurchasePosition purchasePosition : purchase.positions) {
			if (purchasePosition.intakePositions != null && purchasePosition.intakePositions.size() == 1) {
				purchasePosition.intakePositions.get(0).qty = purchasePosition.qty;
			}
		}
		return Backend.execute(new PurchaseEditorTransaction(purchase));
	}

	public static class PurchaseEditorTransaction extends SaveDocumentTransaction<Purchase, PurchasePosition> {
		private static final long serialVersionUID = 1L;

		private List<Intake> intakes;

		public PurchaseEditorTransaction(Purchase purchase) {
			super(purchase);
			// An open purchase that has no intakes gets one built from its article positions at
			// once, so postProcess saves it together with the purchase.
			intakes = purchase.intakes != null ? purchase.intakes : new ArrayList<>();
			if (intakes.isEmpty() && purchase.status == Purchase.PurchaseStatus.open) {
				intakeFromPurchase(purchase).ifPresent(intakes::add);
			}
		}

		@Override
		protected void preProcess(Purchase purchase) {
			super.preProcess(purchase);
			// A purchase without an id has no saved positions for intake positions to refer to, so
			// the cleanup and the intake extension are skipped.
			if (purchase.id == null) {
				return;
			} 
			for (Intake intake : intakes) {
				for (IntakePosition intakePosition : intake.positions) {
					// An intake position counts as deleted when no remaining purchase position has
					// the id it refers to.
					boolean deleted = !purchase.positions.stream().anyMatch(purchasePosition -> EqualsHelper.equalsById(intakePosition.purchasePosition, purchasePosition));
					if (deleted) {
						repository().delete(intakePosition);
					}
				}
			}
			if (purchase.status != Purchase.PurchaseStatus.draft) {
				// New article positions (no id yet) go to the first intake whose partIntake is not
				// TRUE, with null counting as not partial; without such an intake a fresh one is
				// built from all article positions.
				intakes.stream().filter(d -> !Boolean.TRUE.equals(d.partIntake)).findFirst().ifPresentOrElse(intake -> {
					purchase.positions.stream().filter(p -> p.id == null && isArticle(p)).forEach(p -> intake.positions.add(IntakePosition.from(p)));
				}, () -> intakeFromPurchase(purchase).ifPresent(intakes::add));
			}
		}

		@Override
		protected Purchase postProcess(Purchase purchase, Object id) {
			for (Intake intake : intakes) {
				// Intakes are saved only here, after the purchase itself, each in its own
				// transaction.
				new SaveDocumentTransaction<>(intake).reload(false).execute();
			}
			// Stock transactions are run whenever the purchase is saved with status closed.
			if (purchase.status == Purchase.PurchaseStatus.closed) {
				createStockTrxs(purchase);
			}
			return purchase;
		}

		private static boolean isArticle(PurchasePosition purchasePosition) {
			if (purchasePosition.type == BusinessPosition.PositionType.article) {
				return true;
			}
			return false;
		}

		/**
		 * Builds an open intake dated like the purchase, with one position per article position;
		 * it is empty when there are no article positions, so no intake without positions is
		 * created.
		 */
		public static Optional<Intake> intakeFromPurchase(Purchase purchase) {
			Intake intake = Intake.fromPurchase(purchase);
			intake.date = purchase.date;
			intake.status = Intake.IntakeStatus.open;
			for (PurchasePosition purchasePosition : purchase.positions) {
				if (isArticle(purchasePosition)) {
					IntakePosition intakePosition = IntakePosition.from(purchasePosition);
					intake.positions.add(intakePosition);
				}
			}
			return !intake.positions.isEmpty() ? Optional.of(intake) : Optional.empty();
		}

		private void createStockTrxs(Purchase purchase) {
			for (PurchasePosition purchasePosition : purchase.positions) {
				// Positions without an article, and articles whose base is not stockable, are
				// skipped; each other one books its quantity into the purchase's target stock.
				BusinessPosition.PositionArticle article = purchasePosition.article;
				if (article == null) {
					continue;
				}
				if (!article.articleBase.stockable()) {
					continue ;
				}
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.purchase;
				stockTrxTransaction.toArticle = article;
				stockTrxTransaction.toQty = purchasePosition.qty;
				stockTrxTransaction.toStock = purchase.toStock;
				stockTrxTransaction.stockItem = purchasePosition.stockItem;
				stockTrxTransaction.purchasePosition = purchasePosition;
				stockTrxTransaction.execute();
			}
		}
	}
}
