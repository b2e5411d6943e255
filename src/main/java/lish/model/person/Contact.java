/*
 * Records one contact with a person: its type, date, priority, text and tag, plus a to-do flag and
 * an optional reminder date. The text and tag fields are marked for search.
 */
package lish.model.person;

import java.time.LocalDate;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

@Comment("Ein Kontakt mit einer Person: Telefonat, Email, Besuch, Notiz usw.")
public class Contact extends DboBase {

	public enum ContactType {
		phone, email, letter, meeting, other;
	}

	public enum ContactPriority {
		low, normal, high;
	}

	public static final Contact $ = Keys.of(Contact.class);

	public Integer id;

	@NotEmpty
	public PersonView person;

	@NotEmpty
	@Width(100)
	public ContactType type = ContactType.phone;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	@Width(70)
	public ContactPriority priority = ContactPriority.normal;

	@Size(4000)
	@Searched
	public String text;

	@Size(255)
	@Searched
	@Comment("Stichwort, nach dem Kontakte gesucht werden können")
	public String tag;

	@NotEmpty
	@Comment("Muss noch etwas erledigt werden?")
	public Boolean todo = false;

	@Comment("Datum, an dem an den Kontakt erinnert werden soll")
	public LocalDate reminder;
}
