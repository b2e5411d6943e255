/*
 * Creates a user through CreateUserTransaction, using a local GreenMail SMTP server, then reads
 * the generated password from the mail and logs in with it. The server is started once for the
 * class, and both tests share it.
 */
package lish.backend.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.mail.internet.MimeMessage;

import lish.LisheaneAuthentication;
import lish.LisheaneTestSupport;
import lish.model.admin.User;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.UserRole;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Neuer Benutzer: das generierte Passwort geht per Mail an den Login (E-Mail Adresse). Die Mail
 * Konfiguration ist dieselbe wie in MailUtilTest, weil MailUtil sie nur einmal pro VM liest.
 */
public class CreateUserTransactionTest {

	private static GreenMail greenMail;

	/**
	 * Mail settings are configured before the application is started, and user creation runs as
	 * the dev user.
	 */
	@BeforeAll
	public static void startMailServer() {
		greenMail = LisheaneTestSupport.startMailServer();
		LisheaneTestSupport.loginDev();
	}

	@AfterAll
	public static void stopMailServer() {
		greenMail.stop();
	}

	@Test
	public void newUserGetsPasswordByMailAndCanLogIn() throws Exception {
		String login = "verkauf@example.ch";
		List<UserRole> roles = List.of(new UserRole(LisheaneAuthentication.ROLE_ADMIN));
		assertEquals(CreateUserTransaction.CreateUserResult.CREATED, Backend.execute(new CreateUserTransaction(login, roles)));

		MimeMessage[] messages = greenMail.getReceivedMessagesForDomain(login);
		assertEquals(1, messages.length);
		// Because (?s) lets the greedy .* run across line breaks, everything up to the last colon
		// and space is removed: a body ending in "Passwort: Ab12" leaves "Ab12".
		String password = ((String) messages[0].getContent()).replaceAll("(?s).*: ", "").trim();
		User user = (User) LisheaneTestSupport.retrieveUser(login, password);
		assertNotNull(user, "Anmeldung mit dem gemailten Passwort");
		assertTrue(user.getRoleNames().contains(LisheaneAuthentication.ROLE_ADMIN));
		assertFalse(user.passwordChanged, "Passwort muss beim ersten Login geändert werden");

		// retrieveUser cleared the subject, so the dev login is repeated before the second
		// creation.
		LisheaneTestSupport.loginDev();
		// Creating the same login again must report EXISTS and must not store a second user.
		assertEquals(CreateUserTransaction.CreateUserResult.EXISTS, Backend.execute(new CreateUserTransaction(login, roles)));
		assertEquals(1, Backend.count(User.class, By.field(User.$.login, login)));
	}

	@Test
	public void withoutMailNoUserIsCreated() {
		String login = "lager@example.ch";
		// Stopping the server makes sending fail. The finally block restarts it, because the other
		// test uses the same server.
		greenMail.stop();
		try {
			assertEquals(CreateUserTransaction.CreateUserResult.MAIL_FAILED, Backend.execute(new CreateUserTransaction(login, List.of())));
		} finally {
			greenMail.start();
		}
		// If the mail could not be sent, no user may be stored.
		assertEquals(0, Backend.count(User.class, By.field(User.$.login, login)));
	}
}
