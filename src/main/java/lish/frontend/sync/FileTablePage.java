/*
 * Shows the regular files of the output directory category in a table and offers actions for
 * working with them. load builds one FileInfo per file. Choosing a row opens FilePage, which shows
 * the file as escaped text. Choosing the name link opens a browser route or a local Swing view.
 * The upload editor works through form dependencies: it preselects the import that scores highest
 * for the file name and first line, and it enables OCR only when that import allows it. save then
 * runs the chosen import.
 */
package lish.frontend.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.Lisheane;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil;
import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.frontend.finance.VatDeclarationExport;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.SqlRepositoryExport;
import org.minimalj.repository.sql.SqlRepositoryImportCsv;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class FileTablePage extends TablePage<FileTablePage.FileInfo> {

	@Override
	protected Object[] getColumns() {
		// The name column uses FileExportColumn so that it can render as a link; the other columns
		// are plain property keys.
		return new Object[] { new FileExportColumn(FileInfo.$.name), FileInfo.$.size, FileInfo.$.createDate, FileInfo.$.lastUpdate};
	}

	@Override
	protected List<FileInfo> load() {
		List<FileInfo> fileInfos = new ArrayList<>();
		// Only the out category is read, and entries that are not regular files are skipped (see
		// the isFile check), so subdirectories never show up.
		getFiles(FileUtil.FileCategory.out, fileInfos);
		return fileInfos;
	}

	private void getFiles(FileUtil.FileCategory fileCategory, List<FileInfo> fileInfos) {
		// If no directory comes back, or the path is missing or is not a directory, the list is
		// left untouched and the table stays empty.
		Optional<File> directory = fileCategory.getDirectory(false);
		directory.ifPresent(d -> {
			if (!d.exists() || !d.isDirectory()) {
				return;
			}
			for (File file : d.listFiles()) {
				if (file.isFile()) {
					FileInfo fileInfo = new FileInfo(file.toPath());
					// The category is set after construction because the constructor only takes a
					// path.
					fileInfo.fileCategory = fileCategory;
					fileInfos.add(fileInfo);
				}
			}
		});
	}

	@Override
	public void action(FileInfo fileInfo) {
		Frontend.show(new FilePage(fileInfo));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new FileUploadImportCreator(), new SchemaExportAction(), new VatDeclarationExport());
	}

	public static class FileInfo {
		public static final FileInfo $ = Keys.of(FileInfo.class);

		@Width(400)
		public String name;

		public String path;

		@Width(150)
		@Size(8)
		public LocalDateTime createDate;

		@Width(150)
		@Size(8)
		public LocalDateTime lastUpdate;

		public Long size;

		public DocumentView.DocumentType documentType;

		@Size(32)
		@Width(value = 70, maxWidth = 70)
		public String documentNumber;

		public FileUtil.FileCategory fileCategory;

		public FileInfo() {
		}

		/**
		 * The name and absolute path are always set; the attribute reads below may leave the dates
		 * and size null.
		 */
		public FileInfo(Path path) {
			this.name = path.getFileName().toString();
			this.path = path.toFile().getAbsolutePath();
			try {
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				// File timestamps are converted with the system default time zone, so the shown
				// times depend on the server's zone.
				createDate = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
				lastUpdate = LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault());
				size = attr.size();
			} catch (NoSuchFileException x) {
				// file is gone, the attributes stay unset
			} catch (IOException x) {
				// Any other I/O error is rethrown unchecked, which aborts the whole load.
				throw new RuntimeException(x);
			}
		}

	}

	static class FileExportColumn extends Column<FileInfo, String> {
		public FileExportColumn(String key) {
			super(key);
		}

		@Override
		public boolean isLink(FileInfo object, String value) {
			// Only the JSON web frontend and the Swing frontend get a clickable name; on any other
			// frontend the name is shown as plain text.
			return (Frontend.getInstance() instanceof JsonFrontend) || (Frontend.getInstance() instanceof SwingFrontend);
		}

		@Override
		public void run(FileInfo object) {
			if (Frontend.getInstance() instanceof JsonFrontend jsonFrontend) {
				// In the web frontend the browser opens the route built by getRoute.
				jsonFrontend.showBrowser(getRoute(object, object.name));
			} else if (Frontend.getInstance() instanceof SwingFrontend swingFrontend) {			
				String path = object.path;
				File file = new File(path);
				// In Swing, files ending in .pdf, .jpg or .jpeg open directly, and any other file
				// shows its containing folder instead. For example, report.csv opens its
				// directory, while scan.jpeg opens itself. The check is case-sensitive, so
				// SCAN.PDF also opens the folder.
				if (!(path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg"))) {
					file = file.getParentFile();
				}
				swingFrontend.show(file);
			}
		}

		@Override
		public String getRoute(FileInfo object, String value) {
			// The route is built from the current user and the bare file name, not from the stored
			// absolute path.
			return LisheaneDocumentHttpHandler.filePath((User) Subject.getCurrent().getUser(), object.name);
		}
	}

	public static class FilePage extends HtmlPage {
		private FileInfo fileInfo;

		public FilePage(FileInfo fileInfo) {
			super(null);
			this.fileInfo = fileInfo;
		}

		@Override
		public String getTitle() {
			return fileInfo.name;
		}

		@Override
		protected String getHtml() {
			// Files larger than 1024*1024 = 1,048,576 bytes are not read. A file of 2,000,000
			// bytes only returns this message.
			if (fileInfo.size > (1024 * 1024)) {
				return "File ist zu gross (>1MB)";
			}
			try {
				// The content is read as UTF-8 and HTML-escaped, so any markup inside the file is
				// shown as literal text.
				return "<pre>" + StringUtils.escapeHTML(Files.readString(new File(fileInfo.path).toPath())) + "</pre>";
			} catch (IOException x) {
				throw new RuntimeException(x);
			}
		}

	}

	public static class FileUploadImportCreator extends Editor.SimpleEditor<FileImportModel> {

		@Override
		protected FileImportModel createObject() {
			return new FileImportModel();
		}

		@Override
		protected String getResourceName() {
			return "FileImportAction";
		}

		protected Form<FileImportModel> createForm() {
			Form<FileImportModel> form = new Form<>(2);
			form.line(new UploadFormElement(FileImportModel.$.file, true));
			form.line(FileImportModel.$.fileImport);
			form.line(FileImportModel.$.ocr);
			
			// When an upload arrives, the file is stored on the model and the import selection is
			// recomputed. findMostRelevantImport also updates ocrPossible on the model.
			form.addDependency(FileImportModel.$.file, (namedFile, fileImportModel) -> {
				fileImportModel.file = namedFile;
				return fileImportModel.findMostRelevantImport();
			}, FileImportModel.$.fileImport);
			// When the user changes the selected import, ocrPossible is recomputed. An empty
			// selection yields false, which disables the ocr field through isOcrEnabled.
			form.addDependency(FileImportModel.$.fileImport, (Selection fileImport, FileImportModel fileImportModel) -> {
				return fileImport.selectedValue != null ? ((FileImport) fileImport.selectedValue).ocrPossible() : false;
			}, FileImportModel.$.ocrPossible);
			return form;
		}

		@Override
		protected FileImportModel save(FileImportModel fileImportModel) {
			// Import failures are caught inside imprt, so save still returns the model after a
			// failed import.
			fileImportModel.imprt();
			return fileImportModel;
		}
	}

	public static class FileImportModel {
		public static final FileImportModel $ = Keys.of(FileImportModel.class);

		public Frontend.NamedFile file;
		public byte[] preview;

		@NotEmpty
		public Selection<FileImport> fileImport;

		@NotEmpty
		@Enabled("isOcrEnabled")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();

		@NotEmpty
		public Boolean ocrPossible = false;

		public boolean isOcrEnabled() {
			return ocrPossible;
		}

		public void imprt() {
			try {
				FileImport fileImport = this.fileImport.selectedValue;
				// The OCR flag must be set on the import before imprt is called, because the
				// import object is shared from the application's list.
				fileImport.setOcr(ocr);
				fileImport.imprt(file);
			} catch (Exception x) {
				// Every exception, including runtime ones, is printed and turned into one generic
				// error message for the user.
				x.printStackTrace();
				Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
			}
		}

		/**
		 * Each registered import scores the file name together with its first line. Because the
		 * comparison is strictly greater, ties keep the earlier import, and scores of zero or
		 * below select nothing. For example, scores 0, 3, 3 pick the second import, and scores 0,
		 * 0 leave the selection empty while still offering every import.
		 */
		public Selection<FileImport> findMostRelevantImport() {
			Lisheane application = (Lisheane) Application.getInstance();
			List<FileImport> fileImports = application.getFileImports();

			String firstLine = extractFirstLine();
			FileImport mostRelevant = null;
			int mostRelevance = 0;
			for (FileImport fileImport : fileImports) {
				int relevance = fileImport.relevance(file.name, firstLine);
				if (relevance > mostRelevance) {
					mostRelevance = relevance;
					mostRelevant = fileImport;
				}
			}
			this.fileImport = new Selection<>(mostRelevant, fileImports);
			this.ocrPossible = mostRelevant != null ? mostRelevant.ocrPossible() : false;
			return this.fileImport;
		}

		private String extractFirstLine() {
			try {
				// Extension matching is case-sensitive, and any other extension yields null as the
				// first line.
				if (file.name.endsWith(".csv")) {
					try (Stream<String> lines = getLines()) {
						return lines.iterator().next();
					}
				} else if (file.name.endsWith(".xlsx")) {
					try (InputStream inputStream = getInputStream()) {
						try (ReadableWorkbook wb = new ReadableWorkbook(file.getInputStream())) {
							Sheet sheet = wb.getFirstSheet();
							try (Stream<Row> rows = sheet.openStream()) {
								Row row = rows.iterator().next();
								// The cells of the first row are joined with commas so that they
								// compare like a CSV header. For example, cells Date and Amount
								// give "Date,Amount".
								List<String> values = row.getCells(0, row.getCellCount()).stream().map(c -> c.asString()).toList();
								return String.join(",", values);
							}
						}
					}
				} else if (file.name.endsWith(".xml")) {
					try (InputStream inputStream = getInputStream()) {
						try (AbstractXmlReader.FirstTagReader firstTagReader = new AbstractXmlReader.FirstTagReader(inputStream)) {
							firstTagReader.read();
							// For XML, a non-empty namespace URI on the first tag takes priority
							// over the tag name.
							if (!StringUtils.isEmpty(firstTagReader.getNamespaceURI())) {
								return firstTagReader.getNamespaceURI();
							} else {
								return firstTagReader.getFirstTag();
							}
						}
					}
				}
			} catch (IOException x) {
				// firstline cannot be read
			}
			// null means no first line is known, and each import then scores with only the name.
			return null;
		}

		private InputStream getInputStream() throws IOException {
			return file.getInputStream();
		}

		private Stream<String> getLines() throws IOException {
			InputStream inputStream = file.getInputStream();
			// CSV text is always decoded as UTF-8, whatever encoding the file actually uses.
			InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			return bufferedReader.lines();
		}
	}

	public class SchemaExportAction extends Action {

		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					// Colons are replaced so the time can be used in a file name. The cut to 23
					// characters keeps the date and the time down to milliseconds, in the form
					// yyyy-MM-ddTHH_mm_ss.SSS.
					String time = LocalDateTime.now().toString().replaceAll(":", "_").substring(0, 23);
					// Passing true to getDirectory lets the directory be requested even before
					// anything has been written there, unlike the false used when listing.
					File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), "export_" + time);
					DataSource exportDataSource = DataSourceFactory.embeddedDataSource(file.getPath());
					SqlRepository exportRepository = new LisheaneRepository(exportDataSource, Application.getInstance().getEntityClasses()) {
						@Override
						public void updateCodes() {
							// intentionally empty for the export repository
						}
					};
					// The current repository's data is copied into the new embedded database. The
					// table is then refreshed so that the new export appears.
					new SqlRepositoryExport(sqlRepository()).export(exportRepository);
					FileTablePage.this.refresh();
					return null;
				}
			});
		}
	}

	public class SchemaImportAction extends AbstractObjectAction<FileInfo> {

		@Override
		protected boolean accept(FileInfo fileInfo) {
			// Every selected file is accepted, whatever its type.
			return true;
		}

		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					// The selected file is read by absolute path and imported into the current
					// repository inside a backend transaction.
					new SqlRepositoryImportCsv(sqlRepository()).imprt(new File(getSelectedObject().path));
					return null;
				}
			});
		}
	}

}
