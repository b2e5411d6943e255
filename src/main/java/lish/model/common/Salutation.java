/*
 * A salutation code listing the person types it fits; one salutation may fit several.
 */
package lish.model.common;

import java.util.HashSet;
import java.util.Set;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

@Comment("Anrede einer Person, z.B. 'Herr' oder 'Frau'")
public class Salutation extends Code {

	public enum SalutationType {
		male, female, familiy;
	}

	public static final Salutation $ = Keys.of(Salutation.class);

	public Integer id;

	@Comment("Für wen diese Anrede passt. 'Herr und Frau' passt für male und female.")
	public final Set<SalutationType> salutationTypes = new HashSet<>();
}
