/*
 * Shows the transactions of an already parsed bank account statement as a read-only table.
 * createObject hands back the statement passed to the constructor instead of building a new one,
 * and createForm puts a single table element over its trxs list, whose rows come from
 * BankAccountTrxFactory.
 */
package lish.backend.sync.finance;

import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;

public class Camt53AssignmentEditor extends Editor.SimpleEditor<BankAccountStatement> {

	private final BankAccountStatement statement;

	/**
	 * Builds one six-column line per transaction; captions are shown only for row 0, so the labels
	 * appear once, above the first row.
	 */
	private static class BankAccountTrxFactory implements TableFormElement.TableRowFormFactory<BankAccountTrx> {
		
		@Override
		public Form<BankAccountTrx> create(BankAccountTrx trx, int row, boolean editable) {
			Form<BankAccountTrx> form = new Form<>(false, 6);
			form.setIgnoreCaption(row > 0);
			form.line(BankAccountTrx.$.info, BankAccountTrx.$.info, BankAccountTrx.$.address.addressLine1, BankAccountTrx.$.amount, BankAccountTrx.$.valueDate, new StringFormElement(BankAccountTrx.$.remittanceInformationJson, 1));
			return form;
		}
	}
	
	public Camt53AssignmentEditor(BankAccountStatement statement) {
		this.statement = statement;
	}

	@Override
	protected BankAccountStatement createObject() {
		return statement;
	}

	protected Form<BankAccountStatement> createForm() {
		Form<BankAccountStatement> form = new Form<>(6);
		form.line(new TableFormElement(BankAccountStatement.$.trxs, new BankAccountTrxFactory(), false));
		return form;
	}

	@Override
	protected BankAccountStatement save(BankAccountStatement object) {
		return null;
	}

}
