/*
 * Base for entities that carry an active flag, defaulting to true. It also provides a table column
 * that shows the flag as localized active or inactive text and offers a boolean filter built from
 * the same two texts.
 */
package lish.model.common;

import org.minimalj.frontend.impl.util.BooleanColumnFilter;
import org.minimalj.frontend.impl.util.ColumnFilter;
import org.minimalj.model.Column;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public abstract class Dbo extends DboBase {

	public static class ActiveColumn extends Column<Object, Boolean> {
		private final String activeText;
		private final String inactiveText;
		
		public ActiveColumn(Boolean key) {
			super(key);
			// Both texts are looked up once per column, so render and getFilter use the same
			// labels.
			activeText = Resources.getString("active");
			inactiveText = Resources.getString("inactive");
		}

		public ColumnFilter getFilter() {
			return new BooleanColumnFilter(property, activeText, inactiveText);
		}
		
		@Override
		public CharSequence render(Object row, Boolean value) {
			// Anything but TRUE, including null, renders as the inactive text.
			return Boolean.TRUE.equals(value) ? activeText : inactiveText;
		}
		
		public Integer getWidth() {
			return 50;
		}
	}


	@NotEmpty
	@Width(value = 50, maxWidth = 50)
	public Boolean active = true;

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}
		
	/**
	 * The result is joined with visible() from DboBase by and, so a row must meet both.
	 */
	public Criteria active() {
		return By.field(active, true).and(visible());
	}

}
