package lish.model.article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

/**
 * Artikelgruppen sind hierarchisch: jede Gruppe kann einer übergeordneten Gruppe angehören.
 */
public class ArticleGroup extends Code {

	public static final ArticleGroup $ = Keys.of(ArticleGroup.class);

	public Integer id;

	@Comment("Übergeordnete Gruppe. Leer bei einer Gruppe der obersten Stufe")
	public ArticleGroup parent;

	/**
	 * The groups from the root group down to this group, e.g. [Werkzeug, Zangen, Seitenschneider]
	 * for the group Seitenschneider. Never empty, the last element is this group.
	 */
	public List<ArticleGroup> getGroupPath() {
		List<ArticleGroup> path = new ArrayList<>();
		// The contains check stops at the first group already in the path, so a cycle of parents
		// cannot loop forever.
		for (ArticleGroup group = this; group != null && !path.contains(group); group = group.parent) {
			path.add(group);
		}
		Collections.reverse(path);
		return path;
	}

	/**
	 * The names of all groups from the root down to this group, e.g. "Werkzeug / Zangen".
	 */
	public String getPathWithName() {
		// For the key object, this returns a key marker instead of computing a path, so the path
		// can be referred to as a property.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "pathWithName");
		}
		StringBuilder s = new StringBuilder();
		for (ArticleGroup group : getGroupPath()) {
			if (s.length() > 0) {
				s.append(" / ");
			}
			s.append(group.name);
		}
		return s.toString();
	}

}
