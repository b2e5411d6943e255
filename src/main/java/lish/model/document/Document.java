package lish.model.document;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lish.LisheaneAuthentication;
import lish.LisheaneRouting;
import lish.backend.document.EmailLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.NoteEditor;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.model.admin.Department;
import lish.model.article.ArticleBase;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.report.DocumentPdfGenerator;
import lish.report.DocumentPdfPage;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Basis aller Dokumente (Offerte, Verkauf, Lieferung, Rechnung, Mahnung, Einkauf, Anlieferung,
 * Lieferantenrechnung, Umlagerung). Ein Dokument hat eine Nummer, ein Datum, eine Abteilung, eine
 * Adresse und eine Liste von Positionen. Der Status ist je Dokumentart ein eigener Enum, der über
 * DocumentStatus vereinheitlicht wird.
 */
public abstract class Document<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends DboBase {

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public Department department;

	@Size(1023)
	@Comment("Adresse als eine Zeile (siehe Address.toLine)")
	public String address;

	@Size(255)
	public String email;

	@Size(1023)
	public String note;

	/**
	 * Not transient, so the positions are stored with the document.
	 */
	public List<POS> positions = new ArrayList<>();

	/**
	 * Cached by getRelatedFiles; null means not loaded yet.
	 */
	public transient List<RelatedFile> relatedFiles;

	/**
	 * Cached by getRelatedDocuments; null means not loaded yet.
	 */
	public transient List<DocumentView> relatedDocuments;

	@Comment("Der Status beim Laden, zum Vergleich mit dem bearbeiteten Status")
	public transient DocumentStatus oldStatus;

	// Beschreibung der Dokumentart

	public abstract DOC getKeys();

	public abstract POS getPositionKeys();

	/**
	 * @return der Key des Status-Feldes der Dokumentart
	 */
	public abstract Object getStatusKey();

	public abstract DocumentStatus getDocumentStatus();

	public abstract void setDocumentStatus(DocumentStatus documentStatus);

	public abstract PersonView getPerson();

	public abstract void setPerson(PersonView person);

	/**
	 * @return Kriterium für die Auswahl der Person (Kunde oder Lieferant), null für Dokumente ohne
	 *         Person
	 */
	public abstract Criteria getPersonCriteria();

	/**
	 * @return der Editor für dieses Dokument oder null falls das Dokument nicht bearbeitet werden
	 *         kann
	 */
	public abstract AbstractDocumentEditor<?, ?> createEditor();

	public void init() {
		// Defaults for a new document: today's date and the department of the logged-in user.
		this.date = LocalDate.now();
		this.department = LisheaneAuthentication.getDepartment();
	}

	/**
	 * Übernimmt die gemeinsamen Daten eines anderen Dokuments (Abteilung, Person, Adresse, Email).
	 * Nummer, Status und Positionen werden nicht kopiert. Ein noch leeres Datum wird auf heute
	 * gesetzt.
	 */
	public void from(Document<?, ?> document) {
		this.department = document.department;
		// The person goes through setPerson, because each document type stores it in its own
		// field.
		setPerson(document.getPerson());
		this.address = document.address;
		this.email = document.email;
		if (this.date == null) {
			this.date = LocalDate.now();
		}
	}

	// Positionen

	/**
	 * @return true wenn mindestens ein Artikel der Positionen eine Variante hat
	 */
	public boolean hasVariations() {
		// Positions without an article are ignored.
		return positions.stream().map(DocumentPosition::getArticle).anyMatch(article -> article != null && !StringUtils.isEmpty(article.variant));
	}

	/**
	 * @return true wenn mindestens ein Artikel der Positionen mit Chargen geführt wird
	 */
	public boolean hasCharges() {
		return positions.stream().map(DocumentPosition::getArticle).anyMatch(article -> article != null && article.articleBase != null && article.articleBase.hasCharges());
	}

	/**
	 * @param onlyInStock true wenn nur Artikel zählen, deren Seriennummer schon beim Wareneingang
	 *                    erfasst wird
	 * @return true wenn mindestens eine Position einen Artikel mit Seriennummern hat
	 */
	public boolean hasSerialNumbers(boolean onlyInStock) {
		// With onlyInStock only inStock counts; otherwise any handling other than none counts.
		return positions.stream().map(DocumentPosition::getSerialNumberHandling).anyMatch(handling -> onlyInStock ? handling == ArticleBase.SerialNumberHandling.inStock : handling != ArticleBase.SerialNumberHandling.none);
	}

