/*
 * Shows the numbering records matched by Numbering.$.visible() in a table, with a cell for custom
 * numbers only when that flag is true. No records can be created here. The table editor action is
 * offered only to users with the admin role. In the edit form the type is read only and the prefix
 * accepts a limited character set. Validation rejects a non-empty prefix that another record
 * already uses.
 */
package lish.frontend.common;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Numbering;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class NumberingTablePage extends CodeTablePage<Numbering> {
	
	/**
	 * Text input that accepts only uppercase ASCII letters, digits and the hyphen, so any other
	 * typed character is refused at entry.
	 */
	private static class NumberingPrefixFormElement extends AbstractFormElement<String> {

		private final Frontend.Input<String> input;
		
		public NumberingPrefixFormElement(String key) {
			super(key);
			// The maximum length is read from the size annotation of the property behind the key.
			// The base element's listener() is handed to the field so edits reach the form.
			this.input = Frontend.getInstance().createTextField(AnnotationUtil.getSize(Keys.getProperty(key)), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-", null, listener());
		}
		
		@Override
		public void setValue(String value) {
			input.setValue(value);
		}

		@Override
		public String getValue() {
			return input.getValue();
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}
	}
	
	public NumberingTablePage() {
		super(Numbering.$, null);
	}

    @Override
    protected Numbering createObject() {
        // since there will be only automatic added numbering objects no own creation here
        throw new IllegalStateException();
    }

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Numbering.$.type);
		columnList.add(Numbering.$.prefix);
		columnList.add(Numbering.$.nextNumber);
		// Only Boolean.TRUE produces text. False and null both leave the cell empty, so the column
		// marks just the records that use custom numbers.
		Column<Numbering, Boolean> customNumbersColumn = new Column<Numbering, Boolean>(Numbering.$.customNumbers) {
			@Override
			public CharSequence render(Numbering numbering, Boolean value) {
				if (Boolean.TRUE.equals(value)) {
					return Resources.getString("Numbering.customNumbers.true");
				} else {
					return null;
				}
			}
		};
		columnList.add(customNumbersColumn);
	}
	
    @Override
    protected void addValueDescriptionColumns(List<Object> columnList) {
        // no value added for user
    }
    
    @Override
    public List<Action> getTableActions() {
    	// The role check is repeated on every call, so the returned actions follow the subject
    	// that is current at that moment.
    	if (Subject.currentHasRole("admin")) {
    		return Arrays.asList(new TableEditor());
    	} else {
    		// Non-admins get an empty immutable list and therefore see no table actions from this
    		// page.
    		return List.of();
    	}
    }

	@Override
	protected Form<Numbering> createForm(boolean editable, boolean newObject) {
    	Form<Numbering> form = new Form<>(editable, 2);
    	// The type stays read only even when the form is editable.
    	form.line(Form.readonly(Numbering.$.type));
    	form.line(new NumberingPrefixFormElement(Numbering.$.prefix), Numbering.$.nextNumber);
    	form.line(Numbering.$.customNumbers);
    	return form;
	}
	
    @Override
    protected void validate(Numbering object, boolean newObject, List<ValidationMessage> validationMessages) {
    	// A null or empty prefix skips the uniqueness check, so any number of records may leave
    	// the prefix blank.
    	if (!StringUtils.isEmpty(object.prefix)) {
			Criteria criteria = By.field(Numbering.$.prefix, object.prefix);
	    	// When editing, the record's own row is excluded by id. For example, saving record 5
	    	// with prefix "R" unchanged would otherwise count itself and always fail.
	    	if (!newObject) {
	    		criteria = criteria.and(By.field(Numbering.$.id, FieldOperator.notEqual, object.id));
	    	}
	    	if (Backend.count(Numbering.class, criteria) > 0) {
	    		validationMessages.add(Validation.createInvalidValidationMessage(Numbering.$.prefix));
	    	}
    	}
    }

    @Override
    protected List<Numbering> load() {
    	return Backend.find(Numbering.class, Numbering.$.visible());
    }

}
