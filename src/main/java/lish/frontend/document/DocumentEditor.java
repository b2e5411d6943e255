/*
 * Base editor for business documents, typed by document and position, that builds the object to
 * edit and validates it. createObject takes the selected document or a fresh instance and passes
 * it to initializeObject, which fills derived fields and then calls initializePositions. run may
 * first show an address settings editor before the normal editing flow starts.
 * StockAvailableTransaction computes how much of an article is in stock. It uses SQL when the
 * repository is a LisheaneRepository and filters streams otherwise, and it can subtract quantities
 * reserved on open sales.
 */
package lish.frontend.document;

import static org.minimalj.model.validation.InvalidValues.isInvalid;
import static org.minimalj.model.validation.Validation.createEmptyValidationMessage;
import static org.minimalj.model.validation.Validation.createInvalidValidationMessage;
import static org.minimalj.model.validation.Validation.validateNotEmpty;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lish.LisheaneAuthentication;
import lish.frontend.admin.SettingsEditor;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * The key objects $ and position$ serve as property keys, and their classes serve as templates for
 * type checks and new instances.
 */
public abstract class DocumentEditor<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends AbstractDocumentEditor<DOCUMENT, POS> {

	@Comment("Menge eines Artikels im Lager. Falls subtractReserved wird die auf Auftr\u00e4gen reservierte Menge subtrahiert")
	public static record StockAvailableTransaction(BusinessPosition.PositionArticle article, Stock.StockRef stock, boolean subtractReserved) implements Transaction<BigDecimal> {
		private static final long serialVersionUID = 1L;

		/**
		 * Takes the stock from a Sale's delivery fromStock; for any other document or a sale
		 * without delivery the stock is null, so all stock rows of the article count, and reserved
		 * quantities are always subtracted.
		 */
		public StockAvailableTransaction(BusinessPosition.PositionArticle article, BusinessDocument<?, ?> document) {
			this(article, document instanceof Sale sale && sale.delivery != null ? sale.delivery.fromStock : null, true);
		}
		
