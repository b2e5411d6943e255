/*
 * A named text block for documents, optionally restricted to one document type, with up to 4000
 * characters of text.
 */
package lish.model.common;

import lish.model.document.DocumentView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;

@Comment("Textbaustein für Dokumente")
public class TextTemplate extends Code {

	public static final TextTemplate $ = Keys.of(TextTemplate.class);

	public Integer id;

	@Comment("null -> für alle Dokumentarten")
	public DocumentView.DocumentType documentType;

	@Size(4000)
	public String text;
}
