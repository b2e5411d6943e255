package lish.frontend.finance;

import lish.backend.sync.ExpenseImport;
import lish.model.purchase.Bill;

import org.minimalj.frontend.Frontend;

/**
 * Erfasst eine Ausgabe zu einer importierten Datei (Quittung, PDF-Rechnung). Die Datei wird mit
 * der Ausgabe gespeichert und als Vorschau angezeigt. Wurden die Daten per OCR ausgelesen, wird
 * die Ausgabe damit vorausgefüllt.
 */
public class BillImportCreator extends BillCreator {

	private static final int PREVIEW_SIZE = 600;

	public final Frontend.NamedFile file;

	public ExpenseImport.ExpenseImportExtract expenseImportExtract;

	public BillImportCreator(Frontend.NamedFile file, ExpenseImport.ExpenseImportExtract expenseImportExtract) {
		super(BillCreatorType.imprt);
		this.file = file;
		this.expenseImportExtract = expenseImportExtract;
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		// The base initialization runs first, so file, preview and extracted data are set on top
		// of it.
		super.initializeObject(bill, isNew);
		bill.file = file;
		if (file != null) {
			// A preview is only made when there is a file.
			bill.preview = ExpenseImport.extractPreview(file, PREVIEW_SIZE);
		}
		// Extracted data fills the bill; without it only the total position is initialized.
		if (expenseImportExtract != null) {
			expenseImportExtract.mapTo(bill);
		} else {
			bill.initTotalPosition();
		}
	}
}
