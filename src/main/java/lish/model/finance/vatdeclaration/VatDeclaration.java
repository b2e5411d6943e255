/*
 * Holds the figures of a VAT return in three parts: general data on the taxpayer and period,
 * turnover figures, and the effective-method figures, which include a list per tax rate. All three
 * parts are final and created with the object, so a loader fills their fields in place and never
 * creates them. The defaults are reporting on agreed consideration and net figures.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * MwSt-Abrechnung (effektive Abrechnungsmethode), aufgebaut wie die Struktur des eCH-0217
 * Standards. Wird nicht gespeichert, sondern vom VatDeclarationLoader gefüllt und exportiert.
 */
public class VatDeclaration {
	public static final VatDeclaration $ = Keys.of(VatDeclaration.class);

	public final GeneralInformation generalInformation = new GeneralInformation();

	public final TurnoverComputation turnoverComputation = new TurnoverComputation();

	public final EffectiveReportingMethod effectiveReportingMethod = new EffectiveReportingMethod();

	public static class GeneralInformation {
		public static final GeneralInformation $ = Keys.of(GeneralInformation.class);

		@Size(12)
		@Comment("UID des Steuerpflichtigen, z.B. CHE123456789")
		public String uid;

		@Size(255)
		public String organisationName;

		/**
		 * The default of Vereinbart means this required field is set before any loader runs.
		 */
		@NotEmpty
		public FormOfReporting formOfReporting = FormOfReporting.Vereinbart;

		/**
		 * Both bounds of the reporting period are required and start as null.
		 */
		@NotEmpty
		public LocalDate reportingPeriodFrom;

		@NotEmpty
		public LocalDate reportingPeriodTill;
	}

	/**
	 * These amounts have no defaults, so each stays null until the loader sets it.
	 */
	public static class TurnoverComputation {
		public static final TurnoverComputation $ = Keys.of(TurnoverComputation.class);

		@Decimal(2)
		@Comment("Ziffer 200: Total der vereinbarten bzw. vereinnahmten Entgelte")
		public BigDecimal totalConsideration;

		@Decimal(2)
		@Comment("Ziffer 220: Leistungen ins Ausland")
		public BigDecimal suppliesToForeignCountries;

		@Decimal(2)
		@Comment("Ziffer 221: Leistungen im Ausland")
		public BigDecimal suppliesAbroad;

		@Decimal(2)
		@Comment("Ziffer 225: Übertragung im Meldeverfahren")
		public BigDecimal transferNotificationProcedure;

		@Decimal(2)
		@Comment("Ziffer 230: Von der Steuer ausgenommene Inlandleistungen")
		public BigDecimal suppliesExemptFromTax;

		@Decimal(2)
		@Comment("Ziffer 235: Entgeltsminderungen")
		public BigDecimal reductionOfConsideration;
	}

	/**
	 * The grossOrNet field defaults to Netto, and the per-rate list is final and starts empty, so
	 * rates are added to it.
	 */
	public static class EffectiveReportingMethod {
		public static final EffectiveReportingMethod $ = Keys.of(EffectiveReportingMethod.class);

		@NotEmpty
		public GrossOrNet grossOrNet = GrossOrNet.Netto;

		@Decimal(2)
		@Comment("Ziffer 205: Optierte Leistungen")
		public BigDecimal opted;

		@Comment("Ziffern 302-312: steuerbare Leistungen pro Steuersatz")
		public final List<TurnoverTaxRate> suppliesPerTaxRate = new ArrayList<>();

		@Decimal(2)
		@Comment("Ziffer 400: Vorsteuer auf Material- und Dienstleistungsaufwand")
		public BigDecimal inputTaxMaterialAndServices;

		@Decimal(2)
		@Comment("Ziffer 405: Vorsteuer auf Investitionen und übrigem Betriebsaufwand")
		public BigDecimal inputTaxInvestments;
	}
}
