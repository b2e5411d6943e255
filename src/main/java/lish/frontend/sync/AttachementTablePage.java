/*
 * Lists the attachment files stored on disk for all documents. load walks the directory from
 * FileUtil, which holds one folder per document type named after its enum constant. Inside each
 * are document-number folders holding the files, and every such file becomes a FileInfo tagged
 * with type and number. The name column links to a route for the current user, and choosing a row
 * opens the file's page. Without a directory the table is empty.
 */
package lish.frontend.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.security.Subject;

public class AttachementTablePage extends TablePage<FileTablePage.FileInfo> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { FileTablePage.FileInfo.$.documentType, FileTablePage.FileInfo.$.documentNumber, new FileExportColumn(FileTablePage.FileInfo.$.name), FileTablePage.FileInfo.$.size, FileTablePage.FileInfo.$.createDate, FileTablePage.FileInfo.$.lastUpdate };
	}

	static class FileExportColumn extends FileTablePage.FileExportColumn {
		public FileExportColumn(String property) {
			super(property);
		}

		/**
		 * The route combines the current user, the document type's class, the document number and
		 * the file name.
		 */
		@Override
		public String getRoute(FileTablePage.FileInfo fileInfo, String function) {
			return LisheaneDocumentHttpHandler.attachmentPath((User) Subject.getCurrent().getUser(), fileInfo.documentType.getClazz(), fileInfo.documentNumber, fileInfo.name);
		}
	}

	@Override
	protected List<FileTablePage.FileInfo> load() {
		Optional<File> directory = FileUtil.getDirectory();
		if (directory.isPresent()) {
			List<FileTablePage.FileInfo> fileInfos = new ArrayList<>();

			for (DocumentView.DocumentType documentType : DocumentView.DocumentType.values()) {
				File documentTypeDirectory = new File(directory.get(), documentType.name());
				if (documentTypeDirectory.exists() && documentTypeDirectory.isDirectory()) {
					// Plain files directly inside a type folder are skipped; only files inside a
					// document-number folder are listed, and that folder's name becomes the
					// document number.
					for (File file : documentTypeDirectory.listFiles()) {
						if (file.isDirectory()) {
							for (File dirFile : file.listFiles()) {
								FileTablePage.FileInfo fileInfo = new FileTablePage.FileInfo(dirFile.toPath());
								fileInfo.documentType = documentType;
								fileInfo.documentNumber = file.getName();
								fileInfos.add(fileInfo);
							}
						}
					}
				}
			}

			return fileInfos;
		} else {
			return List.of();
		}
	}

	@Override
	public void action(FileTablePage.FileInfo fileInfo) {
		Frontend.show(new FileTablePage.FilePage(fileInfo));
	}

}
