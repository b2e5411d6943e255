/*
 * Holds a named selection of articles, each paired with its own price, and renders as its name.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * Sortiment: eine Auswahl von Artikeln mit eigenen Preisen.
 */
public class Assortment extends Dbo implements Rendering {

	public static final Assortment $ = Keys.of(Assortment.class);

	public Integer id;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	/**
	 * Final list, so entries are added or removed in place, never replaced.
	 */
	public final List<AssortmentArticle> articles = new ArrayList<>();

	@Override
	public CharSequence render() {
		return name;
	}

}
