/*
 * Login account used by the minimalj security layer through UserData: login name, current and
 * pending password, roles, departments, linked person, stock access and login bookkeeping. The
 * fields marked transient carry session information such as the selected tenant, its tenant list,
 * tokens and whether to ask for the postal address. The computed role and department texts return
 * method keys for the key object and joined names otherwise. Favorite is a nested record that
 * pairs a route with a title.
 */
package lish.model.admin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.common.Dbo;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.stock.Stock;

import org.minimalj.application.Configuration;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class User extends Dbo implements UserData, Rendering {

	public static final User $ = Keys.of(User.class);

    /**
     * Joins login and tenant in getRememberedByName, e.g. login "admin" with tenant 100 gives
     * "admin|100"; without a tenant only the login is returned.
     */
    public static final char TENANT_SEPARATOR = '|';

	public Integer id;

	@NotEmpty
	@Size(255)
	public String login;

	public transient Integer tenant;

	public transient List<Integer> tenants;

	public final Password password = new Password();

	/**
	 * Kept apart from password until the user signs in with it, as the existing comment describes.
	 */
	@Comment("Passwort von 'Passwort vergessen'. Es gilt erst, wenn sich der Benutzer damit anmeldet, und ersetzt dann das bisherige.")
	public final Password newPassword = new Password();
	
	public List<UserRole> roles = new ArrayList<>();
	
	public List<Department> departments = new ArrayList<>();
	
	public transient String accessToken;

	public transient String idToken;

	@Comment("Es soll nur einmal pro Session nach der postalischen Adresse der Firma gefragt werden falls die leer ist.")
	public transient Boolean askForPostalAddress = true;

	public Person person;

	public Boolean passwordChanged;

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	@Comment("Der persönliche Benutzer-Lagerplatz")
	public Stock.StockRef userStock;

	@Comment("Der Benutzer hat Zugriff zu diesem Lager und allen Lagern die daran hängen")
	public Stock.StockRef stockAccess;

	// Implementation of UserData

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String getName() {
		return login;
	}

    public String getRememberedByName() {
        return tenant != null ? login + TENANT_SEPARATOR + tenant : login;
    }


	@Override
	public Password getPassword() {
		return password;
	}

	public boolean needsPasswordChange() {
		// Both null and false mean a change is still needed; only an explicit true clears it.
		return !Boolean.TRUE.equals(passwordChanged); // passwordChanged darf auch null sein
	}

	@Override
	public List<UserRole> getRoles() {
		return roles;
	}

	@Width(250)
	public String getRoleNamesText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "roleNamesText");
		}
		// Each role name is looked up as the resource "UserRole.<name>" and the translations are
		// joined with ", ".
		return roles.stream().map(role -> role.name).map(rolename -> Resources.getString(UserRole.class.getSimpleName() + "." + rolename)).collect(Collectors.joining(", "));
	}

	public boolean hasRole(String... role) {
		// True when any role name matches any of the given names.
		return roles.stream().anyMatch(r -> StringUtils.equals(r.name, role));
	}

	public boolean isDemoUser() {
		// The DemoUser configuration entry must exist and equal this login.
		return Configuration.available("DemoUser") && StringUtils.equals(Configuration.get("DemoUser"), login);
	}

	@Width(150)
	public String getDepartmentNamesText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "departmentNamesText");
		}
		return departments.stream().map(department -> department.name).collect(Collectors.joining(", "));
	}

	/**
	 * zeroAllowed makes 0 count as filled, so a new user starting at 0 passes the not-empty check.
	 */
	@NotEmpty(zeroAllowed = true)
	@Comment("Nach zu vielen Versuchen soll der Login gesperrt werden")
	public Integer failedLogins = 0;

	@Size(8)
	@Width(value = 150)
	public LocalDateTime lastLogin;

	@Override
	public CharSequence render() {
		return login;
	}

	/**
	 * Stored pair of a route and its display title, both required and limited to 1024 characters.
	 */
	public static class Favorite extends DboBase implements Code {

		public Integer id;

		@Size(1024)
		@NotEmpty
		public String route;

		@Size(1024)
		@NotEmpty
		public String title;
	}
}
