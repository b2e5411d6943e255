/*
 * Models a supplier bill or expense whose booked amounts come from its total positions, each
 * holding an account, a net and a gross value and a VAT percent. calcValues sums VAT and gross
 * over the total positions and derives net as their difference. collectValueByAccount groups net
 * values by account and VAT percent, and collectValueAndVatByTaxRate groups net and VAT by
 * percent. initPurchases(Purchase) links one purchase, copies its address and email and seeds
 * total positions from its total lines. hasIntake inspects the first linked purchase, validate
 * then demands a target stock, and loadPositionsForPurchases rebuilds the positions from the
 * linked purchases.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.purchase.BillCancellationCreator;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.DateUtils;

@Comment("Ausgaben und Lieferantenrechnungen. Der bestimmende Betrag wird durch value festgelegt. "
		+ "Falls Positionen existieren sind diese nur als Hinweise anzusehen. Ansonsten kann auch "
		+ "nur ein PDF oder Bild zu der Ausgabe hinterlegt sein")
public class Bill extends FinancialDocument<Bill, BillPosition> implements Validation {

    public enum PurchasePositionsMode {
        newPurchase, existingPurchase, existingPurchases
    }

	/**
	 * Key object for type-safe property references; getKeys returns it, and validate uses it to
	 * name the toStock field.
	 */
	public static final Bill $ = Keys.of(Bill.class);

	@Override
	public Bill getKeys() {
		return $;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
    public BillPosition getPositionKeys() {
        return BillPosition.$;
    }

    @Comment("Wenn nicht bekannt ist diese Bill eine Ausgabe, keine Lieferantenrechnung")
	public PersonView supplier;

	/**
	 * Transient, so it is held only while the bill is in memory.
	 */
	public transient Frontend.NamedFile file;

	/**
	 * Bounds the stored preview to at most 50000 bytes.
	 */
	@Size(50000)
	public byte[] preview;
	
	/**
	 * Transient form flag that starts as false.
	 */
	@NotEmpty
	public transient Boolean mapToPurchasePositions = false;
	
	@NotEmpty
	public transient PurchasePositionsMode purchasePositionsMode = PurchasePositionsMode.newPurchase;

	@Comment("Ausgaben könnten auf mehreren Einkäufen basieren (Lieferant hat Sammelrechnung gemacht). Das ist noch nicht implementiert im Frontend.")
	public List<BillPurchase> purchases;
	
    public transient Purchase purchase;

	/**
	 * Editable only while hasIntake returns true, and validate demands it in exactly that case.
	 */
	public transient @Enabled("hasIntake") Stock.StockRef toStock;
	
	/**
	 * Copies common document data from the purchase through the superclass; the purchase links
	 * themselves are set by setPurchase or initPurchases.
	 */
	public void from(Purchase purchase) {
		super.from(purchase);
	}
	
	/**
	 * Replaces any existing links with a single BillPurchase carrying the bill's current value, so
	 * value must be set first; later changes to value do not reach the link.
	 */
	public void setPurchase(Purchase purchase) {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.purchase = purchase;
		billPurchase.value = value;
		purchases = new ArrayList<>();
		purchases.add(billPurchase);
	}

	/**
	 * Link between the bill and one purchase, with the part of the bill value assigned to that
	 * purchase.
	 */
	public static class BillPurchase {
		public static final BillPurchase $ = Keys.of(BillPurchase.class);

		@NotEmpty
		public Purchase purchase;

		/**
		 * Defaults to zero, and zero is accepted as a filled value.
		 */
		@NotEmpty(zeroAllowed = true)
		@Decimal(2)
		public BigDecimal value = BigDecimal.ZERO;

		public transient @NotEmpty Boolean imported = false;

		/**
		 * Replaces purchase with a new closed Purchase and gives it one article position numbered
		 * 1; the position is added after init(), which must leave positions non-null.
		 */
		public void createFirstPurchasePosition() {
			purchase = new Purchase();
			purchase.status = Purchase.PurchaseStatus.closed;
			purchase.init();

			PurchasePosition purchasePosition = new PurchasePosition();
			purchasePosition.type = BusinessPosition.PositionType.article;
			purchasePosition.purchase = purchase;
			purchasePosition.pos = 1;
			purchase.positions.add(purchasePosition);
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		supplier = person;
	}

	@Override
	public void getActions(ActionGroup actions) {
		actions.add(new PaymentEditor());
		actions.add(new BillCancellationCreator());
	}

	@Override
	public boolean showVat() {
		return true;
	}

	@Override
	public boolean valueEnabled() {
		return true;
	}

	public boolean vatVisible() {
		return !EmptyObjects.isEmpty(value);
	}

	@Override
	public AbstractDocumentEditor<Bill, BillPosition> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Lets the inherited helper collect related purchases and intakes.
		loadRelatedDocuments(relatedDocuments, Purchase.class, Intake.class);
	}

	/**
	 * Authoritative amounts of the bill; calcValues and both collect methods read only these
	 * lines.
	 */
	public List<BillTotalPosition> totalPositions = new ArrayList<>();

	@Override
	public DocumentValues calcValues() {
		// Handed to DocumentValues empty; the per-rate breakdown comes from
		// collectValueAndVatByTaxRate.
		LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate = new LinkedHashMap<>(); // spielt aktuell keine dolle Rolle
		BigDecimal totalVat = BigDecimal.ZERO, totalValueInclVat = BigDecimal.ZERO;
		for (BillTotalPosition totalPosition : totalPositions) {
			// A line whose VAT or gross value is invalid is skipped entirely. Example: lines with
			// net 100.00 and gross 108.10 plus net 50.00 and gross 50.00 give totalVat 8.10 and
			// gross 158.10.
			if (InvalidValues.isValid(totalPosition.getVat()) && InvalidValues.isValid(totalPosition.valueInclVat)) {
				totalVat = Calculation.add(totalVat, totalPosition.getVat());
				totalValueInclVat = Calculation.add(totalValueInclVat, totalPosition.valueInclVat);
			}
		}
		// Net is gross minus VAT rather than a sum of valueExclVat; with the example above it is
		// 150.00.
		return new DocumentValues(Calculation.subtract(totalValueInclVat, totalVat), valueAndVatByTaxRate, totalVat, totalValueInclVat, BigDecimal.ZERO, BigDecimal.ONE);
	}

	@Override
	public List<ValueByAccountAndVatPercent> collectValueByAccount(@Nullable BigDecimal fixVatPercent) {
		List<ValueByAccountAndVatPercent> result = new ArrayList<>();
		for (BillTotalPosition totalPosition : totalPositions) {
			BigDecimal value = totalPosition.valueExclVat;
			ValueByAccountAndVatPercent v = null;

			// Dieser Loop ist fuer die Performance unschoen. Sinnvoll waere eine
			// LinkedHashMap result<Account, ...>. Allerdings: Was ist der gueltige
			// Key fuer einen Account?
			for (ValueByAccountAndVatPercent s: result) {
				// A line joins an entry only when both account and VAT percent match. Example: two
				// lines on one account at the same percent with 40 and 60 end in one entry of 100,
				// while a third line with another percent opens a second entry.
				if (s.equals(totalPosition.account, totalPosition.vatPercent)) {
					v = s;
					break;
				}
			}
			if (v != null) {
				v.value = v.value.add(value);
			} else {
				result.add(new ValueByAccountAndVatPercent(totalPosition.account, totalPosition.vatPercent, value));
			}
		}
		return result;
	}

	@Override
	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor, BigDecimal fixVatPercent) {
		// compareTo accepts any scale of one, such as 1.00, while every other factor throws;
		// fixVatPercent is not read.
		if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
			throw new IllegalArgumentException("Ungültige Berechnung bei Lieferantenrechnung (reductionFactor)");
		}
		LinkedHashMap<BigDecimal, ValueAndVat> result = new LinkedHashMap<>();
		for (BillTotalPosition p : totalPositions) {
			// Lines whose gross value EmptyObjects treats as empty add neither value nor VAT.
			if (EmptyObjects.isEmpty(p.valueInclVat)) {
				continue;
			}
			BigDecimal vatPercent = p.vatPercent;
			BigDecimal vat = p.getVat();
			BigDecimal value = p.valueExclVat;
			// Keys compare by BigDecimal.equals, which includes scale, so the same rate written
			// with a different number of decimals forms its own group.
			ValueAndVat valueAndVat = result.get(vatPercent);
			if (valueAndVat == null) {
				valueAndVat = new ValueAndVat();
				valueAndVat.value = value;
				valueAndVat.vat = vat;
			} else {
				valueAndVat.value = valueAndVat.value.add(value);
				valueAndVat.vat = valueAndVat.vat.add(vat);
			}
			// Putting an existing key again keeps its original position in the LinkedHashMap, so
			// groups stay in order of first appearance.
			result.put(vatPercent, valueAndVat);
		}
		return result;
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.bill;
	}

	@Override
	@NotNull
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.billVat;
	}

    @Override
    @NotNull
    public Account getAccountVat() {
        return Account.get().vatVorsteuer;
    }

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.billPayment;
	}

	/**
	 * Returns null when nothing is wrong; the only rule is a target stock whenever goods are
	 * received.
	 */
	public List<ValidationMessage> validate() {
		if (hasIntake() && toStock == null) {
			return List.of(Validation.createEmptyValidationMessage($.toStock));
		}
		return null;
	}

    /**
     * Replaces the purchase links with one link whose value keeps its default of zero, unlike
     * setPurchase, which copies the bill value.
     */
    public void initPurchases(Purchase purchase) {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.purchase = purchase;
		purchases = new ArrayList<>();
		purchases.add(billPurchase);

		this.address = purchase.address;
		this.email = purchase.email;

		List<TotalLine> totalLines = purchase.getTotalLines();
		if (!totalLines.isEmpty()) {
			for (TotalLine totalLine : totalLines) {
				BillTotalPosition p = new BillTotalPosition();
				p.bill = this;
				p.valueExclVat = totalLine.totalExclVat;
				p.valueInclVat = totalLine.totalInclVat;
				// VAT of each total line is gross minus net, e.g. 108.10 minus 100.00 gives 8.10,
				// which is passed with the gross to calcVatPercent.
				BigDecimal vat = Calculation.subtract(totalLine.totalInclVat, totalLine.totalExclVat);
				// When the VAT or either total is empty, the percent is set to zero instead of
				// being computed from missing values.
				if (!EmptyObjects.isEmpty(vat) && !EmptyObjects.isEmpty(totalLine.totalInclVat) && !EmptyObjects.isEmpty(totalLine.totalExclVat)) {
					p.vatPercent = Calculation.calcVatPercent(totalLine.totalInclVat, vat);
				} else {
					p.vatPercent = BigDecimal.ZERO;
				}
				totalPositions.add(p);
			}
		} else {
			// A purchase without total lines still yields one blank total position to fill in.
			initTotalPosition();
		}
	}

	/**
	 * Appends to purchases, so the list must already exist; the new link carries a fresh closed
	 * purchase with one position.
	 */
	public void initPurchases() {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.createFirstPurchasePosition();
		purchases.add(billPurchase);
	}

	public void initTotalPosition() {
		BillTotalPosition p = new BillTotalPosition();
		p.bill = this;
		totalPositions.add(p);
	}

	public boolean hasIntake() {
		// Only the first linked purchase is inspected, and its purchase must be set; the result is
		// true when any position has a stockable article and a non-empty intake quantity.
		if (purchases != null && !purchases.isEmpty() && purchases.get(0).purchase.positions != null) {
			if (purchases.get(0).purchase.positions.stream().anyMatch(p -> p.article != null && p.article.articleBase.stockable() && !EmptyObjects.isEmpty(p.qtyIntake))) {
				return true;
			}
		}
		return false;
	}

	public void loadPositionsForPurchases() {
		// Positions are always replaced, and they stay empty when no purchases are linked.
		positions = new ArrayList<>();
		if (!EmptyObjects.isEmpty(purchases)) {
			// With one purchase each of its positions is copied; with several, each purchase
			// becomes one summary line with its number and date as text and its value as price.
			if (purchases.size() == 1) {
				for (PurchasePosition purchasePosition : purchases.get(0).purchase.positions) {
					BillPosition billPosition = new BillPosition();
					billPosition.copy(purchasePosition);
					billPosition.setDocument(this);
					this.positions.add(billPosition);
				}
			} else {
				for (BillPurchase purchaseItem : purchases) {
					Purchase purchase = purchaseItem.purchase;
					BillPosition billPosition = new BillPosition();
					billPosition.text = purchase.number + " " + DateUtils.format(purchase.date);
					billPosition.price = purchase.value;
					billPosition.setDocument(this);
					this.positions.add(billPosition);
				}
			}
		}
	}
	
}
