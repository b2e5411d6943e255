/*
 * Describes a catalog imported from a supplier: who supplied it, when it was created, its name,
 * price currency and catalog version; render shows the name.
 */
package lish.model.article;

import java.time.LocalDateTime;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

/**
 * Ein von einem Lieferanten importierter Katalog (z.B. BMEcat).
 */
public class SupplierAssortment implements Rendering {

	public static final SupplierAssortment $ = Keys.of(SupplierAssortment.class);

	public Integer id;

	@NotEmpty
	public Person supplier;

	@Comment("Erstellungszeitpunkt des Katalogs")
	@Size(Size.TIME_WITH_SECONDS)
	public LocalDateTime dateTime;

	@Size(255)
	@Width(250)
	public String name;

	@Size(3)
	@Comment("Währung der Preise im Katalog")
	public String currency;

	@Size(20)
	public String catalogVersion;

	@Override
	public CharSequence render() {
		// Returns null when no name is set, since name carries no NotEmpty rule.
		return name;
	}

}
