package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Eine PersonRelation aus der Sicht einer Person: personView ist die andere Person der
 * Beziehung. from = true heisst, die andere Person ist die 'description' dieser Person (z.B. die
 * Kontaktperson einer Firma), gespeichert als personView2 mit dieser Person als personView1.
 */
public class PersonRelationView implements Rendering {

	public static final PersonRelationView $ = Keys.of(PersonRelationView.class);

	@Comment("Id der PersonRelation, null falls noch nicht gespeichert")
	public Integer id;

	public Boolean from;

	public PersonView personView;

	@Size(255)
	public String description;

	/**
	 * @param from true, wenn die Person, aus deren Sicht die Beziehung gelesen wird, personView1
	 *             der Beziehung ist
	 */
	public static PersonRelationView from(PersonRelation relation, boolean from) {
		PersonRelationView view = new PersonRelationView();
		view.id = relation.id;
		view.from = from;
		// Seen from personView1 the other person is personView2, and the other way round.
		view.personView = from ? relation.personView2 : relation.personView1;
		view.description = relation.description;
		return view;
	}

	/**
	 * Der Satz zur Beziehung, z.B. "Muster ist Kontaktperson von Firma AG".
	 * 
	 * @param fromPersonName Name der Person, von der aus die Beziehung erfasst wird
	 * @param relationIsFrom true, wenn die Person mit name die 'description' der anderen ist
	 * @param description    Bezeichnung der Beziehung
	 * @param name           Name der bezogenen Person
	 */
	public static String render(String fromPersonName, Boolean relationIsFrom, String description, String name) {
		// Without a known direction or a description there is no sentence at all.
		if (relationIsFrom == null || StringUtils.isBlank(description)) {
			return "";
		}
		// With relationIsFrom true, name A, fromPersonName B and description Kontaktperson, this
		// gives "A ist Kontaktperson von B".
		String first = relationIsFrom ? name : fromPersonName;
		String second = relationIsFrom ? fromPersonName : name;
		return StringUtils.emptyIfNull(first) + " ist " + description + " von " + StringUtils.emptyIfNull(second);
	}

	@Override
	public CharSequence render() {
		// Without a person the name part is empty.
		String name = personView != null ? personView.render().toString() : "";
		if (StringUtils.isBlank(description)) {
			return name;
		}
		// A null from is treated like false.
		return Boolean.TRUE.equals(from) ? description + ": " + name : description + " von: " + name;
	}
}
