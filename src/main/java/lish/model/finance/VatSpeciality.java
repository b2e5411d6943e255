/*
 * Lists special VAT treatments, grouped into those used on sales and those used on purchases.
 * vatZero marks the treatments on which no tax is charged.
 */
package lish.model.finance;

import java.util.List;

public enum VatSpeciality {

	opted,
	
	exempt,
	suppliesToForeignCountries, // "goods and services which are subject to full VAT rate but output-tax zero"
	suppliesAbroad,

	transferNotificationProcedure,

	reductionOfConsideration,
	variousDeduction,

	acquisitionTax,
	inputTaxMaterialAndServices,
	inputTaxInvestments,
	subsequentInputTaxDeduction, // "Nachträgliche Vorsteuerkürzung"
	inputTaxCorrections,
	inputTaxReductions; // "Kürzungen"
	
	public boolean vatZero() {
		// Five constants return true; opted and every purchase constant return false.
		return this == exempt || this == suppliesToForeignCountries || this == suppliesAbroad ||this == transferNotificationProcedure || this == variousDeduction;
	}
	
	/**
	 * SALE holds every zero-tax constant plus opted, which is the one sale entry that still
	 * carries tax. reductionOfConsideration is in neither list.
	 */
	public static final List<VatSpeciality> SALE = List.of(opted, exempt, suppliesToForeignCountries, suppliesAbroad, transferNotificationProcedure, variousDeduction);
	public static final List<VatSpeciality> PURCHASE = List.of(acquisitionTax, inputTaxMaterialAndServices, inputTaxInvestments, subsequentInputTaxDeduction, inputTaxCorrections, inputTaxReductions);
}