		@Override
		public BigDecimal execute() {
			// Both branches yield the same sum; the SQL branch only avoids loading every StockQty
			// row into memory.
			BigDecimal inStock;
			if (repository() instanceof LisheaneRepository repository) {
				// Table and column names come from $(...), so the query follows the model's
				// mapping rather than hard-coded names.
				String query = "SELECT SUM(sq." + $(StockQty.$.qty) + ") FROM " + $(StockQty.class) + " sq";
				String articleWhereClause = " sq." + $(StockQty.$.article) + " = ?";
				if (stock != null) {
					// A stock (building) sums its own rows and those of the places in it, as getStock()
					// does in the in-memory branch; any other reference sums the places whose stock
					// column names it.
					if (stock.isStock()) {
						query += ", " + $(Stock.class) + " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND (s.id = ? OR s." + $(Stock.$.stock) + " = ?) AND" + articleWhereClause;
						inStock = repository.sum(query, stock.id, stock.id, article.id);
					} else {
						query += ", " + $(Stock.class) + " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND s." + $(Stock.$.stock) + " = ? AND" + articleWhereClause;
						inStock = repository.sum(query, stock.id, article.id);
					}
				} else {
					query += " WHERE" + articleWhereClause;
					inStock = repository.sum(query, article.id);
				}
			} else {
				Stream<StockQty> stockQtys = repository().find(StockQty.class, By.field(StockQty.$.article, article)).stream();
				if (stock != null) {
					// Keeps only rows whose place resolves via getStock() to the requested stock
					// id; rows without a place drop out once a stock is given.
					stockQtys = stockQtys.filter(sq -> sq.stock != null && sq.stock.getStock() != null && stock.id.equals(sq.stock.getStock().id));
				}
				inStock = LisheaneRepository.sum(stockQtys, sq -> sq.qty);
			}
			if (subtractReserved) {
				BigDecimal reservedQty = null;
				if (repository() instanceof LisheaneRepository repository) {
					// Only positions of sales with status open count as reserved, e.g. 10 in stock
					// and an open sale of 3 leaves 7 available.
					String query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.article) + " = ? AND sp."
							+ $(SalePosition.$.sale) + " = s.id AND s." + $(Sale.$.status) + " = " + $(SaleStatus.open);
					reservedQty = repository.sum(query, article.id);
				} else {
					List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, article));
					reservedQty = LisheaneRepository.sum(salePositions.stream().filter(sp -> sp.sale.status == SaleStatus.open), sp -> sp.qty);
				}
				inStock = inStock.subtract(reservedQty);
			}
			return inStock;
		}
	}
	
	/**
	 * Statuses in which accept lets this editor open a document; documents in any other status are
	 * refused.
	 */
	private static Set<DocumentStatus> EDITABLE_ORDER_STATUS = Set.of(DocumentStatus.draft, DocumentStatus.sent, DocumentStatus.open, DocumentStatus.partly, DocumentStatus.processing);
	
	public static final int COLUMN_WIDTH = 40;
	
	private final DOCUMENT $;
	private final POS position$;
	
	public DocumentEditor(DOCUMENT keys, POS positionKeys) {
		this.$ = keys;
		this.position$ = positionKeys;
	}
	
	@Override
	protected Object[] getNameArguments() {
		return new Object[] { Resources.getString(this.$.getClass()) };
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> type, DocumentStatus documentStatus) {
		// The type must be the key object's class or a subclass, and a null status is refused.
		if (documentStatus != null && $.getClass().isAssignableFrom(type) && EDITABLE_ORDER_STATUS.contains(documentStatus)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if sale positions need no article or at least one active article exists.
	 * Otherwise it shows a message that tells inactive-only articles apart from none at all and
	 * returns false.
	 */
	public static boolean assertArticleAvailable() {
		if (!Settings.get().salePositionArticleNotEmpty || Backend.count(Article.class, Article.$.active()) > 0) {
			return true;
		}
		long countIncludingInactive = Backend.count(Article.class, By.all());
		if (countIncludingInactive > 0) {
			Frontend.showMessage(Resources.getString("DocumentEditor.noActiveArticles"));
		} else {
			Frontend.showMessage(Resources.getString("DocumentEditor.noArticles"));
		}
		return false;
	}
	
	@Override
	public void run() {
		// Inject a settings form into the flow if necessary, updates the LisheaneAuthentication
		// bill is the only exception
		if (!($ instanceof Bill) && !Settings.get().isOwnAddressComplete() && LisheaneAuthentication.getUser().askForPostalAddress) {
			LisheaneAuthentication.getUser().askForPostalAddress = false; // do not ask again and again if user does not want to enter address
			// super.run() is passed as the callback, so editing the document starts only after the
			// address editor delivers its result.
			new SettingsEditor.AddressSettingsEditor().run(result -> super.run());
		} else {
			super.run();
		}
	}
	
	@Override
	protected DOCUMENT getObject() {
		return super.getObject();
	}
	
	@Override
	protected Form<DOCUMENT> createForm() {
		return new BusinessDocumentForm<>($, true);
	}
	
	@Override
	public int getMinWidth() {
		return 1600;
	}
	
	@Override
	public int getHeight() {
		return 900;
	}
	
	protected final List<POS> getPositions() {
		return getObject().positions;
	}

	/**
	 * An already stored selected document is cloned for editing, an unsaved one
	 * is used directly. Without a matching selection a new document is created.
	 */
	@Override
	protected final DOCUMENT createObject() {
		Object selectedDocument = getSelectedDocument();
		// A selected document of another type is ignored and a new document is created instead.
		if (selectedDocument != null && $.getClass().isAssignableFrom(selectedDocument.getClass())) {
			DOCUMENT selected = (DOCUMENT) selectedDocument;
			DOCUMENT copy;
			boolean newObject = false;
			if (selected.id != null) {
				copy = CloneHelper.clone(selected);
			} else {
				copy = selected;
				// An unsaved selection counts as new, so initializeObject resets its value and
				// takes its address from the person.
				newObject = true;
			}
			initializeObject(copy, newObject);
			return copy;
		} else {
			// The instance is created from the key object's class and init() runs before the
			// shared initialisation.
			DOCUMENT newObject = (DOCUMENT) CloneHelper.newInstance(($.getClass()));
			newObject.init();
			initializeObject(newObject, true);
			return newObject;
		}
	}


	protected void initializeObject(DOCUMENT document, boolean newObject) {
		// Keeps the status as it was when editing started, before the user can change it.
		document.oldStatus = document.getDocumentStatus();
		if (newObject) {
			document.value = BigDecimal.ZERO;
		}
		document.vatYear = Vat.guessVatYear(document);
		// Without a VAT method the document's percentage is forced to zero whatever it held.
		if (!VatMethod.hasVat(document)) {
			document.vatPercent = BigDecimal.ZERO;
		}
		document.hasMoreThanOneVat = document.calcHasMoreThanOneVat();
		document.hasStockables = document.calcHasStockables();
		for (POS position : document.positions) {
			// A stored open sale remembers its quantities before editing, as they are reserved and
			// availability adds them back; a new or closed document has reserved nothing.
			position.qtyBeforeEdit = !newObject && document.getDocumentStatus() == DocumentStatus.open ? position.qty : null;
			position.updateQtyAvailable();
		}
		
		// Only new documents copy the person's address line; stored documents keep the address
		// they were saved with.
		if (newObject && document.getPerson() != null) {
			document.address = document.getPerson().address.toLine();
		}
		// The send address is recomputed on every initialisation, for new and stored documents
		// alike.
		document.sendAddress = document.sendAddress(document.getPerson());
		
		initializePositions(document, newObject);
		
		document.relatedDocuments = null;
	}
	
	protected void initializePositions(DOCUMENT document, boolean newObject) {
		// An empty document gets one article position numbered 1 with the document's default VAT
		// percent, so the form never starts without a row. Existing positions are sorted into
		// their natural order instead.
		if (document.positions.isEmpty()) {
			POS position = (POS) CloneHelper.newInstance(position$.getClass());
			position.setDocument(document);
			position.pos = 1;
			position.type = PositionType.article;
			position.vatPercent = document.getDefaultVatPercent();
            document.positions.add(position);
        } else {
        	Collections.sort(document.positions);
        }
	}
	
	/**
	 * Recomputes availability for every position, then reports the change through objectChanged.
	 */
	protected void updateQtyAvailable() {
		getObject().positions.forEach(POS::updateQtyAvailable);
		this.objectChanged();
	}

	@Override
	protected final void validate(DOCUMENT object, List<ValidationMessage> resultList) {
		super.validate(object, resultList);
		validateDocument(object, resultList);
	}

	protected void validateDocument(DOCUMENT object, List<ValidationMessage> resultList) {
		validateNotEmpty(object, resultList, object.getKeys().getDocumentStatus());

		validatePersonNotEmpty(object, resultList);

		validateAddressNotEmpty(object, $.address, resultList);

		validateDate(object, resultList);
	}

	protected final void validatePersonNotEmpty(DOCUMENT document, List<ValidationMessage> resultList) {
		// A missing person gets an empty message on the person key, and a person with an invalid
		// name gets an invalid message on the name key.
		if (document.getPerson() == null) {
			resultList.add(createEmptyValidationMessage($.getPerson()));
		} else if (isInvalid(document.getPerson().name)) {
			resultList.add(createInvalidValidationMessage($.getPerson().name));
		}
	}
	
	protected final void validateAddressNotEmpty(DOCUMENT object, String key, List<ValidationMessage> resultList) {
		// Reads the address line through the key's property; a null line yields no message, while
		// a line that parses to an empty Address is reported as empty.
		String line = (String) Keys.getProperty(key).getValue(object);
		if (line != null) {
			Address address = Address.of(line);
			if (address.isEmpty()) {
				resultList.add(createEmptyValidationMessage(key));
			}
		}
	}
	
	protected void validateDate(DOCUMENT document, List<ValidationMessage> resultList) {
		// Documents dated in a business year that is no longer open are rejected. An empty date
		// gets the usual message for the required field.
		if (document.date != null && !BusinessYear.openAt(document.date)) {
			resultList.add(new ValidationMessage($.date, "Datum nicht mehr m\u00f6glich (Gesch\u00e4ftsjahr abgeschlossen)"));
		}
	}
}
