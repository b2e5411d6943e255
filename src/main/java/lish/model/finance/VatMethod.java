/*
 * Holds one dated VAT-method declaration, optionally tied to a department, and resolves which
 * declaration governs a given date and department. The static get scans all declarations from the
 * code table, hasVat builds on it to decide whether a business document carries VAT, and validate
 * and render check and display the rate for a single declaration.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.document.BusinessDocument;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;

public class VatMethod extends DboBase implements Code, Validation, Rendering {
	
	public static enum VatMethodType {
		none, effectiveReporting, netTaxRate, flatTaxRate
	}

	public static final VatMethod $ = Keys.of(VatMethod.class);

	public Integer id;
	
	@NotEmpty
	public VatMethodType vatMethodType;
	
	public LocalDate from;
	
	public transient LocalDate to;

	public Department department;

	@Enabled("isRateEnabled")
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal rate;
	
	/**
	 * A rate applies only to the net-tax-rate and flat-tax-rate methods, which is what the
	 * annotation on rate uses to enable the field.
	 */
	public boolean isRateEnabled() {
		return vatMethodType == VatMethodType.netTaxRate || vatMethodType == VatMethodType.flatTaxRate;
	}
	
	/**
	 * Starts from a fresh none declaration so callers never get null, and sorts by start date with
	 * undated entries first so the last qualifying entry, the latest one already started, wins;
	 * with entries starting before and after the date, the later one is skipped and the earlier
	 * returned.
	 */
	public static @NotNull VatMethod get(LocalDate date, Department department) {
		VatMethod result = new VatMethod();
		result.vatMethodType = VatMethodType.none;
		List<VatMethod> list = new ArrayList<>(Codes.get(VatMethod.class));
		list.sort(Comparator.comparing(d -> d.from, Comparator.nullsFirst(Comparator.naturalOrder())));
		for (VatMethod vatMethodDeclaration : list) {
			if (vatMethodDeclaration.from != null && vatMethodDeclaration.from.compareTo(date) > 0) {
				// VatMethodDeclaration is in the future
				continue;
			}
			// A declaration without a department applies to every department, and a null
			// department argument accepts declarations of all departments.
			if (department != null && vatMethodDeclaration.department != null && !EqualsHelper.equalsById(vatMethodDeclaration.department, department)) {
				// VatMethodDeclaration is for a different department
				continue;
			}
			result = vatMethodDeclaration;
		}
		
		return result;
	}
	
	public static boolean hasVat(BusinessDocument<?, ?> document) {
		if (document.date != null && !InvalidValues.isInvalid(document.date)) {
			VatMethod vatMethod = get(document.date, document.department);
			// Bills and purchases carry VAT only under effective reporting, while other documents
			// do so under any method except none.
			if (document instanceof Bill || document instanceof Purchase) {
				if (vatMethod.vatMethodType == VatMethod.VatMethodType.effectiveReporting) {
					return true;
				}
			} else {
				if (vatMethod.vatMethodType != VatMethod.VatMethodType.none) {
					return true;
				}
			}
		}
		return false;
	}
	
    public List<ValidationMessage> validate() {
    	if (isRateEnabled()) {
	    	if (EmptyObjects.isEmpty(rate)) {
	    		return List.of(Validation.createEmptyValidationMessage($.rate));
			}
			// Rejects zero, negative values and anything at or above Calculation.HUNDRED.
			if (rate.signum() <= 0 || rate.compareTo(Calculation.HUNDRED) >= 0) {
				return List.of(Validation.createInvalidValidationMessage($.rate));
			}
    	}
    	// Null stands for no validation messages, including for methods without a rate.
    	return null;
    }
    
    @Override
    public CharSequence render() {
    	StringBuilder s = new StringBuilder();
    	s.append(EnumUtils.getText(vatMethodType));
    	if (!EmptyObjects.isEmpty(rate)) {
    		s.append(": ").append(Rendering.render(rate, Keys.getProperty($.rate))).append("%");
    	}
    	// Without an end date this reads "seit" plus the start date, otherwise the start date plus
    	// "bis" and the end date.
    	s.append("  (");
    	if (to == null) {
    		s.append("seit ");
    	}
    	s.append(DateUtils.format(from));
    	if (to != null) {
    		s.append(" bis ").append(DateUtils.format(to));
    	}
    	s.append(")");
    	return s;
    }
	
}
