/*
 * Lists the code tables that can be managed, one row per table with its category and name, sorted
 * by category and then by name. The list is built in memory rather than loaded, each entry
 * carrying the page that manages that table, and choosing a row shows that page.
 */
package lish.frontend.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.VatValueTablePage;
import lish.frontend.person.PersonRelationTypeTablePage;
import lish.model.common.CodeClass;
import lish.model.common.Numbering;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatValue;
import lish.model.person.PersonRelationType;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;

/**
 * Übersicht über die Code Tabellen. Ein Klick auf eine Zeile öffnet die Tabelle.
 */
public class CodesTablePage extends TablePage<CodeClass> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { CodeClass.$.codeCategory, CodeClass.$.name };
	}

	@Override
	protected List<CodeClass> load() {
		List<CodeClass> codeClasses = new ArrayList<>();
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, PersonRelationType.class, new PersonRelationTypeTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, VatValue.class, new VatValueTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, BusinessYear.class, new BusinessYearTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, Numbering.class, new NumberingTablePage()));
		// Categories are compared by their natural order; a null name sorts as empty text, so it
		// comes first within its category.
		codeClasses.sort(Comparator.comparing((CodeClass c) -> c.codeCategory).thenComparing(c -> c.name != null ? c.name : ""));
		return codeClasses;
	}

	@Override
	public void action(CodeClass codeClass) {
		Page page = codeClass.getPage();
		// A row without a page does nothing.
		if (page != null) {
			Frontend.show(page);
		}
	}
}
