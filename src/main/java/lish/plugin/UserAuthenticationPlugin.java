package lish.plugin;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.common.UpdateLastLoginTransaction;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;
import org.minimalj.transaction.Transaction;

/**
 * Anmeldung mit Login und Passwort der Benutzer (User) im Repository.
 */
public class UserAuthenticationPlugin implements LisheaneAuthenticationPlugin {

	@Override
	public Authentication createAuthentication() {
		return new UserAuthentication();
	}

	public static class UserAuthentication extends UserPasswordAuthentication implements LisheaneAuthentication {
		private static final long serialVersionUID = 1L;

		@Override
		protected UserData retrieveUser(String userName) {
			// Beim Wiedererkennen (remember me, nach dem Neuladen der Seite) läuft keine Transaktion
			if (!Backend.getInstance().isInTransaction()) {
				return Backend.execute((Transaction<UserData>) () -> retrieveUser(userName));
			}
			List<User> users = Backend.getInstance().getRepository().find(User.class, By.field(User.$.login, userName));
			return users.isEmpty() ? null : users.get(0);
		}

		@Override
		protected UserData retrieveUser(String userName, char[] password) {
			UserData user = super.retrieveUser(userName, password);
			if (user == null && retrieveUser(userName) instanceof User forgotten && forgotten.newPassword.hash != null && forgotten.newPassword.validatePassword(password)) {
				// Das Passwort von 'Passwort vergessen' ersetzt das bisherige erst, wenn es verwendet
				// wird. So sperrt eine Anfrage von jemand anderem den Benutzer nicht aus.
				forgotten.password.hash = forgotten.newPassword.hash;
				forgotten.password.salt = forgotten.newPassword.salt;
				forgotten.newPassword.hash = forgotten.newPassword.salt = null;
				Backend.getInstance().getRepository().update(forgotten);
				user = forgotten;
			}
			if (user != null) {
				new UpdateLastLoginTransaction((User) user).execute();
			}
			return user;
		}
	}
}
