/*
 * A person title code; Code supplies its name and renders it.
 */
package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

@Comment("Titel einer Person, z.B. 'Dr.'")
public class Title extends Code {

	public static final Title $ = Keys.of(Title.class);

	public Integer id;
}