	/**
	 * Aufeinanderfolgende Positionen mit dem gleichen Gruppen-Objekt (z.B. der gleichen
	 * Verkaufsposition) bilden eine Gruppe.
	 * 
	 * @return true wenn die Position die erste ihrer Gruppe ist
	 */
	public boolean isFirstPositionOfGroup(POS position, Function<POS, ?> group) {
		int index = positions.indexOf(position);
		// A position not in the list (-1) or at index 0 always starts a group. Groups are compared
		// by id, not by equals.
		return index <= 0 || !EqualsHelper.equalsById(group.apply(positions.get(index - 1)), group.apply(position));
	}

	/**
	 * @return true wenn die Position die letzte ihrer Gruppe ist
	 * @see #isFirstPositionOfGroup(DocumentPosition, Function)
	 */
	public boolean isLastPositionOfGroup(POS position, Function<POS, ?> group) {
		int index = positions.indexOf(position);
		// A position not in the list or at the end always ends a group.
		return index < 0 || index >= positions.size() - 1 || !EqualsHelper.equalsById(group.apply(positions.get(index + 1)), group.apply(position));
	}

	public String getAddressDisplay() {
		// On the key object this returns a method key that depends on address, so forms and tables
		// can show it as a property.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "addressDisplay", address);
		} else {
			return address;
		}
	}

	public void getActions(ActionGroup actions) {
		AbstractDocumentEditor<?, ?> editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}

	public void getDetailActions(ActionGroup actions) {
		actions.add(new NoteEditor());
	}

	public Page createPage(List<DocumentView> allDocuments) {
		// DOC is the concrete subclass through the recursive type bound, so the page gets the
		// right type.
		return new DocumentPage<>(self(), allDocuments);
	}

	@SuppressWarnings("unchecked")
	private DOC self() {
		// The cast relies on every subclass declaring itself as DOC.
		return (DOC) this;
	}

	/**
	 * Startet den Editor falls das Dokument in seinem Status bearbeitet werden kann.
	 * 
	 * @return false wenn kein Editor vorhanden ist oder der Status keine Bearbeitung erlaubt
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean showEditor(Consumer<DOC> finishedListener) {
		AbstractDocumentEditor editor = createEditor();
		if (editor == null) {
			return false;
		}
		// The editor works out whether it is enabled from the selected object, so the selection
		// must be set before isEnabled is asked.
		editor.selectionChanged(this);
		if (!editor.isEnabled()) {
			return false;
		}
		// The listener gets the document once editing has finished.
		editor.run(finishedListener);
		return true;
	}

	// verwandte Dokumente

	/**
	 * Fügt die mit diesem Dokument verbundenen Dokumente hinzu. Ohne Überschreibung sind das die
	 * zum Dokument versendeten Emails.
	 */
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Runs through the Backend, so the Emails are loaded on the server side.
		relatedDocuments.addAll(Backend.execute(new EmailLoader(this)));
	}

	public List<DocumentView> getRelatedDocuments() {
		if (Keys.isKeyObject(this)) {
			// On the key object this returns a method key instead of loading anything.
			return Keys.methodOf(this, "relatedDocuments");
		} else {
			if (relatedDocuments == null) {
				ArrayList<DocumentView> documents = new ArrayList<>();
				// A document without an id has nothing stored yet, so an empty list is cached and
				// stays until relatedDocuments is reset.
				if (id != null) {
					loadRelatedDocuments(documents);
				}
				relatedDocuments = documents;
			}
			return relatedDocuments;
		}
	}

	// Dateien

	/**
	 * Die Dateien eines Dokuments liegen im Verzeichnis Dokumentart / Dokumentnummer.
	 * 
	 * @param create true wenn das Verzeichnis erstellt werden soll
	 * @return leer wenn kein Verzeichnis konfiguriert ist oder das Dokument noch keine Nummer hat
	 */
	public Optional<File> getDirectory(boolean create) {
		// Without a number there is no directory name, so nothing is created either.
		if (number == null) {
			return Optional.empty();
		}
		// The directory is named after the class, so renaming a document class moves where its
		// files are looked up.
		Optional<File> documentClassDirectory = FileUtil.getDirectory(getClass().getSimpleName(), create);
		return FileUtil.getDirectory(documentClassDirectory, number, create);
	}

	/**
	 * Liest die Dateien im Verzeichnis des Dokuments, die neusten zuerst.
	 */
	public List<RelatedFile> loadRelatedFiles() {
		List<RelatedFile> files = new ArrayList<>();
		Optional<File> directory = getDirectory(false);
		if (directory.isPresent() && directory.get().isDirectory()) {
			// Only files are listed, not subdirectories; listFiles gives null on an I/O error.
			File[] directoryFiles = directory.get().listFiles(File::isFile);
			if (directoryFiles != null) {
				Arrays.stream(directoryFiles).map(file -> new RelatedFile(this, file)).forEach(files::add);
			}
		}
		// Sorted by last modification time, newest first.
		files.sort(Comparator.comparing((RelatedFile f) -> f.date).reversed());
		return files;
	}

	public List<RelatedFile> getRelatedFiles() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "relatedFiles");
		} else {
			if (relatedFiles == null) {
				// Loaded once and cached; DocumentPdfAction replaces the cache after writing a
				// PDF.
				relatedFiles = loadRelatedFiles();
			}
			return relatedFiles;
		}
	}

	public static class RelatedFile {
		public static final RelatedFile $ = Keys.of(RelatedFile.class);

		@Size(255)
		public String name;

		public LocalDateTime date;

		@Comment("Grösse in Bytes")
		public Long size;

		private transient Document<?, ?> document;

		public RelatedFile() {
			// for keys
		}

		public RelatedFile(Document<?, ?> document, File file) {
			this.document = document;
			this.name = file.getName();
			// The time of the last modification in the system time zone; 0 ms (1970) if the file
			// no longer exists.
			this.date = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
			this.size = file.length();
		}

		public Document<?, ?> getDocument() {
			return document;
		}
	}

	// Texte

	/**
	 * Dokumente mit Betreff, Kopf- und Fusstext.
	 */
	public interface DocumentWithTexts {

		public DocumentTexts getDocumentTexts();
	}

	public static class DocumentTexts {
		public static final DocumentTexts $ = Keys.of(DocumentTexts.class);

		@Size(255)
		public String subject;

		@Size(1023)
		public String header;

		@Size(1023)
		public String footer;
	}

	// Aktionen

	/**
	 * Erstellt das PDF des Dokuments, legt es im Verzeichnis des Dokuments ab und zeigt es an.
	 */
	public static class DocumentPdfAction extends DocumentPage.DocumentAction<Document<?, ?>> {

		private final Page page;

		/**
		 * @param page die Seite neben der das PDF angezeigt wird. Bei null wird das PDF als eigene
		 *             Seite angezeigt.
		 */
		public DocumentPdfAction(Page page) {
			this.page = page;
		}

		@Override
		public boolean accept(DocumentStatus documentStatus) {
			// Any document with a status can be printed, drafts included.
			return documentStatus != null;
		}

		@Override
		public void run() {
			Document<?, ?> document = getSelectedObject();
			show(page, document);
			// Reloaded so the PDF just written appears in the file list.
			document.relatedFiles = document.loadRelatedFiles();
		}

		public static void show(Document<?, ?> document) {
			show(null, document);
		}

		private static void show(Page page, Document<?, ?> document) {
			byte[] pdf = new DocumentPdfGenerator().print(document);
			// File name: localized name of the document class, an underscore, the number and
			// ".pdf"; a second print overwrites the file.
			String fileName = Resources.getString(document.getClass()) + "_" + document.number + ".pdf";
			Optional<File> directory = document.getDirectory(true);
			// Without a configured directory nothing is written or shown.
			if (directory.isEmpty()) {
				Frontend.showError("Kein Verzeichnis für Dateien konfiguriert");
				return;
			}
			File file = new File(directory.get(), fileName);
			try {
				java.nio.file.Files.write(file.toPath(), pdf);
			} catch (java.io.IOException e) {
				// A failed write aborts the action as an unchecked exception.
				throw new RuntimeException(e);
			}
			Frontend frontend = Frontend.getInstance();
			// Swing opens the file directly; other frontends show it as a page, next to the given
			// page if there is one.
			if (frontend instanceof SwingFrontend swingFrontend) {
				swingFrontend.show(file);
			} else if (page != null) {
				Frontend.showDetail(page, new DocumentPdfPage(document, fileName), true);
			} else {
				Frontend.show(new DocumentPdfPage(document, fileName));
			}
		}
	}

	/**
	 * Löscht ein Dokument im Entwurf. Danach wird die Liste der Dokumente dieser Art angezeigt.
	 */
	public static class DocumentDeleteAction extends DocumentPage.DocumentAction<Document<?, ?>> {

		@Override
		public boolean accept(DocumentStatus documentStatus) {
			// Only drafts can be deleted.
			return documentStatus == DocumentStatus.draft;
		}

		@Override
		public void run() {
			Document<?, ?> document = getSelectedObject();
			// The stored state is read again, so the check uses the status in the repository and
			// not the edited one.
			Document<?, ?> stored = Backend.read(document.getClass(), document.id);
			if (stored == null) {
				// If the document is already gone there is nothing to do.
				return;
			}
			if (stored.getDocumentStatus() != DocumentStatus.draft) {
				Frontend.showError(Resources.getString(document.getClass()) + " " + stored.number + " ist kein Entwurf und kann nicht gelöscht werden");
				return;
			}
			Backend.execute(new DeleteDocumentTransaction(stored));
			// Afterwards the list of this document type is shown, for example the route "/" plus
			// the plural of "sale".
			Frontend.show(Routing.createPageSafe("/" + LisheaneRouting.plural(document.getClass().getSimpleName().toLowerCase())));
		}
	}

	/**
	 * Löscht ein Dokument mit seinen Positionen. Lieferungen eines Verkaufs und Anlieferungen
	 * eines Einkaufs werden mit gelöscht.
	 */
	public static class DeleteDocumentTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		private final Document<?, ?> document;

		public DeleteDocumentTransaction(Document<?, ?> document) {
			// The document must not be null; this fails when the transaction is created, not when
			// it runs.
			this.document = Objects.requireNonNull(document);
		}

		@Override
		public Void execute() {
			if (document instanceof Sale sale) {
				// Deliveries of a sale and intakes of a purchase refer to it, so they are deleted
				// before the document itself.
				for (Delivery delivery : repository().find(Delivery.class, By.field(Delivery.$.sale, sale))) {
					repository().delete(delivery);
				}
			} else if (document instanceof Purchase purchase) {
				for (Intake intake : repository().find(Intake.class, By.field(Intake.$.purchase, purchase))) {
					repository().delete(intake);
				}
			}
			// The positions are Dependable and are deleted with the document.
			repository().delete(document);
			return null;
		}
	}

	/**
	 * Zeigt die Person (Kunde oder Lieferant) des ausgewählten Dokuments.
	 */
	public static class DocumentPersonAction extends TablePage.AbstractObjectAction<DocumentView> {

		private final PersonTablePage.PagePersonType pagePersonType;

		public DocumentPersonAction(Document<?, ?> keys) {
			// Compared by identity, so this only matches when getPersonCriteria returns the
			// Person.CUSTOMER or Person.SUPPLIER constant itself.
			if (keys.getPersonCriteria() == Person.CUSTOMER) {
				pagePersonType = PersonTablePage.PagePersonType.customers;
			} else if (keys.getPersonCriteria() == Person.SUPPLIER) {
				pagePersonType = PersonTablePage.PagePersonType.suppliers;
			} else {
				// Documents with another criterion or none open the list of all persons.
				pagePersonType = PersonTablePage.PagePersonType.persons;
			}
		}

		@Override
		protected boolean accept(DocumentView selectedObject) {
			// Disabled for documents without a person.
			return selectedObject != null && selectedObject.getPerson() != null;
		}

		@Override
		public void run() {
			PersonView person = getSelectedObject().getPerson();
			Frontend.show(new PersonPage(person, pagePersonType));
		}
	}
}
