/*
 * Records one sent email and points to its document by kind and id rather than by an object
 * reference. It also keeps the recipient, subject, amount and number of attachments for listing.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Ein versendetes Email zu einem Dokument (siehe MailUtil).
 */
public class Email implements Rendering {
	public static final Email $ = Keys.of(Email.class);

	public Integer id;

	@NotEmpty
	public DocumentView.DocumentType documentType;

	@NotEmpty
	@Comment("Die id des Dokuments")
	public Integer document;

	/**
	 * The send time defaults to the moment the object is created, so a new instance already holds
	 * one.
	 */
	@NotEmpty
	@Comment("Zeitpunkt des Versands")
	public LocalDateTime date = LocalDateTime.now();

	@Size(255)
	public String recipient;

	@Size(255)
	public String subject;

	@Decimal(2)
	public BigDecimal value;

	@Comment("Anzahl der angehängten Dateien")
	public Integer attachments;

	@Override
	public CharSequence render() {
		return subject;
	}
}
