/*
 * Models a VAT rate category, optionally tied to a two-letter country code, whose actual
 * percentage lives in separate VatValue entries with year ranges. getVats and getVatPercent look
 * up the VatValue whose range covers a year and that references the category by id. getVats
 * returns clones carrying that percent in a transient field, which render then puts before the
 * description. guessVatYear works the other way: it infers which year's rates produced the
 * percentages stored on a business document.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class Vat implements Code, Rendering {

	public static final Vat $ = Keys.of(Vat.class);

	public static final Vat Befreit = new Vat("Steuerbefreit");
	public static final Vat CH_Normalsatz = new Vat("Normaler Steuersatz", "CH");
	public static final Vat CH_Sondersatz = new Vat("Sondersteuersatz", "CH");
	public static final Vat CH_ReduzierterSatz = new Vat("Reduzierter Steuersatz", "CH");

	public static final Vat DE_Regulaer = new Vat("Regulärer Steuersatz", "DE");
	public static final Vat DE_Ermaessigt = new Vat("Ermässigter Steuersatz", "DE");

	public static final Vat AT_Normal = new Vat("Normaler Steuersatz", "AT");
	public static final Vat AT_Ermaessigt = new Vat("Ermässigter Steuersatz", "AT");
	public static final Vat AT_Spezial = new Vat("Spezieller Steuersatz", "AT");

	@AutoIncrement(true)
	public Integer id;
	
    @Size(2)
    @Width(50)
	public String country;
    
    @Size(255)
    @Width(250)
    @NotEmpty
	public String description;

    public Vat() {
    }
    
	public Vat(String description) {
		this.description = description;
		// Without a country, active keeps its field default of TRUE, because field initializers
		// run before the constructor body.
		this.country = null;
	}
	
	public Vat(String description, String country) {
		this.description = description;
		this.country = Objects.requireNonNull(country);
		// This assignment overrides the TRUE default, so only categories created for "CH" start
		// active and the DE and AT constants start inactive.
		this.active = "CH".equals(country);
	}
	
	@NotEmpty
	@Width(value = 50, maxWidth = 50)
	public Boolean active = Boolean.TRUE;
	
    public boolean isActive() {
    	// A null active counts as inactive.
    	return Boolean.TRUE.equals(active);
    }
	
	@Decimal(2)
	@Comment("Die Prozente sind abhängig vom Datum, daher mit Datumsbereich in VatValue gespeichert und für das Rendering zwischengespeichert")
    private transient BigDecimal percent;
    
    public static List<Vat> getVats() {
    	return getVats(Year.now().getValue());
    }
    
    /**
     * Inactive categories, and categories with no VatValue covering the year, are left out. If the
     * code list holds the entries defined in VatValue, CH_Normalsatz yields 7.7 for 2023 and 8.1
     * for 2024.
     */
    public static List<Vat> getVats(int year) {
    	List<Vat> vats = new ArrayList<>();
    	List<VatValue> vatValues = Codes.get(VatValue.class);
    	for (Vat vat : Codes.get(Vat.class)) {
    		if (vat.isActive()) {
	    		Optional<VatValue> vatValueOptional = vatValues.stream()
	    				.filter(vv -> EqualsHelper.equalsById(vv.vat, vat))
	    				.filter(vv -> vv.appliesTo(year))
	    				.findFirst();
	    		if (vatValueOptional.isPresent()) {
	        		// The percent is written to a clone, so the instance that Codes.get returned
	        		// never carries a year-specific percent.
	        		Vat vatClone = CloneHelper.clone(vat);
	        		vatClone.percent = vatValueOptional.get().percent;
	        		vats.add(vatClone);
	    		}
    		}
    	}
    	return vats;
    }
    
    /**
     * The first VatValue that matches by id and covers the year wins; when none matches, the
     * result is ZERO rather than null.
     */
    public @NotNull BigDecimal getVatPercent(int year) {
    	for (VatValue vatValue : Codes.get(VatValue.class)) {
    		if (EqualsHelper.equalsById(this, vatValue.vat) && vatValue.appliesTo(year)) {
    			return vatValue.percent;
    		}
    	}
    	return BigDecimal.ZERO;
    }
    
    @Override
    public CharSequence render() {
    	StringBuilder s = new StringBuilder();
    	if (percent != null) {
    		s.append(percent.toPlainString());
    		s.append(" - ");
    	}
    	s.append(description);
    	return s;
    }
	
	/**
	 * Collects the percentages of the document and of each position, then returns the first year
	 * among the document year and its neighbours in which every one of them exists. Example: an
	 * invoice dated 2024 with a position at 7.7 fails for 2024, where the Swiss values are 8.1,
	 * 3.8 and 2.6, and matches 2023, so 2023 is returned.
	 */
	public static int guessVatYear(BusinessDocument<?, ?> document) {
		ArrayList<BigDecimal> vatPercents = new ArrayList<>();
		if (document.vatPercent != null) {
			vatPercents.add(document.vatPercent);
		}
		for (BusinessPosition<?, ?> position : document.positions) {
			if (position.vatPercent != null) {
				vatPercents.add(position.vatPercent);
			}
		}
		
		// A document without a date is checked against the current year.
		int documentYear = document.date != null ? document.date.getYear() : LocalDate.now().getYear();
		if (matches(documentYear, vatPercents)) {
			return documentYear;
		}
		
		// invoices try the previous year first, other documents the next year
		boolean pastFirst = document instanceof Invoice;
		if (pastFirst) {
			if (matches(documentYear-1, vatPercents)) {
				return documentYear - 1;
			}
			if (matches(documentYear+1, vatPercents)) {
				return documentYear + 1;
			}
		} else {
			if (matches(documentYear+1, vatPercents)) {
				return documentYear + 1;
			}
			if (matches(documentYear-1, vatPercents)) {
				return documentYear - 1;
			}
		}

		// When no candidate year matches, the document year is returned anyway.
		return documentYear;
	}
	
	/**
	 * Each percentage needs some VatValue of any category valid in that year; it need not belong
	 * to the category the document actually used. compareTo ignores scale, so 7.7 matches 7.70. An
	 * empty list matches every year, so a document without percentages keeps its own year.
	 */
	private static boolean matches(int year, List<@NotNull BigDecimal> vatPercents) {
		if (!vatPercents.isEmpty()) {
			List<VatValue> vatValues = Codes.get(VatValue.class);
			for (BigDecimal vatPercent : vatPercents) {
				boolean match = false;
				for (VatValue vatValue : vatValues) {
					if (vatValue.appliesTo(year)) {
						if (vatValue.percent.compareTo(vatPercent) == 0) {
							match = true;
							break;
						}
					}
				}
				if (!match) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

}
