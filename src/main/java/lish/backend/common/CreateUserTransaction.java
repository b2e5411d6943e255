package lish.backend.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.util.MailUtil;
import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.repository.query.By;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;

/**
 * Erstellt einen Benutzer mit einem generierten Passwort und schickt ihm dieses per Mail. Der
 * Login ist die E-Mail Adresse. Kann das Mail nicht verschickt werden, wird kein Benutzer
 * erstellt.
 */
public record CreateUserTransaction(String login, List<UserRole> roles) implements Transaction<CreateUserTransaction.CreateUserResult> {
	private static final long serialVersionUID = 1L;

	public enum CreateUserResult {
		CREATED, EXISTS, MAIL_FAILED
	}

	public CreateUserTransaction {
		// A null login or role list fails at construction, before anything is read or sent.
		Objects.requireNonNull(login);
		Objects.requireNonNull(roles);
	}

	@Override
	public CreateUserResult execute() {
		// An existing login is detected before a password is generated or a mail is sent.
		if (repository().count(User.class, By.field(User.$.login, login)) > 0) {
			return CreateUserResult.EXISTS;
		}

		User user = new User();
		user.login = login;
		char[] generatedPassword = Password.generatePassword(12);
		user.password.setPassword(generatedPassword);
		user.roles = new ArrayList<>(roles);
		// A new user gets every department that currently exists.
		user.departments = new ArrayList<>(find(Department.class, By.ALL));
		// der Benutzer muss das generierte Passwort beim ersten Login ändern
		user.passwordChanged = false;

		// The mail is sent before the insert, so a failed mail leaves no user behind. The login
		// also serves as the recipient address.
		if (!MailUtil.instance.sendInitialPassword(login /* To */, login, generatedPassword)) {
			return CreateUserResult.MAIL_FAILED;
		}
		repository().insert(user);
		return CreateUserResult.CREATED;
	}
}
