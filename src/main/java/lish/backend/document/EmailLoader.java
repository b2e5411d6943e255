/*
 * Loads the emails stored for one document, ordered by date, and turns each one into a
 * DocumentView row of type Email.
 */
package lish.backend.document;

import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.document.Email;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Lädt die zu einem Dokument versendeten Emails als Einträge der verwandten Dokumente.
 */
public class EmailLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	private final DocumentView.DocumentType documentType;
	private final Integer documentId;

	/**
	 * Type and id are captured once here, and the type comes from the runtime class of the
	 * document.
	 */
	public EmailLoader(Document<?, ?> document) {
		this.documentType = DocumentView.DocumentType.valueOf(document.getClass());
		this.documentId = document.id;
	}

	@Override
	public List<DocumentView> execute() {
		// A document that was never saved has no id, so no email can point to it and an empty list
		// is returned without a query.
		if (documentId == null) {
			return List.of();
		}
		List<Email> emails = repository().find(Email.class,
				By.field(Email.$.documentType, documentType).and(By.field(Email.$.document, documentId)).order(Email.$.date));
		return emails.stream().map(EmailLoader::map).toList();
	}

	/**
	 * The view fields are reused: number shows the recipient, note shows the subject, and the
	 * timestamp is cut to its date, with null kept as null.
	 */
	private static DocumentView map(Email email) {
		DocumentView documentView = new DocumentView();
		documentView.documentType = DocumentView.DocumentType.Email;
		documentView.id = email.id;
		documentView.number = email.recipient;
		documentView.note = email.subject;
		documentView.value = email.value;
		documentView.date = email.date != null ? email.date.toLocalDate() : null;
		return documentView;
	}
}
