/*
 * Recognises bank statement files in camt.053 XML and, inside a backend transaction, parses the
 * file with Camt53Reader and opens Camt53AssignmentEditor on the parsed statement.
 */
package lish.backend.sync.finance;

import lish.backend.sync.FileImport;
import lish.model.finance.BankAccount;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class Camt53Import implements FileImport {

	public static record Camt53ImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			Camt53Reader reader = new Camt53Reader(file.getInputStream());
			// read must run before getStatement, which depends on the parsed content.
			reader.read();
			
			BankAccount bankAccount = reader.getStatement().bankAccount;
			Codes.get(BankAccount.class).stream().filter(ba -> StringUtils.equals(ba.iban, bankAccount.iban)).findFirst();
			
			new Camt53AssignmentEditor(reader.getStatement()).run();

			return null;
		}
	}

	@Override
	public int relevance(String name, String firstLine) {
		// E.g. an .xml file whose first line contains "camt.053" gets 95, any other .xml file 20,
		// and every other name 10, so even a .vcf file gets 10 here.
		if (name.endsWith(".xml")) {
			if (firstLine.contains("camt.053")) {
				return 95;
			} else {
				return 20;
			}
		}
		return 10;
	}

	@Override
	public CharSequence render() {
		return "Kontoauszug";
	}

	@Override
	public void imprt(final Frontend.NamedFile file) {
		Backend.execute(new Camt53ImportTransaction(file));
	}
}
