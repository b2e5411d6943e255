/*
 * A table column that renders Boolean values as Ja or Nein and leaves null cells empty.
 */
package lish.frontend.util;

import org.minimalj.frontend.impl.util.BooleanColumnFilter;
import org.minimalj.frontend.impl.util.ColumnFilter;
import org.minimalj.model.Column;

/**
 * Zeigt einen Boolean als "Ja" oder "Nein"; null bleibt leer.
 */
public class YesNoBooleanColumn extends Column<Object, Boolean> {
	public static final String YES = "Ja";
	public static final String NO = "Nein";

	public YesNoBooleanColumn(Boolean key) {
		super(key);
	}

	@Override
	public CharSequence render(Object rowObject, Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? YES : NO;
	}

	@Override
	public ColumnFilter getFilter() {
		// The filter gets the same two texts as render, so its choices match the shown cells.
		return new BooleanColumnFilter(property, YES, NO);
	}

	@Override
	public Integer getWidth() {
		return 50;
	}
}
