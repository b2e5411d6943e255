/*
 * Reads the stored document and rejects it if it is already cancelled. It then loads the
 * document's transactions through DocumentAccountTrxLoader and runs AccountStornoTransaction for
 * each positive one that has no storno record yet. Afterwards it recomputes the accounted and paid
 * values from the document's transaction sums, sets the status to cancelled, updates the document
 * and returns a fresh read.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.FinancialDocument;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.sale.Invoice;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Storniert eine Rechnung oder Lieferantenrechnung: alle noch nicht stornierten Buchungen des
 * Dokuments (Verbuchung, MwSt und Zahlungen) werden storniert und das Dokument auf Status
 * storniert gesetzt.
 */
public record DocumentStornoTransaction(FinancialDocument<?, ?> document) implements Transaction<FinancialDocument<?, ?>> {

	/**
	 * A null document or id fails here with a NullPointerException, before execute can run.
	 */
	public DocumentStornoTransaction {
		Objects.requireNonNull(document);
		Objects.requireNonNull(document.id);
	}

	@Override
	public FinancialDocument<?, ?> execute() {
		// Works on the stored state rather than the passed-in copy, so the status check and number
		// reflect the repository.
		FinancialDocument<?, ?> storedDocument = read(document.getClass(), document.id);
		if (storedDocument.status == Invoice.InvoiceStatus.cancelled) {
			throw new IllegalStateException("Dokument ist bereits storniert: " + storedDocument.number);
		}
		List<AccountTrx> accountTrxs = new DocumentAccountTrxLoader(new ClassHolder<>(document.getClass()), document.id).execute();
		String description = "Storno " + storedDocument.number;
		for (AccountTrx accountTrx : accountTrxs) {
			// Gegenbuchungen (negativ) und bereits stornierte Buchungen werden nicht storniert
			if (accountTrx.amount.signum() < 0 || read(AccountStornoTrx.class, accountTrx.id) != null) {
				continue;
			}
			new AccountStornoTransaction(accountTrx.id, description).execute();
		}
		// Sums are taken after the storno loop; valueAccounted adds the posting sum and the VAT
		// sum.
		storedDocument.valueAccounted = sum(storedDocument, storedDocument.getAccountTrxType()).add(sum(storedDocument, storedDocument.getVatAccountTrxType()));
		storedDocument.valuePaid = sum(storedDocument, storedDocument.getPaymentAccountTrxType());
		storedDocument.status = Invoice.InvoiceStatus.cancelled;
		update(storedDocument);
		// Read again so the caller gets the repository state after the update.
		return read(document.getClass(), document.id);
	}

	private BigDecimal sum(FinancialDocument<?, ?> document, AccountTrx.AccountTrxType type) {
		return document.sumAccountTrx(type);
	}
}
