/*
 * Tests MailUtil against a local GreenMail server: the initial password is mailed and shows up in
 * the body, and with the server stopped a send returns false. A second test loads MailUtil in a
 * fresh class loader without SMTP settings and checks that it is not ready. The server is started,
 * with login, before all tests and stopped after them.
 */
package lish.frontend.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import javax.mail.internet.MimeMessage;

import lish.LisheaneTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Configuration;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Mailversand über einen lokalen SMTP Server. Die Konfiguration ist dieselbe wie in den anderen
 * Mail Tests, weil MailUtil sie nur einmal pro VM liest.
 */
public class MailUtilTest {

	private static GreenMail greenMail;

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
	public void initialPasswordIsMailedAndAFailureIsReported() throws Exception {
		assertTrue(MailUtil.instance.ready());
		// The password is passed as a char array; the boolean result reports whether sending
		// worked.
		assertTrue(MailUtil.instance.sendInitialPassword("neu@example.ch", "Neue Benutzerin", "Xy12ab".toCharArray()));

		MimeMessage message = greenMail.getReceivedMessagesForDomain("neu@example.ch")[0];
		// The sender is compared as a bare address after stripping any display name.
		assertEquals("shop@example.ch", message.getFrom()[0].toString().replaceAll(".*<|>", ""));
		assertTrue(((String) message.getContent()).contains("Xy12ab"));

		// The server is stopped to force a failure; finally starts it again so AfterAll can stop
		// it.
		greenMail.stop();
		try {
			assertFalse(MailUtil.instance.sendInitialPassword("neu@example.ch", "Neue Benutzerin", "Xy12ab".toCharArray()), "Server nicht erreichbar");
		} finally {
			greenMail.start();
		}
	}

	@Test
	public void withoutConfigurationMailIsNotReady() throws Exception {
		// eigener ClassLoader: MailUtil und Configuration frisch, ohne mail.smtp Einstellungen
		URL[] urls = { location(MailUtil.class), location(Configuration.class), location(javax.mail.Session.class), location(javax.activation.DataSource.class) };
		// With the platform loader as parent, application classes are not delegated, so MailUtil
		// and Configuration are loaded fresh.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Class<?> mailUtil = Class.forName(MailUtil.class.getName(), true, loader);
			// MailUtil is an enum, so its first constant is the instance; reflection is needed
			// because this class differs from the imported one.
			Object instance = mailUtil.getEnumConstants()[0];
			assertEquals(false, mailUtil.getMethod("ready").invoke(instance));
		}
	}

	/**
	 * Returns the jar or directory the class was loaded from.
	 */
	private static URL location(Class<?> clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}
}
