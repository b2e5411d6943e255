package lish.model.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Basis der meisten Entitäten: Erstellungs- und Änderungszeitpunkt sowie der letzte Benutzer
 * werden vom Repository beim Schreiben gesetzt.
 */
public abstract class DboBase {

	/**
	 * Schlanker Verweis auf einen Benutzer, ohne Passwort, Rollen und Abteilungen zu laden.
	 */
	public static class UserRef implements View<User>, Rendering {
		/**
		 * Key object; reads only id and login of the User.
		 */
		public static final UserRef $ = Keys.of(UserRef.class);

		public Integer id;

		@Size(255)
		public String login;

		@Override
		public CharSequence render() {
			return login;
		}
	}

	/**
	 * Set by the repository on insert.
	 */
	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	@Size(Size.TIME_WITH_SECONDS)
	public LocalDateTime createDate;

	/**
	 * Set by the repository on every write.
	 */
	@TechnicalField(TechnicalFieldType.EDIT_DATE)
	@Size(Size.TIME_WITH_SECONDS)
	public LocalDateTime lastUpdate;

	/**
	 * Stored as a UserRef, so reading an entity never loads the full User.
	 */
	@TechnicalField(TechnicalFieldType.EDIT_USER)
	public UserRef lastChangeUser;

	/**
	 * Welche Zeilen der aktuelle Benutzer sehen darf. Standard: alle. Dokumente schränken auf die
	 * Abteilungen des Benutzers ein.
	 */
	public Criteria visible() {
		// Unrestricted by default; subclasses narrow this to the user's departments.
		return By.ALL;
	}
}
