/*
 * Links two persons with a required label, and both persons are required. The order of personView1
 * and personView2 sets the direction in which the label is read.
 */
package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Beziehung zwischen zwei Personen. Die Bezeichnung entspricht meist dem Namen eines PersonRelationType.")
public class PersonRelation {

	public static final PersonRelation $ = Keys.of(PersonRelation.class);

	public Integer id;

	@NotEmpty
	public PersonView personView1;

	@NotEmpty
	public PersonView personView2;

	@Size(255)
	@NotEmpty
	public String description;
}
