/*
 * Models an abstract priced business document and computes its money totals from its positions.
 * calcValues adds up the article positions and applies the optional total modification in the last
 * position as one reduction factor. It then groups value and VAT by tax rate and rounds the grand
 * total using the document's cent rounding settings. getTotalLines and getVatText turn those
 * DocumentValues into the rows of the totals section. vatYear is filled lazily by the VAT lookups
 * and cached on the document. init sets defaults from Settings, and from copies the pricing fields
 * from another document.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Tariff;
import lish.model.common.LisheaneConstants;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public abstract class BusinessDocument<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> extends Document<DOC, POS> implements Document.DocumentWithTexts, Rendering {

	/**
	 * One row of the totals section. Its getters read through to the attached position, and only
	 * getReductionLines attaches one, on modification rows.
	 */
	public static class TotalLine {

		/**
		 * getTotalLines uses totalExclVat, vatPosition, totalInclVat and totalInclVatWithVatText.
		 * getReductionLines uses modification.
		 */
		public static enum TotalLineType {
			modification,
			totalExclVat,
			totalInclVat,
			totalInclVatWithVatText,
			vatPosition
		}

		public static final TotalLine $ = Keys.of(TotalLine.class);

		public TotalLineType type;
		@Decimal(2) @Enabled("false") public BigDecimal totalExclVat;
		@Decimal(2) @Enabled("false") public BigDecimal totalInclVat;
		@Size(255) @Enabled("false") public String vatText;
		public Vat vat;
		@Decimal(2) @Enabled("false") public BigDecimal value;
		@Decimal(2) @Enabled("false") public BigDecimal rounding;

		private BusinessPosition<?, ?> position;
		public String discountText;

		public BusinessPosition<?, ?> getPosition() {
			return position;
		}

		public BusinessPosition.PositionType getPositionType() {
			return position.type;
		}

		@Size(1023)
		public String getPositionText() {
			// On the key object $ this returns the property key for positionText instead of a
			// value, so forms can bind to the derived property. The other position getters follow
			// the same pattern.
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "positionText");
			else
				return position.text;
		}
		
		/**
		 * Writes straight into the attached position, so editing a modification row changes that
		 * position.
		 */
		public void setPositionText(String text) {
			position.text = text;
		}
		
		@Decimal(value=3, minDecimals=0)
		public BigDecimal getPositionQty() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "positionQty");
			else
				return position.qty;
		}

		public void setPositionQty(BigDecimal qty) {
			position.qty = qty;
		}
		
		@Size(3) @Decimal(value=1, minDecimals=0)
		public BigDecimal getPositionReductionPercent() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "positionReductionPercent");
			else
				return position.reduction;
		}

		public void setPositionReductionPercent(BigDecimal reduction) {
			position.reduction = reduction;
		}

		@Decimal(2)
		public BigDecimal getPositionPrice() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "positionPrice");
			else
				return position.price;
		}
		
		public void setPositionPrice(BigDecimal price) {
			position.price = price;
		}
		
		@Decimal(2)
		public BigDecimal getPositionDisplayValue() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "positionDisplayValue");
			else
				return position.getDisplayValue();
		}
	}
	
	/**
	 * Result of calcValues. The compact constructor rejects null in every component, so even the
	 * zero-sum case must supply an empty map and ONE as the factor.
	 */
	public record DocumentValues(
			BigDecimal valueExclVat,
			LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate,
			BigDecimal vat,
			BigDecimal valueInclVat,
			BigDecimal roundingValue,
			BigDecimal reductionFactor
	) {
		public DocumentValues {
			Objects.requireNonNull(valueExclVat);
			Objects.requireNonNull(valueAndVatByTaxRate);
			Objects.requireNonNull(vat);
			Objects.requireNonNull(valueInclVat);
			Objects.requireNonNull(roundingValue);
			Objects.requireNonNull(reductionFactor);
		}
	}

	/**
	 * Gives 12 significant digits to the reduction factor division. Without a MathContext, a
	 * non-terminating quotient such as 100 / 300 would throw an ArithmeticException.
	 */
	public static final MathContext MATH_CONTEXT = new MathContext(12);

	@NotEmpty
	public Boolean pricesInclVat = true;

	@NotEmpty
	@Comment("Betrag auf den gerundet wird")
	public Settings.CentRounding centRounding;

	@NotEmpty
	@Comment("Auf oder Abrunden")
	public Settings.Rounding rounding;

	@NotEmpty
	@Size(3)
	public String currency;
	
	public Tariff tariff;
	
	@Decimal(2) @Enabled("valueEnabled") @NotEmpty(zeroAllowed = true)
	@Comment("Der berechnete Wert dieser Abrechnung. Basiert auf den Preisen, der MwSt, der Rabatte auf den Positionen und dem generellen Rabatt, gerundet")
	public BigDecimal value;

	@Decimal(value=2, minDecimals=1)
	@Comment("Normalerweise leer. Nur für seltene Übersteuerung des MwSt Satzes für alle Positionen. Wenn leer hat jede Position den eigenen MwSt Satz.")
	@Enabled("vatPercentEnabled")
	public BigDecimal vatPercent;

	public VatSpeciality vatSpeciality;
	
	public final DocumentTexts documentTexts = new DocumentTexts();

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;
	
	@Comment("Wird aus bestehenden Positionen abgeleitet (Vat.guessVatYear) aber nicht in der DB persistiert")
	public transient Integer vatYear;
	
	public transient Boolean hasMoreThanOneVat = false;
	
	public transient Boolean hasStockables = false;

	public transient Boolean accountByPosition = false;
	
	@Enabled("send")
	public transient Selection<String> sendAddress;

	public boolean send() {
		return getDocumentStatus() != DocumentStatus.draft;
	}
	
	@Override
	public void init() {
		super.init();
		// Currency and both rounding settings start from the global Settings. pricesInclVat is
		// true unless the default VAT type is excluded.
		this.currency = Settings.get().currency;
		this.centRounding = Settings.get().centRounding;
		this.rounding = Settings.get().rounding;
		this.pricesInclVat = Settings.get().defaultVatType != VatType.excluded;
		// Starts with the current year, which getCurrencyText then treats as the normal case and
		// does not print.
		this.vatYear = Year.now().getValue();
	}

	public void init(Person person) {
		init();
		if (person != null) {
			setPerson(ViewUtils.view(person, new PersonView()));
			this.email = person.getEmail();
			// A person's own currency overrides the Settings currency only when it is non-empty.
			if (!StringUtils.isEmpty(person.currency)) {
				this.currency = person.currency;
			}
		}
	}

	public void from(BusinessDocument<?, ?> document) {
		super.from(document);
		this.currency = document.currency;
		this.pricesInclVat = document.pricesInclVat;
		this.rounding = document.rounding;
		this.centRounding = document.centRounding;
		this.tariff = document.tariff;
		this.vatPercent = document.vatPercent;
		this.vatYear = document.vatYear;
		this.vatSpeciality = document.vatSpeciality;
		// Of the document texts only the subject is copied.
		this.documentTexts.subject = document.documentTexts.subject;
		this.yourReference = document.yourReference;
		this.ourReference = document.ourReference;
	}

	@Override
	public DocumentTexts getDocumentTexts() {
		return documentTexts;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new DocumentPdfAction(null));
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Drafts can be deleted, except Bill documents.
		if (getDocumentStatus() == DocumentStatus.draft && !(this instanceof Bill)) {
			actions.add(new DocumentDeleteAction());
		}
	}
	
	@Override
	public CharSequence render() {
		return number;
	}

	public CharSequence renderDescription() {
		return number + " - " + DateUtils.format(date);
	}
	
	@Override
	public BusinessDocumentPage<DOC, POS> createPage(List<DocumentView> allDocuments) {
		return new BusinessDocumentPage<>((DOC) this, allDocuments);
	}
	
	public String getCurrencyText() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "currencyText", currency, tariff, pricesInclVat);
		else {
			String text;
			if (tariff == null) {
				text = "Alle Preise in " + currency;
			} else {
				text ="Tarif: " + tariff.name + ", Preise in " + currency;
			}
			// The VAT suffix is added only when there are positions or the document has no id yet.
			// For example, with no tariff, currency CHF, VAT shown and prices inclusive, the
			// result is "Alle Preise in CHF, inkl. MwSt".
			if (!positions.isEmpty() || id == null) {
				if (showVat()) {
					if (pricesInclVat()) {
						text += ", inkl. MwSt";
					} else {
						text += ", exkl. MwSt";
					}
				} else {
					text += ", ohne MwSt Abrechnung";
				}
			}
			// A VAT year other than the current one is appended in brackets, so a document from
			// last year's rates shows that year.
			if (vatYear != null && vatYear != Year.now().getValue()) {
				text += " [" + vatYear + "]";
			}
			return text;
		}
	}
	
	public boolean showVat() {
		// VAT is hidden only when VatMethod reports no VAT and no document-wide vatPercent
		// override is set.
		if (!VatMethod.hasVat(this) && EmptyObjects.isEmpty(vatPercent)) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isStockQtyRequired() {
		// Stock quantities are required only for a Sale whose delivery exists and is closed.
		if (this instanceof Sale) {
			Sale sale = (Sale) this;
			if (sale.delivery != null && sale.delivery.status == Delivery.DeliveryStatus.closed) {
				return true;
			}
		}
		return false;
	}
	
	public BigDecimal getVatPercent(Vat vat) {
		// Guesses the VAT year on first use and caches it in the transient field, so later lookups
		// use the same year. A null vat yields zero.
		if (vatYear == null) {
			vatYear = Vat.guessVatYear(this);
		}
		return vat != null ? vat.getVatPercent(vatYear) : BigDecimal.ZERO;
	}
	
	/**
	 * Hilfsmethode um den Standard MwSt Satz (z.B. Mehrwertsteuer Satz für normale Lebensmittel) eines Documentes zu erhalten.
	 * @return Vat Percentage
	 */
	public BigDecimal getDefaultVatPercent() {
		if (VatMethod.hasVat(this)) {
			if (vatYear == null) {
				vatYear = Vat.guessVatYear(this);
			}
			// A missing default VAT in Settings yields zero instead of failing.
			Vat defaultVat = Settings.get().defaultVat;
			return defaultVat != null ? defaultVat.getVatPercent(vatYear) : BigDecimal.ZERO;
		} else {
			return BigDecimal.ZERO;
		}
	}
	
	public boolean calcHasMoreThanOneVat() {
		// A document-wide override means all positions share one rate. Otherwise positions with
		// null vatPercent are ignored: for example, rates 7.7, null, 7.7 give false, and 7.7 then
		// 2.5 give true. compareTo makes 7.7 and 7.70 count as equal.
		if (vatPercent != null)
			return false;
		BigDecimal vatPercent = null;
		for (POS p : positions) {
			if (p.vatPercent != null) {
				if (vatPercent == null) {
					vatPercent = p.vatPercent;
				} else if (vatPercent.compareTo(p.vatPercent) != 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean calcHasStockables() {
		return positions.stream().anyMatch(p -> p.article != null && p.article.articleBase.stockable());
	}
	
	public Selection<String> sendAddress(PersonView person) {
		// "Postversand (PDF drucken)" is always first and preselected. Each comma-separated entry
		// of the person's email follows it, stripped of surrounding spaces, so "a, b" adds two
		// choices.
		String selectedValue = "Postversand (PDF drucken)";
		if (person != null) {
			List<String> addresses = new ArrayList<>();
			addresses.add(selectedValue);
			if (!StringUtils.isEmpty(person.email)) {
				for (String email : person.email.split(",")) {
					addresses.add(email.strip());
				}
			}
			return new Selection<>(selectedValue, addresses);
		} else {
			// Without a person, the selection is empty and has nothing preselected.
			return new Selection<String>();
		}
	}

	public boolean pricesInclVat() {
		return pricesInclVat;
	}

	public boolean vatPercentEnabled() {
		// A VAT speciality that forces zero VAT locks the override field.
		if (vatSpeciality != null && vatSpeciality.vatZero()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Always false, so the computed value field is read-only in forms.
	 */
	public boolean valueEnabled() {
		return false;
	}
	
	public BigDecimal sumPositionValues() {
		// Only article and articleReturned positions count. Text or total modification positions
		// are ignored, and positions whose calculateValue is null are skipped.
		return positions.stream().filter(p -> p.type == BusinessPosition.PositionType.article || p.type == BusinessPosition.PositionType.articleReturned)
				.map(p -> p.calculateValue())
				.filter(p -> p != null)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	public final String getVatText(final DocumentValues documentValues) {
		StringBuilder s = new StringBuilder();
		boolean first = true;
		// Follows the insertion order of the map, which is the order in which each tax rate first
		// appears among the positions. Each entry is formatted as the rate, "% : " and its VAT
		// amount, and entries are joined with ", ".
		for (Map.Entry<BigDecimal, ValueAndVat> entry : documentValues.valueAndVatByTaxRate.entrySet()) {
			if (!first) {
				s.append(", ");
			} else {
				first = false;
			}
			s.append(LisheaneConstants.vatFormat(entry.getKey()));
			s.append("% : ");
			s.append(entry.getValue() != null ? LisheaneConstants.moneyFormat(entry.getValue().vat) : "0.00");
		}
		return s.toString();
	}
	
	public final List<TotalLine> getReductionLines() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "reductionLines", positions);
		else {
			final List<TotalLine> reductionLines = new ArrayList<>();

			// At most one modification row is produced, because only the last position can be the
			// total modification.
			BusinessPosition<?, ?> modificationPosition = getTotalReductionPosition();
			if (modificationPosition != null) {
				TotalLine modificationLine = new TotalLine();
				modificationLine.type = TotalLine.TotalLineType.modification;
				modificationLine.position = modificationPosition;
				reductionLines.add(modificationLine);
			}

			return reductionLines;
		}
	}
	
	public final List<TotalLine> getTotalLines() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "totalLines", positions);
		else {
			// Recomputes all values on every call, so the rows always reflect the current
			// positions.
			DocumentValues documentValues = calcValues();
			final List<TotalLine> totalLines = new ArrayList<>();
			final TotalLine totalInclVatLine = new TotalLine();

			// With exclusive prices the rows are: the net total, one vatPosition row per tax rate,
			// then the gross total. With inclusive prices there is a single gross row that carries
			// the VAT breakdown as text.
			if (!pricesInclVat) {
				TotalLine totalExclVatLine = new TotalLine();
				totalExclVatLine.type = TotalLine.TotalLineType.totalExclVat;
				totalExclVatLine.totalExclVat = documentValues.valueExclVat;
				totalLines.add(totalExclVatLine);

				for (Map.Entry<BigDecimal, ValueAndVat> entry : documentValues.valueAndVatByTaxRate.entrySet()) {
					final TotalLine totalLine = new TotalLine();
					totalLine.type = TotalLine.TotalLineType.vatPosition;
					totalLine.vatText = LisheaneConstants.vatFormat(entry.getKey()) + "%";
					totalLine.value = entry.getValue().vat;
					totalLines.add(totalLine);
				}

				totalInclVatLine.type = TotalLine.TotalLineType.totalInclVat;
			} else {
				totalInclVatLine.type = TotalLine.TotalLineType.totalInclVatWithVatText;
				totalInclVatLine.vatText = getVatText(documentValues);
			}

			totalInclVatLine.rounding = documentValues.roundingValue;
			totalInclVatLine.totalInclVat = documentValues.valueInclVat;

			// Only an Invoice with a discount adds the discount text to the gross row.
			if (this instanceof Invoice) {
				Invoice invoice = (Invoice) this;
				if (invoice.discount != null) {
					totalInclVatLine.discountText = invoice.discount.text;
				}
			}
			
			totalLines.add(totalInclVatLine);
			return totalLines;
		}
	}

	public void setTotalLines(List<TotalLine> lines) {
		// intentionally empty, the total lines are derived from the positions
	}
	
	public POS getTotalReductionPosition() {
		// Only the last position is checked. A total modification placed anywhere else is not
		// treated as the document reduction.
		if (positions.isEmpty()) {
			return null;
		}
		final POS lastPosition = positions.get(positions.size() - 1);
		if (lastPosition.type.isTotalModification()) {
			return lastPosition;
		}
		return null;
	}


	public DocumentValues calcValues() {
		// Links every position to this document before any position value is calculated.
		positions.forEach(p -> p.setDocument((DOC) this));
		
		// summe aller Positionswerte
		BigDecimal sum = sumPositionValues();

		// A zero sum skips the reduction logic. This avoids dividing by zero when computing the
		// factor, and the fallback below returns the sum unchanged with no tax groups and a factor
		// of ONE.
		if (sum.signum() != 0) {
			final BigDecimal reducedSum;

			POS modificationPosition = getTotalReductionPosition();
			if (modificationPosition != null && modificationPosition.type != null) {
				reducedSum = modificationPosition.calcReducedSum(sum);
			} else {
				reducedSum = sum;
			}

			// der Reduktionsfaktor der nun auf jeden MwSt Satz angewendet wird. Dadurch ergibt sich der
			// gleiche Reduktionsfaktor wie auch beim Gesamt-Wert
			final BigDecimal reductionFactor = reducedSum.divide(sum, MATH_CONTEXT);

			final LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate = collectValueAndVatByTaxRate(reductionFactor);

			BigDecimal totalVat = valueAndVatByTaxRate.values().stream().map(v -> v.vat).reduce(BigDecimal.ZERO, BigDecimal::add);

			if (!pricesInclVat()) {
				// hier werden nun die Summe aller positionen wieder berechnet wenn die Preise exklusive MWSt sind.
				final BigDecimal totalValue = valueAndVatByTaxRate.values().stream().map(v -> v.value).reduce(BigDecimal.ZERO, BigDecimal::add);

				// In exclusive mode the total is rebuilt from the already reduced and scaled net
				// and VAT groups, not from reducedSum, and only then rounded.
				final BigDecimal total = totalValue.add(totalVat);
				final BigDecimal totalRounded = Calculation.rounding(total, centRounding, rounding);

				updatePositionValues(reductionFactor);
				
				// The rounding value is whatever the rounded total adds beyond net plus VAT. For
				// example, 92.85 net plus 7.12 VAT is 99.97, and if that rounds to 99.95 the
				// rounding value is -0.02.
				return new DocumentValues(totalValue, valueAndVatByTaxRate, totalVat, totalRounded, totalRounded.subtract(totalVat).subtract(totalValue), reductionFactor);
			} else {
				// In inclusive mode the gross amount is reducedSum itself. Its rounded value,
				// minus the summed VAT, gives the net amount.
				final BigDecimal sumReducedRounded = Calculation.rounding(reducedSum, centRounding, rounding);
				final BigDecimal valueExclVat = Calculation.subtract(sumReducedRounded, totalVat);
				
				// Runs in both branches once the reduction factor is known and before the result
				// is built, so subclasses can push the factor back into positions.
				updatePositionValues(reductionFactor);
				
				return new DocumentValues(valueExclVat, valueAndVatByTaxRate, totalVat, sumReducedRounded, sumReducedRounded.subtract(reducedSum).setScale(2, RoundingMode.HALF_UP), reductionFactor);
			}
		}

		return new DocumentValues(sum, new LinkedHashMap<>(), BigDecimal.ZERO, sum, BigDecimal.ZERO, BigDecimal.ONE);
	}
	
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// hook for subclasses
	}
	
	public static class ValueAndVat {
		@NotNull
		public BigDecimal value = BigDecimal.ZERO;
		@NotNull
		public BigDecimal vat = BigDecimal.ZERO;
	}
	
	public final LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(final BigDecimal reductionFactor) {
		return collectValueAndVatByTaxRate(reductionFactor, null);
	}

	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(final BigDecimal reductionFactor, final BigDecimal fixVatPercent) {
		final LinkedHashMap<BigDecimal, ValueAndVat> result = new LinkedHashMap<>();
		
		for (POS p : positions) {
			// Uses the same position filter as sumPositionValues, so the groups cover exactly the
			// positions that made up the sum.
			if (p.type == BusinessPosition.PositionType.article || p.type == BusinessPosition.PositionType.articleReturned) {
				BigDecimal calculatedValue = p.calculateValue();

				if (EmptyObjects.isEmpty(calculatedValue)) {
					// auch 0.00 Positionen oder Positionen mit unvollständigem Preis 
					continue;
				}

				// A fixed rate, when given, replaces every position's own rate, and all positions
				// then fall into one group.
				final BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : p.getVatPercent();
				final BigDecimal vat;
				if (pricesInclVat) {
					vat = Calculation.calcIncludedVat(calculatedValue, vatPercent);
				} else {
					vat = Calculation.calcAdditionalVat(calculatedValue, vatPercent);
				}
				// Inclusive prices have their VAT taken out to get the net value. Exclusive prices
				// are already net, and their VAT comes on top.
				final var value = pricesInclVat ? calculatedValue.subtract(vat) : calculatedValue;
				
				var valueAndVat = result.get(vatPercent);
				if (valueAndVat == null) {
					valueAndVat = new ValueAndVat();
					valueAndVat.value = value;
					valueAndVat.vat = vat;
				} else {
					valueAndVat.value = valueAndVat.value.add(value);
					valueAndVat.vat = valueAndVat.vat.add(vat);
				}
				result.put(vatPercent, valueAndVat);
			}
		}
		
		// The reduction is applied per group after summing, with results rounded to cents using
		// HALF_UP. For example, a group with VAT 3.85 and a factor of 0.9 becomes 3.465, which
		// rounds to 3.47. A factor of exactly ONE leaves the sums unscaled.
		if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
			for (final ValueAndVat valueAndVat : result.values()) {
				valueAndVat.value = valueAndVat.value.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
				valueAndVat.vat =  valueAndVat.vat.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
			}
		} 

		return result;
	}
	
	/**
	 * Net value booked to one account at one VAT rate. The constructor rejects null for all three
	 * fields.
	 */
	public static class ValueByAccountAndVatPercent {
		public final Account account;
		public final BigDecimal vatPercent;
		public BigDecimal value;

		public ValueByAccountAndVatPercent(Account account, BigDecimal vatPercent, BigDecimal value) {
			this.account = Objects.requireNonNull(account);
			this.vatPercent = Objects.requireNonNull(vatPercent);
			this.value = Objects.requireNonNull(value);
		}
		
		/**
		 * This overload is separate from Object.equals. Accounts match by id, and rates match by
		 * compareTo, so 7.7 and 7.70 are the same group.
		 */
		public boolean equals(Account account, BigDecimal vatPercent) {
			if (EqualsHelper.equalsById(this.account, account)) {
				if (this.vatPercent.compareTo(vatPercent) == 0) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Splits net values by account and VAT rate, using the same VAT separation as
	 * collectValueAndVatByTaxRate. Unlike that method, it applies no reduction factor.
	 */
	public List<ValueByAccountAndVatPercent> collectValueByAccount(@Nullable final BigDecimal fixVatPercent) {
		final List<ValueByAccountAndVatPercent> result = new ArrayList<>();

		for (POS p : positions) {
			if (p.type == BusinessPosition.PositionType.article || p.type == BusinessPosition.PositionType.articleReturned) {
				BigDecimal calculatedValue = p.calculateValue();

				if (EmptyObjects.isEmpty(calculatedValue)) {
					// auch 0.00 Positionen oder Positionen mit unvollständigem Preis 
					continue;
				}

				final BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : p.getVatPercent();
				final BigDecimal vat;
				if (pricesInclVat) {
					vat = Calculation.calcIncludedVat(calculatedValue, vatPercent);
				} else {
					vat = Calculation.calcAdditionalVat(calculatedValue, vatPercent);
				}
				final var value = pricesInclVat ? calculatedValue.subtract(vat) : calculatedValue;

				ValueByAccountAndVatPercent v = null;
				// Linear search for an existing account and rate pair. The first match receives
				// the value, and otherwise a new entry is appended in position order.
				for (ValueByAccountAndVatPercent v2 : result) {
					if (v2.equals(p.getAccount(), vatPercent)) {
						v = v2;
						break;
					}
				}
				if (v != null) {
					v.value = v.value.add(value);
				} else {
					result.add(new ValueByAccountAndVatPercent(p.getAccount(), vatPercent, value));
				}
			}
		}
		return result;
	}
	
	@Override
	public Criteria visible() {
		User user = LisheaneAuthentication.getUser();
		// Assumes the user has at least one department, since the first one seeds the criteria.
		// Each further department is ORed in, so documents of any of the user's departments are
		// visible.
		Criteria criteria = By.field(this.getKeys().department, user.departments.get(0));
		for (int i=1; i<user.departments.size(); i++) {
			criteria = criteria.or(By.field(this.getKeys().department, user.departments.get(i)));
		}
		return criteria;
	}
	
	public boolean lastInGroup(POS position) {
		// A position ends its group when it is the last one, or when the next position has
		// posInGroup 0, which starts a new group.
		final int index = positions.indexOf(position);
		if (index < positions.size() - 1) {
			return positions.get(index + 1).posInGroup == 0;
		} else {
			return true;
		}
	}

	public void sortPositions() {
		// positions with a negative pos keep their current order
		if (positions.stream().noneMatch(p -> p.pos != null && p.pos < 0)) {
			// Uses the natural ordering of the positions, which is defined by POS's compareTo.
			Collections.sort(this.positions);
		}
	}

	public List<POS> getPositionsWithoutTotal() {
		// Removes every total modification position, wherever it stands, not only the last one.
		return positions.stream().filter(p -> !p.type.isTotalModification()).toList();
	}

}
