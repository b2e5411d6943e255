/*
 * Tenant-wide configuration: company name and postal address, language and country, currencies and
 * units, VAT defaults, rounding, document start status, stock rules and behavior flags. get()
 * returns the current instance through the shared Code lookup, and other model classes such as
 * Address read the own country from it. The enums carry their own data, such as the RoundingMode
 * for each rounding choice and the decimal scale for each dimension unit. validate checks the
 * currency list first and stops at the first currency problem, then checks the country case and
 * hands the uid check to UidUtils.
 */
package lish.model.admin;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lish.model.address.Address;
import lish.model.common.AttributeType;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock;

import org.minimalj.application.Configuration;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class Settings implements Code, Validation {

	public enum Rounding {
		/**
		 * Each choice maps directly to the java.math RoundingMode passed to BigDecimal rounding.
		 */
		halfUp(RoundingMode.HALF_UP), up(RoundingMode.UP), down(RoundingMode.DOWN);

		private final RoundingMode roundingMode;

		private Rounding(RoundingMode roundingMode) {
			this.roundingMode = roundingMode;
		}

		public RoundingMode getRoundingMode() {
			return roundingMode;
		}
	}

	public enum Rechtsform {
		Einzelfirma, GmbH, AG
	}

	public enum DocumentCreateStatus {
		startDraft, proposeDraft, proposeOpen, proposeNothing
	}

	public enum DimensionUnit {
		/**
		 * Constructor arguments are scale then minDigits, so m uses three decimal places and mm
		 * none.
		 */
		m(3, 2), cm(1, 0), mm(0, 0);

		private final int scale;
		private final int minDigits;

		private DimensionUnit(int scale, int minDigits) {
			this.scale = scale;
			this.minDigits = minDigits;
		}

		/**
		 * Anzahl Nachkommastellen die verwendet werden
		 */
		public int getScale() {
			return scale;
		}

		public int getMinDigits() {
			return minDigits;
		}
	}

	public enum CentRounding {
		to1Cent, to5Cent, to10Cent, to100Cent
	}

	public static final Settings $ = Keys.of(Settings.class);

	public static final int DEFAULT_TENANT = 100;

	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;

	@NotEmpty
	@Size(255)
	public String name;

	@Size(2)
	@NotEmpty
	@Enabled("false")
	public String language = "de";

	@Size(2)
	@NotEmpty
	public String country = "CH";

	/**
	 * Final, so the address object is edited in place and never replaced; isOwnAddressComplete
	 * checks its names, street and city.
	 */
	@Comment("Wird als Absender bei Dokumenten verwendet")
	public final Address postal = new Address();

	@Size(255)
	@Comment("Nur eine EMail erlaubt, nicht wie bei Person")
	public String email;

	/**
	 * Comma-separated with no trimming, so "CHF, EUR" yields " EUR", which fails the three-letter
	 * check in validate.
	 */
	@Size(1023)
	@NotEmpty
	public String activeCurrencies = "CHF,EUR,USD";


	@Size(3)
	@NotEmpty
	@Comment("Basis Währung. Kann und darf nach Erstellung nicht mehr geändert werden")
	public String currency = "CHF";

	@Size(1023)
	@NotEmpty
	public String activeUnits = "C62,KGM";
	
	@NotEmpty
	public Boolean barcodeNotEmpty = false;

	@Size(12)
	@Comment("Erforderlich falls MwSt")
	public String uid;

	@NotEmpty
	public VatType defaultVatType = VatType.included;

	@NotEmpty
	public Vat defaultVat = Vat.CH_Normalsatz;

	/**
	 * Defaults to required except in dev mode.
	 */
	@NotEmpty
	public Boolean emailNotEmpty = !Configuration.isDevModeActive();

	@NotEmpty
	public Boolean saleCustomerAddressNotEmpty = false;

	@NotEmpty
	@Comment("Wenn true -> Es muss bei jeder SalePosition ein Article referenziert werden. Positionen nur mit Freitext sind nicht erlaubt.")
	public Boolean salePositionArticleNotEmpty = false;

	@NotEmpty
	@Comment("Enthält ein Lagerplatz nur einen Artikel?")
	public Boolean oneArticleOnplace = false;
	
	@NotEmpty
	@Comment("Gibt es in einem Lager höchstens einen Platz pro Artikel?")
	public Boolean onePlaceForArticle = false;

	@NotEmpty
	public Boolean deliveryDateWithTime = false;

	@Size(64)
	public String geminiApiKey;

	@NotEmpty
	public DimensionUnit dimensionUnit = DimensionUnit.cm;

	@NotEmpty
	public CentRounding centRounding = CentRounding.to5Cent;

	@NotEmpty
	public Rounding rounding = Rounding.halfUp;

	@NotEmpty
	public DocumentCreateStatus saleCreateStatus = DocumentCreateStatus.proposeOpen;

	@NotEmpty
	public DocumentCreateStatus purchaseCreateStatus = DocumentCreateStatus.proposeOpen;

	public final Set<AttributeType> attributeTypes = new HashSet<>();

	public Stock.StockRef rootStock;

	public static Settings get() {
		return lish.model.common.Code.getInstance(Settings.class);
	}

	/**
	 * TreeSet sorts and removes duplicates, e.g. "USD,CHF,CHF" gives [CHF, USD].
	 */
	public Set<String> getActiveCurrencies() {
		return new TreeSet<String>(Arrays.asList(activeCurrencies.split(",")));
	}

	public Rechtsform getRechtsform() {
		// Read from the configuration key "Rechtsform" with Einzelfirma as the default; a value
		// that is not an enum name makes valueOf throw IllegalArgumentException.
		return Rechtsform.valueOf(Configuration.get("Rechtsform", Rechtsform.Einzelfirma.name()));
	}

	public boolean isSwissOrLichtenstein() {
		return StringUtils.equals(country, "CH", "LI");
	}

	public boolean isOwnAddressComplete() {
		return !StringUtils.isEmpty(postal.names) && !StringUtils.isEmpty(postal.street) && !StringUtils.isEmpty(postal.city);
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		Set<String> currencies = getActiveCurrencies();
		// The base currency must appear in the active list; when it does not, validation stops
		// here with a single message and country and uid are not checked.
		if (!currencies.contains(currency)) {
			messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
			return messages;
		}
		for (String currency : currencies) {
			if (currency.length() != 3) {
				messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
				return messages;
			}
			// Each code must be exactly three letters from A to Z, so "CHF,eur" fails at 'e' and
			// returns immediately.
			for (int i = 0; i<currency.length(); i++) {
				char c = currency.charAt(i);
				if (c < 'A' || c > 'Z') {
					messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
					return messages;
				}
			}
		}
		// Country must already be uppercase, so "ch" is reported as invalid.
		if (country != null && !country.toUpperCase().equals(country)) {
			messages.add(Validation.createInvalidValidationMessage($.country));
		}

		// Whether the country is CH or LI is passed on so the uid check can depend on it.
		UidUtils.validate($.uid, uid, isSwissOrLichtenstein(), messages);

		return messages;
	}
}
