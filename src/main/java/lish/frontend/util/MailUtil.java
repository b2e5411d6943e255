/*
 * Sends mail through an SMTP server set in the application configuration, using a single enum
 * instance whose session is built once when the enum initializes. Host and port are copied only
 * when configured, authentication and STARTTLS are always turned on, and the user defaults to the
 * sender address. Without a password no session is created and ready reports false. Document mails
 * carry a short text part and, when the PDF generator returns bytes, a PDF attachment; after the
 * send an Email record is inserted into the backend. Failures are logged, not thrown.
 */
package lish.frontend.util;

import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.document.Email;
import lish.report.DocumentPdfGenerator;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Sending of email through external smtp server. The emails are saved in the backend.
 */
public enum MailUtil {
	
	instance;

	private static final Logger LOG = Logger.getLogger(MailUtil.class.getName());
	private final Properties properties = new Properties();
	private final String user;
	private final String from;
	private final String fromName;
	private final String password;
	private final Session session;
	
	MailUtil() {
		// Properties nimmt keine null Werte: nicht konfigurierte Einträge werden weggelassen
		for (String key : new String[] { "mail.smtp.host", "mail.smtp.port" }) {
			if (Configuration.available(key)) {
				properties.put(key, Configuration.get(key));
			}
		}
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		from = Configuration.get("mail.smtp.from", null);
		fromName = Configuration.get("mail.smtp.fromName", null);
		password = Configuration.get("mail.smtp.password", null);
		// Falls back to the from address when no separate login user is configured.
		user = Configuration.get("mail.smtp.user", from);
		if (!StringUtils.isEmpty(password)) {
			session = Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		} else {
			Logger logger = Logger.getLogger(MailUtil.class.getName());
			logger.warning("mail.smtp nicht konfiguriert, kein Mailversand möglich");
			session = null;
		}
	}
	
	public boolean ready() {
		if (session != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void send(Document<?, ?> document) {
		// Any exception from addressing, PDF generation, sending or the insert lands in the catch
		// below, so the method returns normally and no Email record is written when anything
		// before the insert throws.
		Message msg = new MimeMessage(session);
		try {
			String documentString = Resources.getString(document.getClass());
			msg.setFrom(new InternetAddress(from, fromName));
			
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(document.email, document.getPerson().getName()));

			// The subject is the document class's resource name plus its number, e.g. name
			// "Invoice" and number 42 give "Invoice 42".
			msg.setSubject(documentString + " " + document.number);

			Multipart multipart = new MimeMultipart();

			MimeBodyPart textBodyPart = new MimeBodyPart();
			textBodyPart.setText("Siehe Anhang");
			multipart.addBodyPart(textBodyPart);

			byte[] pdf = new DocumentPdfGenerator().print(document);
			if (pdf != null && pdf.length != 0) {
				MimeBodyPart attachmentBodyPart = new MimeBodyPart();

				DataSource source = new ByteArrayDataSource(pdf, "application/pdf");
				attachmentBodyPart.setDataHandler(new DataHandler(source));
				attachmentBodyPart.setFileName(documentString + "_" + document.number + ".pdf");

				multipart.addBodyPart(attachmentBodyPart);
			}
			
			msg.setContent(multipart);

			Transport.send(msg);
			
			Email email = new Email();
			email.documentType = DocumentView.DocumentType.valueOf(document.getClass());
			email.document = document.id;
			email.subject = msg.getSubject();
			email.recipient = document.email;
			if (document instanceof BusinessDocument<?, ?> documentWithValue) {
				email.value = documentWithValue.value;
			}
			// The count excludes the text part: 1 with a PDF attached, 0 when the generator
			// returned null or no bytes.
			email.attachments = multipart.getCount() - 1;
			Backend.insert(email);
			
		} catch (Exception e) {
			LOG.severe(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns false instead of throwing, so the caller can tell whether the password mail went
	 * out.
	 */
	public boolean sendInitialPassword(String email, String name, char[] password) {
		Message msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from, fromName));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email, name));
			msg.setSubject("Lisheane Initiales Passwort");
			msg.setContent("Ihr initiales Passwort: " + new String(password), "text/plain");
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			LOG.severe(e.getLocalizedMessage());
			return false;
		}
	}
}
