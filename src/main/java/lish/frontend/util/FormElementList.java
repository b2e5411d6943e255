package lish.frontend.util;

import java.util.ArrayList;

public class FormElementList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the key span times. A null key is ignored.
	 * 
	 * @param key  property key
	 * @param span number of times the key is added
	 * @return this list
	 */
	public FormElementList add(Object key, int span) {
		if (key != null) {
			for (int i = 0; i < span; i++) {
				add(key);
			}
			return this;
		}
		return this;
	}

	/**
	 * Each key is added once; unlike the span variant, null keys are added too.
	 */
	public void add(Object... keys) {
		for (Object key : keys) {
			add(key);
		}
	}
}
