/*
 * Uses a GreenMail server to catch the mails sent on user creation and on "forgot password", and
 * takes the password out of each mail. The login sequence checks the rule in
 * UserAuthentication.retrieveUser: the mailed new password is stored apart and only replaces the
 * old one on its first successful use. A forgot-password request for an unknown address returns
 * the same result as for a known user, but sends no mail.
 */
package lish.frontend.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.mail.internet.MimeMessage;

import lish.LisheaneTestSupport;
import lish.backend.common.CreateUserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Passwort vergessen: ein neues Passwort geht per Mail an den Benutzer. Es ersetzt das alte, sobald er sich damit anmeldet.
 * Die Mail Konfiguration ist dieselbe wie in MailUtilTest (MailUtil liest sie einmal pro VM).
 */
public class ForgotPasswordActionTest {

	/**
	 * Started once before all tests and stopped after them. mailedPassword reads the received
	 * messages from it.
	 */
	private static GreenMail greenMail;

	@BeforeAll
	public static void startMailServer() {
		greenMail = LisheaneTestSupport.startMailServer();
		LisheaneTestSupport.loginDev();
	}

	@AfterAll
	public static void stopMailServer() {
		// Stops the mail server after all tests of the class.
		greenMail.stop();
	}

	@Test
	public void newPasswordIsMailedAndReplacesTheOldOne() throws Exception {
		String login = "buchhaltung@example.ch";
		assertEquals(CreateUserTransaction.CreateUserResult.CREATED, Backend.execute(new CreateUserTransaction(login, List.of())));
		// The creation mail is message 0 for this address; the forgot-password mail will be
		// message 1.
		String oldPassword = mailedPassword(login, 0);

		Backend.execute(new ForgotPasswordAction.ForgotPasswordTransaction(login));
		String newPassword = mailedPassword(login, 1);
		assertNotEquals(oldPassword, newPassword);
		// The order of these four checks matters. The old password still works at first. The first
		// login with the new password copies it over the old one. After that, the old password
		// fails and the new one keeps working.
		assertNotNull(LisheaneTestSupport.retrieveUser(login, oldPassword), "altes Passwort gilt, bis das neue verwendet wird");
		assertNotNull(LisheaneTestSupport.retrieveUser(login, newPassword));
		assertNull(LisheaneTestSupport.retrieveUser(login, oldPassword), "altes Passwort gilt nicht mehr");
		assertNotNull(LisheaneTestSupport.retrieveUser(login, newPassword));

		// unbekannte Adresse: gleiche Antwort, aber kein Mail
		LisheaneTestSupport.loginDev();
		// The result is the same value as for a known address. Only the missing mail shows that
		// the address was unknown.
		assertEquals(CreateUserTransaction.CreateUserResult.CREATED, Backend.execute(new ForgotPasswordAction.ForgotPasswordTransaction("niemand@example.ch")));
		assertEquals(0, greenMail.getReceivedMessagesForDomain("niemand@example.ch").length);
	}

	/**
	 * Asserts that exactly index + 1 mails arrived for the address, and takes the text of the
	 * requested one. The (?s) flag lets the greedy .* span line breaks, so everything up to the
	 * last ": " is removed before trimming. For example, "Hallo\nPasswort: abc123\n" gives
	 * "abc123".
	 */
	private static String mailedPassword(String login, int index) throws Exception {
		MimeMessage[] messages = greenMail.getReceivedMessagesForDomain(login);
		assertEquals(index + 1, messages.length);
		return ((String) messages[index].getContent()).replaceAll("(?s).*: ", "").trim();
	}
}
