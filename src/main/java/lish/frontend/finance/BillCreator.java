/*
 * Editor that creates supplier bills in one of four modes: from a selected purchase, from an
 * imported file, or new with or without purchase positions. initializeObject fills the defaults
 * and the mode-specific data. save runs BillCreatorTransaction on the backend, which books the
 * account invoice, records stock intake and writes an uploaded file next to the bill.
 * articleChanged keeps the total positions in step when an article is picked. An extra action
 * uploads a file and hands over to a BillImportCreator.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneForm;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.finance.VatSpeciality;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class BillCreator extends DocumentEditor<Bill, BillPosition> {

	/**
	 * Fixed at construction and consulted by isEnabled, getSelectedDocument, getTitle,
	 * initializeObject and createAdditionalActions.
	 */
	protected final BillCreatorType billCreatorType;
	private final PersonView supplier;
	/**
	 * Assigned in createForm; articleChanged relies on it, so it only works once the form has been
	 * created.
	 */
	private BillForm billForm;

	public enum BillCreatorType {
		basedOnPurchase, imprt, niu, niuWithPositions
	}

	public static class BillCreatorTransaction extends SaveDocumentTransaction<Bill, BillPosition> {
		private static final long serialVersionUID = 1L;

		public BillCreatorTransaction(Bill bill) {
			super(bill);
		}

		@Override
		protected Bill postProcess(Bill savedBill, Object id) {
			// Copies the account from the submitted bill onto the saved copy before booking, so
			// the invoice transaction sees the chosen account.
			savedBill.account = dbo.account;
			savedBill = new AccountInvoiceTransaction<>(savedBill).execute();
			// Only the positions of the first linked purchase are looked at; each one with an
			// article and a non-empty intake quantity gets its own purchase stock transaction into
			// dbo.toStock.
			if (dbo.hasIntake()) {
				for (PurchasePosition purchasePosition : dbo.purchases.get(0).purchase.positions) {
					if (purchasePosition.article != null && !EmptyObjects.isEmpty(purchasePosition.qtyIntake)) {
						StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
						stockTrxTransaction.type = StockTrxType.purchase;
						stockTrxTransaction.toArticle = purchasePosition.article;
						stockTrxTransaction.toQty = purchasePosition.qtyIntake;
						stockTrxTransaction.toStock = dbo.toStock;
						stockTrxTransaction.stockItem = purchasePosition.stockItem;
						stockTrxTransaction.purchasePosition = purchasePosition;
						stockTrxTransaction.execute();
					}
				}
			}

			// The file name is resolved inside the bill directory and must stay below it: a name
			// like "../x" normalizes outside and is rejected. Nothing is written when no directory
			// is returned, and an IOException is rethrown unchecked.
			if (dbo.file != null) {
				savedBill.getDirectory(true).ifPresent(directory -> {
					File file = new File(directory, dbo.file.name);
					Path directoryPath = directory.toPath().toAbsolutePath().normalize();
					Path filePath = file.toPath().toAbsolutePath().normalize();
					if (!filePath.startsWith(directoryPath) || filePath.equals(directoryPath)) {
						throw new IllegalArgumentException("Invalid file name: " + dbo.file.name);
					}
					try {
						Files.write(filePath, dbo.file.content);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
			}

			return savedBill;
		}
	}

	private class ImportBillFileCreator extends Editor.NewObjectEditor<ImportBillFileEditModel> {
		@Override
		protected Form<ImportBillFileEditModel> createForm() {
			LisheaneForm<ImportBillFileEditModel> form = new LisheaneForm<>(true, 1, 200);
			form.line(new UploadFormElement(ImportBillFileEditModel.$.file, true));
			form.line(ImportBillFileEditModel.$.ocr);
			return form;
		}

		@Override
		protected ImportBillFileEditModel save(ImportBillFileEditModel result) {
			// The extract stays null when OCR is off. This editor is cancelled before the import
			// creator starts, so only one editor stays open.
			ExpenseImport.ExpenseImportExtract expenseImportExtract = null;
			if (result.ocr) {
				expenseImportExtract = ExpenseImport.ExpenseImportExtract.extract(result.file);
			}

			BillCreator.this.cancel();
			new BillImportCreator(result.file, expenseImportExtract).run();
			return result;
		}
	}

	protected BillCreator(BillCreatorType billCreatorType, PersonView supplier) {
		super(Bill.$, BillPosition.$);
		// The mode is required; the supplier may be null and then leaves address and email empty.
		this.billCreatorType = Objects.requireNonNull(billCreatorType);
		this.supplier = supplier;
	}

	public BillCreator(BillCreatorType billCreatorType) {
		this(billCreatorType, null);
	}

	public BillCreator(PersonView supplier) {
		this(BillCreatorType.niu, supplier);
	}

	@Override
	public int getHeight() {
		return 700;
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus documentStatus) {
		// Purchases can only be chosen as a base while they are neither draft nor cancelled.
		if (documentClass == Purchase.class) {
			return documentStatus != DocumentStatus.draft && documentStatus != DocumentStatus.cancelled;
		} else {
			return super.accept(documentClass, documentStatus);
		}
	}

	@Override
	public boolean isEnabled() {
		// Only the purchase-based mode depends on the inherited enablement; all other modes are
		// always enabled.
		if (billCreatorType == BillCreatorType.basedOnPurchase && !super.isEnabled()) {
			return false;
		}
		return true;
	}

	@Override
	public Document<?, ?> getSelectedDocument() {
		// Other modes ignore any current selection, so they never start from an existing document.
		if (billCreatorType != BillCreatorType.basedOnPurchase) {
			return null;
		} else {
			return super.getSelectedDocument();
		}
	}

	@Override
	protected String getResourceName() {
		// For example "BillCreator.niu" is used when that resource exists, otherwise the inherited
		// name.
		String resourceName = BillCreator.class.getSimpleName() + "." + billCreatorType.name();
		if (Resources.isAvailable(resourceName)) {
			return resourceName;
		}
		return super.getResourceName();
	}

	@Override
	public String getTitle() {
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			// In this mode getSelectedDocument returns the inherited selection, whose number is
			// inserted into the title.
			return MessageFormat.format(Resources.getString("BillCreator.basedOnPurchase.title"), getSelectedDocument().number);
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Bill> createForm() {
		return billForm = new BillForm(this);
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);

		bill.supplier = supplier;
		bill.address = supplier != null ? supplier.address.toLine() : null;
		bill.email = supplier != null ? supplier.getEmail() : null;
		bill.pricesInclVat = true;
		bill.vatPercent = null;
		bill.vatSpeciality = VatSpeciality.inputTaxMaterialAndServices;
		bill.purchases = new ArrayList<>();
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			// Calls the inherited method directly because the override would hide the selection in
			// other modes. A selected Purchase seeds purchases and bill data; otherwise empty
			// purchases are prepared. The imprt mode only gets the common defaults above.
			Document<?, ?> selectedDocument = super.getSelectedDocument();
			if (selectedDocument instanceof Purchase purchase) {
				bill.initPurchases(purchase);
				bill.from(purchase);
			} else {
				bill.initPurchases();
			}
		} else if (billCreatorType == BillCreatorType.niu || billCreatorType == BillCreatorType.niuWithPositions) {
			bill.initTotalPosition();
			if (billCreatorType == BillCreatorType.niuWithPositions) {
				bill.initPurchases();
			}
		}
	}

	@Override
	protected void initializePositions(Bill bill, boolean isNew) {
		// von initializeObject
	}

	@Override
	protected List<Action> createAdditionalActions() {
		// The file import action is offered in every mode except imprt itself.
		if (billCreatorType != BillCreatorType.imprt) {
			return List.of(new ImportBillFileCreator());
		} else {
			return List.of();
		}
	}

	@Override
	protected void validateDocument(Bill object, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getDocumentStatus());
		validatePersonNotEmpty(object, validationMessages);
		validateDate(object, validationMessages);
		// An account is only required for bills that are already paid.
		if (object.status == Invoice.InvoiceStatus.paid) {
			Validation.validateNotEmpty(object, validationMessages, Bill.$.account);
		}
	}

	@Override
	protected Bill save(Bill bill) {
		return Backend.execute(new BillCreatorTransaction(bill));
	}

	@Override
	protected void finished(Bill bill) {
		Frontend.show(new BusinessDocumentPage<>(bill, List.of()));
	}

	/**
	 * Finds a total position suited to the article. If none exists, it reuses the first total
	 * position when it has no account yet, or else appends a new one. The position gets the
	 * article's expense account and its VAT percent for the bill's year, or for the current year
	 * when the bill date is invalid.
	 */
	public void articleChanged(BusinessPosition.PositionArticle positionArticle) {
		Bill bill = getObject();
		Article article = positionArticle.getArticle();
		Account account = article.articleBase.accountExpense;

		boolean accountInTotals = bill.totalPositions.stream().anyMatch(p -> p.suitableFor(bill, article));
		if (!accountInTotals) {
			BillTotalPosition billTotalPosition;
			if (!bill.totalPositions.isEmpty() && bill.totalPositions.get(0).account == null) {
				billTotalPosition = bill.totalPositions.get(0);
			} else {
				billTotalPosition = new BillTotalPosition();
				billTotalPosition.bill = bill;
				bill.totalPositions.add(billTotalPosition);
			}
			billTotalPosition.account = account;
			billTotalPosition.vatPercent = article.articleBase.vat.getVatPercent(InvalidValues.isValid(bill.date) ? bill.date.getYear() : Year.now().getValue());
		}
		// Unique articles add their purchase price to the matching total. If the price includes
		// VAT, it is added to the inclusive value and the exclusive value is derived; otherwise
		// the reverse happens. The derived side is only updated when the VAT percent is valid.
		if (article.articleBase.type == ArticleBase.ArticleType.uniqueArticle) {
			BillTotalPosition billTotalPosition = bill.totalPositions.stream().filter(p -> p.suitableFor(bill, article)).findFirst().get();
			if (article.articleBase.priceInclVat()) {
				billTotalPosition.valueInclVat = Calculation.add(billTotalPosition.valueInclVat, article.purchasePrice);
				if (InvalidValues.isValid(billTotalPosition.vatPercent)) {
					billTotalPosition.valueExclVat = Calculation.add(billTotalPosition.valueExclVat, Calculation.calcPriceExcl(article.purchasePrice, billTotalPosition.vatPercent));
				}
			} else {
				billTotalPosition.valueExclVat = Calculation.add(billTotalPosition.valueExclVat, article.purchasePrice);
				if (InvalidValues.isValid(billTotalPosition.vatPercent)) {
					billTotalPosition.valueInclVat = Calculation.add(billTotalPosition.valueInclVat, Calculation.calcIncludedVat(article.purchasePrice, billTotalPosition.vatPercent));
				}
			}
		}
		// Refreshes the form so the changed totals become visible.
		billForm.updateTotalPositions();
	}

	public static class ImportBillFileEditModel {
		public static final ImportBillFileEditModel $ = Keys.of(ImportBillFileEditModel.class);

		public Frontend.NamedFile file;

		@NotEmpty
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();

		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}
	}
}
