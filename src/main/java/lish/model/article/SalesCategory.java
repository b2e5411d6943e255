package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Verkaufskategorie, nach der z.B. die ABC Auswertung gruppiert werden kann.
 */
public class SalesCategory extends Code {

	/**
	 * Key object used in queries, for example when grouping by category.
	 */
	public static final SalesCategory $ = Keys.of(SalesCategory.class);

	public Integer id;

}
