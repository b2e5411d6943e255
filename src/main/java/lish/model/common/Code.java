package lish.model.common;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.model.admin.User;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * Basis für Codes mit Bezeichnung, die aktiviert und deaktiviert werden können.
 */
public abstract class Code extends Dbo implements org.minimalj.model.Code, Rendering {

	/**
	 * Required because render shows it as the label of the code.
	 */
	@Size(255)
	@NotEmpty
	@Searched
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}

	/**
	 * Für Codes, die es einmal pro Mandant gibt (id = Tenant-Id), z.B. Settings. Gesucht wird über
	 * den Code-Cache der Eintrag des Mandanten des angemeldeten Benutzers. Ohne Benutzer (oder ohne
	 * passenden Eintrag) wird der erste vorhandene Eintrag geliefert.
	 */
	public static <T extends org.minimalj.model.Code> T getInstance(Class<T> clazz) {
		// Looks up the entry whose id equals the user's tenant.
		User user = LisheaneAuthentication.getUser();
		if (user != null && user.tenant != null) {
			T instance = Codes.get(clazz, user.tenant);
			if (instance != null) {
				return instance;
			}
		}
		// Fallback: without a user, tenant or matching entry, the first cached entry is used, and
		// null when there is none.
		List<T> codes = Codes.get(clazz);
		return !codes.isEmpty() ? codes.get(0) : null;
	}
}
