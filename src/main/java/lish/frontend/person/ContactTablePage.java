/*
 * Table editor for Contact records, which loads every contact and dates new ones today. The person
 * column always links to that person's page. The text column shortens long text and links it to a
 * read-only page that shows the full text. The table's own form always uses the person picker.
 * ContactEditor edits a clone of a given contact with a form that shows the person as a plain
 * field.
 */
package lish.frontend.person;

import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.PersonFormElement;
import lish.frontend.util.YesNoBooleanColumn;
import lish.model.person.Contact;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class ContactTablePage extends SimpleTableEditorPage<Contact> {
	
	/**
	 * TextColumn is an inner class, not static, so run can pass the enclosing page to showDetail.
	 */
	public class TextColumn extends Column<Contact, String>{
		public TextColumn(Object key) {
			super(key);
		}
		
		@Override
		public CharSequence render(Contact rowObject, String text) {
			// Text of 40 or more characters is cut to its first 40 plus "...". A 50-character text
			// shows 40 characters and the dots.
			if (text != null && text.length() >= 40) {
				return text.substring(0, 40) + "...";
			} else {
				return super.render(rowObject, text);
			}
		}

		@Override
		public boolean isLink(Contact contact, String text) {
			// The link limit (more than 30) is lower than the cut limit, so a 35-character text is
			// shown whole but as a link.
			if (text != null && text.length() > 30) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void run(Contact contact) {
			Frontend.showDetail(ContactTablePage.this, new ContactDetailPage(contact));
		}
	}
	
	public static class PersonViewColumn extends Column<Contact, PersonView> {

		public PersonViewColumn(Object key) {
			super(key);
		}

		@Override
		public boolean isLink(Contact contact, PersonView person) {
			// Every row's person cell is a link, whether or not a person is set.
			return true;
		}
		
		@Override
		public void run(Contact contact) {
			Frontend.show(new PersonPage(contact.person));
		}
	}
	
	public static class ContactEditor extends Editor.SimpleEditor<Contact> {
		private final Contact contact;
		
		public ContactEditor(Contact contact) {
			this.contact = contact;
		}
		
		@Override
		protected Contact createObject() {
			// The form edits a clone, so the contact passed in stays unchanged while editing.
			return CloneHelper.clone(contact);
		}
		
		@Override
		protected Form<Contact> createForm() {
			// true shows the person as a plain field instead of the picker.
			return new ContactForm(true);
		}
		
		@Override
		protected Contact save(Contact contact) {
			return Backend.save(contact);
		}
		
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] {
				Contact.$.date,
				new PersonViewColumn(Contact.$.person),
				Contact.$.type,
				Contact.$.priority,
				new YesNoBooleanColumn(Contact.$.todo),
				Contact.$.reminder,
				Contact.$.tag,
				new TextColumn(Contact.$.text)
				};
	}

	@Override
	protected List<Contact> load() {
		return Backend.find(Contact.class, By.ALL);
	}
	
	@Override
	protected Contact save(Contact contact) {
		return Backend.save(contact);
	}
	
	@Override
	protected Contact createObject() {
		// The base class creates the object, and only the date is then set to today.
		Contact contact = super.createObject();
		contact.date = LocalDate.now();
		return contact;
	}
	
	public static class ContactForm extends Form<Contact> {
		
		public ContactForm(boolean personSelected) {
			super(2);

			if (personSelected) {
				line(Contact.$.person);
			} else {
				// The picker searches all persons, since By.ALL sets no filter.
				PersonFormElement personFormElement = new PersonFormElement(Contact.$.person, By.ALL);
				line(personFormElement);
			}
			line(Contact.$.type, Contact.$.date);
			
			line(Contact.$.text);
			
			line(Contact.$.tag);
			line(Contact.$.todo, Contact.$.reminder);
		}
		
	}

	@Override
	protected Form<Contact> createForm(boolean editable, boolean newObject) {
		// Both flags are ignored, and the table always gets the person picker.
		return new ContactForm(false);
	}
	
	public static class ContactDetailPage implements Page {
		private final Contact contact;
		
		public ContactDetailPage(Contact contact) {
			this.contact = contact;
		}

		@Override
		public Frontend.IContent getContent() {
			// A read-only form with one field, used to show the full text that the table column
			// cuts short.
			Form<Contact> form = new Form<>(false, 200);
			form.line(Contact.$.text);
			form.setObject(contact);
			return form.getContent();
		}

	}
}
