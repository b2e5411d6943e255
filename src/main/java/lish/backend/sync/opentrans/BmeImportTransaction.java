package lish.backend.sync.opentrans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.person.Person;

import org.minimalj.transaction.Transaction;

public class BmeImportTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	private final Person supplier;

	public BmeImportTransaction(Person supplier) {
		this.supplier = supplier;
	}

	@Override
	public Integer execute() {
		try {
			// Throws if no directory is configured; the exception is caught below and rethrown.
			Optional<File> dir = FileUtil.getDirectory();
			// The file name is fixed; only this catalog is imported.
			File file = new File(dir.get(), "BMECAT_ETIM_FISCHER.xml");
			try (InputStream is = new FileInputStream(file); BmeCatReader reader = new BmeCatReader(is)) {
				reader.read();
				SupplierAssortment supplierAssortment = reader.getAssortment();
				// The assortment is inserted first so the article inserts that follow have its id
				// available.
				supplierAssortment.supplier = supplier;
				supplierAssortment.id = (Integer) insert(supplierAssortment);

				int count = 0;
				for (SupplierAssortmentArticle article : reader.getArticles()) {
					article.id = (Integer) insert(article);
					count++;
				}
				return count;
			}
		} catch (Exception x) {
			// The error is passed on so the caller sees the failure and the transaction is not committed.
			throw new RuntimeException(x);
		}
	}
}
