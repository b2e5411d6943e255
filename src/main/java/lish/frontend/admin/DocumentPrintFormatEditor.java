/*
 * Edits the single DocumentPrintFormat of the current tenant, whose id equals the Settings id.
 * createObject reads the stored format or creates one with default values and records in exists
 * which case applied. save uses that flag to choose between update and insert, so createObject
 * must run before save on the same instance. The form arranges fonts, margins, header with logo,
 * column widths and footer lines in four columns.
 */
package lish.frontend.admin;

import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ImageFormElement;

/**
 * Bearbeiten des Druckformats der Belege. Es gibt ein Druckformat pro Mandant, es hat die gleiche
 * id wie die Einstellungen.
 */
public class DocumentPrintFormatEditor extends Editor.SimpleEditor<DocumentPrintFormat> {

	/**
	 * Set by createObject and read by save; it is held on the editor instance, so it is only valid
	 * for the object that instance created.
	 */
	private boolean exists;

	@Override
	protected DocumentPrintFormat createObject() {
		Integer tenantId = Settings.get().id;
		DocumentPrintFormat format = Backend.read(DocumentPrintFormat.class, tenantId);
		exists = format != null;
		if (!exists) {
			// Mandanten ohne Druckformat erhalten die Standardwerte
			format = new DocumentPrintFormat();
			format.id = tenantId;
		}
		return format;
	}

	@Override
	protected Form<DocumentPrintFormat> createForm() {
		// Four columns per line: "" fills an empty cell, and an element listed twice spans two
		// columns, as with the logo and the footer lines.
		Form<DocumentPrintFormat> form = new Form<>(4);

		form.group("font");
		form.line(DocumentPrintFormat.$.font, DocumentPrintFormat.$.fontSize, DocumentPrintFormat.$.fontSizeHeaders, "");
		form.line(DocumentPrintFormat.$.fontSizeRecipient, DocumentPrintFormat.$.fontSizeSender, "", "");

		form.group("margins");
		form.line(DocumentPrintFormat.$.marginLeft, DocumentPrintFormat.$.marginRight, DocumentPrintFormat.$.marginTop, DocumentPrintFormat.$.marginBottom);

		form.group("header");
		form.line(DocumentPrintFormat.$.logoAddressLayout, DocumentPrintFormat.$.logoHeight, DocumentPrintFormat.$.headerHeight, "");
		form.line(DocumentPrintFormat.$.recipientRight, DocumentPrintFormat.$.senderOverRecipient, "", "");
		ImageFormElement logo = new ImageFormElement(DocumentPrintFormat.$.logo, true);
		form.line(logo, logo, "", "");

		form.group("columns");
		form.line(DocumentPrintFormat.$.columnPos, DocumentPrintFormat.$.columnQty, DocumentPrintFormat.$.columnPrice, DocumentPrintFormat.$.columnReduction);

		form.group("footer");
		form.line(DocumentPrintFormat.$.footerType, DocumentPrintFormat.$.footerMargin, "", "");
		form.line(DocumentPrintFormat.$.footerLine1, DocumentPrintFormat.$.footerLine1, DocumentPrintFormat.$.footerLine2, DocumentPrintFormat.$.footerLine2);
		form.line(DocumentPrintFormat.$.footerLine3, DocumentPrintFormat.$.footerLine3, DocumentPrintFormat.$.footerLine4, DocumentPrintFormat.$.footerLine4);
		ImageFormElement footerImage = new ImageFormElement(DocumentPrintFormat.$.footerImage, true);
		form.line(footerImage, footerImage, "", "");

		return form;
	}

	@Override
	protected DocumentPrintFormat save(DocumentPrintFormat format) {
		// die id ist vorgegeben (keine AutoIncrement), ein neues Format muss eingefügt werden
		if (exists) {
			Backend.update(format);
		} else {
			Backend.insert(format);
			// After the first insert the flag flips, so a later save on the same editor updates
			// instead of inserting the same id again.
			exists = true;
		}
		// The format is read back by id, so the editor continues with the stored state rather than
		// the object it passed in.
		return Backend.read(DocumentPrintFormat.class, format.id);
	}
}
