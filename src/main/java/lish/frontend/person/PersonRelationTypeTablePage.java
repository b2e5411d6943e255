/*
 * Lists and edits person relation types in a code table, with columns for both restrictions and a
 * marker for forbidden types. The edit form offers the restriction enum values in two combo boxes
 * that share one list and one resource text for the empty choice, then adds the status fields.
 */
package lish.frontend.person;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.person.PersonRelationType;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Column;
import org.minimalj.model.EnumUtils;
import org.minimalj.util.resources.Resources;

public class PersonRelationTypeTablePage extends CodeTablePage<PersonRelationType> {

	/**
	 * Renders "Gesperrt" when the value is true and nothing when it is false or null.
	 */
	private static class PersonRelationTypeForbiddenColumn extends Column<PersonRelationType, Boolean> {
		public PersonRelationTypeForbiddenColumn(Object key) {
			super(key);
		}

		@Override
		public CharSequence render(PersonRelationType rowObject, Boolean value) {
			return Boolean.TRUE.equals(value) ? "Gesperrt" : null;
		}
	}
	
	/**
	 * All enum values, computed once and shared by both combo boxes.
	 */
	private static final List<PersonRelationType.PersonRelationRestriction> VALUE_LIST = EnumUtils.valueList(PersonRelationType.PersonRelationRestriction.class);
	
	public PersonRelationTypeTablePage() {
		super(PersonRelationType.$);
	}
	
	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(PersonRelationType.$.restrictionFrom);
		columnList.add(PersonRelationType.$.restrictionTo);
		columnList.add(new PersonRelationTypeForbiddenColumn(PersonRelationType.$.forbidden));
	}
	
	@Override
	protected Form<PersonRelationType> createForm(boolean editable, boolean newObject) {
		Form<PersonRelationType> form = new Form<PersonRelationType>(2);

		form.line(PersonRelationType.$.name);
		
		// Text shown for the empty entry of both boxes, meaning no restriction is set.
		String all = Resources.getString("PersonRelationRestriction.no");
		ComboBoxFormElement<PersonRelationType.PersonRelationRestriction> restrictionFrom = new ComboBoxFormElement<>(PersonRelationType.$.restrictionFrom, VALUE_LIST, all);
		ComboBoxFormElement<PersonRelationType.PersonRelationRestriction> restrictionTo = new ComboBoxFormElement<>(PersonRelationType.$.restrictionTo, VALUE_LIST, all);
		form.line(restrictionFrom, restrictionTo);
		
		form.line(PersonRelationType.$.forbidden);
		// Adds the code table's status fields, which depend on whether the object is new.
		addStatus(form, newObject);
		return form;
	}
}
