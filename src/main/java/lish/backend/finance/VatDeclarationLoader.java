/*
 * Fills the computed figures of a VAT declaration from the account transactions dated within its
 * reporting period, both ends included by SQL BETWEEN. Figures are filled only for the agreed form
 * of reporting (Vereinbart); otherwise the cloned declaration is returned as it was. Invoice sums
 * grouped by VAT speciality give the special turnover fields and the total consideration. Sums
 * grouped by stored VAT rate give the list of supplies per tax rate, and bill VAT sums grouped by
 * speciality give the input tax fields. The gross or net setting decides whether VAT transactions
 * are counted into the turnover sums.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.model.admin.Settings;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatSpeciality;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

public record VatDeclarationLoader(VatDeclaration vatDeclaration) implements Transaction<VatDeclaration> {

	public VatDeclaration execute() {
		// Every field below is set on the result of CloneHelper.clone, which is what gets
		// returned; the record's own vatDeclaration is never assigned to.
		VatDeclaration vatDeclaration = CloneHelper.clone(this.vatDeclaration);
		if (vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart) {
			List<VatDeclarationLoaderData> sumBySpeciality = loadSumBySpeciality(Invoice.class);
			BigDecimal sum = BigDecimal.ZERO;
			// A row with a null speciality fills no special field but still counts toward the
			// total: rows of 1000 with no speciality and 200 exempt give a total consideration of
			// 1200.
			for (VatDeclarationLoaderData data : sumBySpeciality) {
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
					case opted: vatDeclaration.effectiveReportingMethod.opted = data.sum; break;
					case exempt: vatDeclaration.turnoverComputation.suppliesExemptFromTax = data.sum; break;
					case suppliesToForeignCountries: vatDeclaration.turnoverComputation.suppliesToForeignCountries = data.sum; break;
					case suppliesAbroad: vatDeclaration.turnoverComputation.suppliesAbroad = data.sum; break;
					case transferNotificationProcedure: vatDeclaration.turnoverComputation.transferNotificationProcedure = data.sum; break;
					case reductionOfConsideration: vatDeclaration.turnoverComputation.reductionOfConsideration = data.sum; break;
					// Any speciality outside these six, such as one used on bills, aborts the
					// whole load.
					default: throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
				sum = Calculation.add(sum, data.sum);
			}
			vatDeclaration.turnoverComputation.totalConsideration = sum;
			// In gross mode the invoice VAT transactions join the invoice transactions, so each
			// rate's turnover includes its VAT.
			String includeVat = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto ? " OR t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoiceVat) : "";
			// ORDER BY 1 DESC sorts by the first selected column, the stored rate, so the highest
			// rate comes first; at most 100 rows are read.
			String sumByVatPercent = "SELECT t." + $(AccountTrx.$.vatMult10000) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum)
					+ " FROM " + $(AccountTrx.class) + " t WHERE (t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoice) + includeVat + ") AND t." + $(AccountTrx.$.vatMult10000) + " IS NOT NULL AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?"
					+ " GROUP BY t." + $(AccountTrx.$.vatMult10000)
					+ " ORDER BY 1 DESC";
			List<VatDeclarationLoaderData> result = sqlRepository().find(VatDeclarationLoaderData.class, sumByVatPercent, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);
			// Rebuilt on each load, so rows from an earlier load of this declaration do not
			// remain.
			vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.clear();
			for (VatDeclarationLoaderData r : result) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				// The stored integer is divided by 100, so 810 becomes 8.10.
				turnoverTaxRate.taxRate = BigDecimal.valueOf(r.vatMult10000.intValue()).scaleByPowerOfTen(-2);
				turnoverTaxRate.turnover = r.sum;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(turnoverTaxRate);
			}
			// the default tax rate is always listed, first if it had no turnover
			BigDecimal defaultVatPercent = Settings.get().defaultVat.getVatPercent(vatDeclaration.generalInformation.reportingPeriodFrom.getYear());
			// Rates are compared with compareTo, so 8.1 and 8.10 count as the same rate. The
			// default rate is the one for the year in which the reporting period starts.
			if (vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.stream().noneMatch(s -> s.taxRate.compareTo(defaultVatPercent) == 0)) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				turnoverTaxRate.taxRate = defaultVatPercent;
				turnoverTaxRate.turnover = BigDecimal.ZERO;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(0, turnoverTaxRate);				
			}
			// For bills, rows without a speciality are skipped and not totalled, and only the two
			// input tax specialities are accepted; any other one throws.
			sumBySpeciality = loadSumBySpeciality(Bill.class);
			for (VatDeclarationLoaderData data : sumBySpeciality) {
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
					case inputTaxMaterialAndServices: vatDeclaration.effectiveReportingMethod.inputTaxMaterialAndServices = data.sum; break;
					case inputTaxInvestments: vatDeclaration.effectiveReportingMethod.inputTaxInvestments = data.sum; break;
					default: throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
			}
		}
		return vatDeclaration;
	}

	/**
	 * Sums the transaction amounts of the given document class per VAT speciality. Each
	 * transaction is joined to its document by id, so only transactions booked on documents of
	 * that class count. A new instance of the class supplies the transaction types, and in gross
	 * mode the VAT transaction type is added with OR.
	 */
	private List<VatDeclarationLoaderData> loadSumBySpeciality(Class<? extends FinancialDocument<?, ?>> clazz) {
		String sumBySpeciality = "", trxTypes = "";
		
		FinancialDocument<?, ?> instance = CloneHelper.newInstance(clazz);
		// The input tax of bills (Ziffer 400 and 405) is their VAT, net or gross alike.
		AccountTrx.AccountTrxType accountTrxType = instance instanceof Bill ? instance.getVatAccountTrxType() : instance.getAccountTrxType();
		AccountTrx.AccountTrxType vatAccountTrxType = instance.getVatAccountTrxType();
		boolean brutto = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto;
		if (brutto) {
			trxTypes = "(t." + $(AccountTrx.$.type) + " = " + $(accountTrxType)
					+ " OR t." + $(AccountTrx.$.type) + " = " + $(vatAccountTrxType)
					+ ")";
		} else {
			trxTypes = "t." + $(AccountTrx.$.type) + " = " + $(accountTrxType);
		}
		sumBySpeciality = "SELECT i." + $(Sale.$.vatSpeciality) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum)
				+ " FROM " + $(AccountTrx.class) + " t, " + $(clazz) + " i WHERE " + trxTypes + " AND t." + $(AccountTrx.$.document) + " = i.id AND t." + $(AccountTrx.$.vatMult10000) 
				+ " IS NOT NULL AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?"
				+ " GROUP BY i." + $(Sale.$.vatSpeciality);
		return sqlRepository().find(VatDeclarationLoaderData.class, sumBySpeciality, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);
	}
	
	
	/**
	 * Row type for both queries: the speciality queries fill vatSpeciality and sum, the rate query
	 * fills vatMult10000 and sum, and $ supplies the keys used to name the selected columns.
	 */
	public static class VatDeclarationLoaderData {
		public static final VatDeclarationLoaderData $ = Keys.of(VatDeclarationLoaderData.class);
		public VatSpeciality vatSpeciality;
		public Integer vatMult10000;
		public BigDecimal sum;
	}

}
