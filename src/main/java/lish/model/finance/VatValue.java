/*
 * Gives a Vat category its percentage for a range of years; the constants here supply Swiss,
 * German and Austrian rates plus an exempt rate. Vat looks these entries up through appliesTo to
 * resolve percentages by year. validateVatPercent is a static check for any object that has a
 * percentage property.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.common.DboBase;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class VatValue extends DboBase implements Code {

	public static final VatValue $ = Keys.of(VatValue.class);

	/**
	 * Starts on 1 January 1995 with no end date, so it applies to every later year.
	 */
	public static final VatValue Befreit = new VatValue(Vat.Befreit, 0.0, 1995);

	public static final VatValue CH_Normalsatz_2018 = new VatValue(Vat.CH_Normalsatz, 7.7, 2018, 2023);
	public static final VatValue CH_Sondersatz_2018 = new VatValue(Vat.CH_Sondersatz, 3.7, 2018, 2023);
	/**
	 * Unlike the other 2018 entries, this one starts in 2011.
	 */
	public static final VatValue CH_ReduzierterSatz_2018 = new VatValue(Vat.CH_ReduzierterSatz, 2.5, 2011, 2023);

	public static final VatValue CH_Normalsatz = new VatValue(Vat.CH_Normalsatz, 8.1, 2024);
	public static final VatValue CH_Sondersatz = new VatValue(Vat.CH_Sondersatz, 3.8, 2024);
	public static final VatValue CH_ReduzierterSatz = new VatValue(Vat.CH_ReduzierterSatz, 2.6, 2024);

	public static final VatValue DE_Regulaer = new VatValue(Vat.DE_Regulaer, 19.0, 2021);
	public static final VatValue DE_Ermaessigt = new VatValue(Vat.DE_Ermaessigt, 7.0, 2021);

	public static final VatValue AT_Normal = new VatValue(Vat.AT_Normal, 20.0, 2022);
	public static final VatValue AT_Ermaessigt = new VatValue(Vat.AT_Ermaessigt, 10.0, 2022);
	public static final VatValue AT_Spezial = new VatValue(Vat.AT_Spezial, 13.0, 2022);

	public Integer id;
	
	@NotEmpty(zeroAllowed = true)
	@Width(250)
	public Vat vat;

	@NotEmpty
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal percent;

	@NotEmpty
	public LocalDate from;

	public LocalDate to;

	@Size(2)
	public transient String country;

	public transient Selection<Vat> vatSelection;

	public VatValue() {
	}

	public VatValue(Vat vat, double percent, int fromYear) {
		// BigDecimal.valueOf(double) uses the double's shortest decimal string, so 7.7 becomes
		// exactly 7.7. The end date stays null, which appliesTo treats as open-ended.
		this(vat, BigDecimal.valueOf(percent), LocalDate.of(fromYear, 1, 1));
	}

	public VatValue(Vat vat, double percent, int fromYear, int toYear) {
		this(vat, BigDecimal.valueOf(percent), LocalDate.of(fromYear, 1, 1));
		// The end is 31 December of toYear, so the range includes that whole year.
		this.to = LocalDate.of(toYear, 12, 31);
	}

	public VatValue(Vat vat, BigDecimal percent, LocalDate from) {
		this.vat = vat;
		this.percent = percent;
		this.from = from;
	}

	/**
	 * Only years are compared, so an entry that starts or ends mid-year counts for that entire
	 * year. The 2018–2023 entries apply to 2023 but not 2024. from must be set, or getYear throws.
	 */
	public boolean appliesTo(int year) {
		if (this.from.getYear() <= year) {
			if (this.to == null || this.to.getYear() >= year) {
				return true;
			}
		}
		return false;
	}
	
	public static void validateVatPercent(Object object, BigDecimal key, List<ValidationMessage> validationMessages) {
		// Reads the property that key identifies from the given object, so one method can validate
		// percentage fields on different classes.
		BigDecimal vatPercent = (BigDecimal) Keys.getProperty(key).getValue(object);
		if (vatPercent != null) {
			// A null value passes; a negative value, or one not below Calculation.HUNDRED, adds an
			// invalid-value message for that key.
			if (Calculation.HUNDRED.compareTo(vatPercent) <= 0 || vatPercent.signum() < 0) {
				validationMessages.add(Validation.createInvalidValidationMessage(key));
			}
		}
	}

}
