/*
 * A code entity for departments, with a flag marking the main department and a lookup that finds
 * it among all departments returned by Codes.get.
 */
package lish.model.admin;

import java.util.List;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;

@Comment("Abteilung bzw. Filiale. Dokumente gehören zu einer Abteilung, Benutzer sehen nur die Dokumente ihrer Abteilungen.")
public class Department extends Code {

	public static final Department $ = Keys.of(Department.class);

	public Integer id;

	@NotEmpty
	@Comment("Hauptsitz. Wird verwendet, wenn ein Benutzer keiner Abteilung zugeordnet ist.")
	public Boolean main = false;

	/**
	 * Die als Hauptsitz markierte Abteilung, sonst die erste vorhandene; null falls es noch keine
	 * Abteilung gibt.
	 */
	public static Department getMainDepartment() {
		List<Department> departments = Codes.get(Department.class);
		// If several departments are flagged, the first flagged one wins. If none is flagged, the
		// first in the list is returned, and an empty list gives null. The fallback is computed
		// even when a flagged department exists.
		return departments.stream().filter(d -> Boolean.TRUE.equals(d.main)).findFirst()
				.orElse(!departments.isEmpty() ? departments.get(0) : null);
	}
}
