/*
 * Lists the VAT methods and provides a transaction that rebooks invoices and bills from a given
 * date onward. For each non-cancelled document dated on or after that date, rebook reverses the
 * document's still-active sales and VAT bookings. If any were reversed, it books the document
 * again, and execute returns how many documents were rebooked.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.DocumentAccountTrxLoader;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Die MwSt-Abrechnungsmethoden mit ihrem Gültigkeitsbeginn.
 */
public class VatMethodTablePage extends TablePage<VatMethod> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { VatMethod.$.from, VatMethod.$.vatMethodType, VatMethod.$.rate, VatMethod.$.department };
	}

	@Override
	protected List<VatMethod> load() {
		return Backend.find(VatMethod.class, By.ALL.order(VatMethod.$.from, false));
	}

	/**
	 * Nach einer Änderung der MwSt-Methode werden die Rechnungen und Lieferantenrechnungen ab dem
	 * Datum from neu verbucht: die bisherigen Buchungen (ohne Zahlungen) werden storniert und das
	 * Dokument mit der nun gültigen Methode verbucht.
	 */
	public static record UpdateInvoiceAndBillTransaction(LocalDate from) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			int count = 0;
			// greaterOrEqual includes documents dated exactly on from.
			for (Invoice invoice : find(Invoice.class, By.field(Invoice.$.date, FieldOperator.greaterOrEqual, from).and(By.field(Invoice.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.cancelled)))) {
				if (rebook(invoice)) {
					count++;
				}
			}
			for (Bill bill : find(Bill.class, By.field(Bill.$.date, FieldOperator.greaterOrEqual, from).and(By.field(Bill.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.cancelled)))) {
				if (rebook(bill)) {
					count++;
				}
			}
			return count;
		}

		private boolean rebook(FinancialDocument<?, ?> document) {
			List<AccountTrx> accountTrxs = new DocumentAccountTrxLoader(new ClassHolder<>(document.getClass()), document.id).execute();
			boolean booked = false;
			for (AccountTrx accountTrx : accountTrxs) {
				// Only the document's own booking type and its VAT booking type are rebooked;
				// other bookings linked to the document, such as payments, are left alone.
				if (accountTrx.type != document.getAccountTrxType() && accountTrx.type != document.getVatAccountTrxType()) {
					continue;
				}
				// A negative amount marks a reversal entry, and an existing AccountStornoTrx with
				// the same id means the booking is already reversed. Either case is skipped, so
				// nothing is reversed twice.
				if (accountTrx.amount.signum() < 0 || read(AccountStornoTrx.class, accountTrx.id) != null) {
					continue;
				}
				new AccountStornoTransaction(accountTrx.id, "Änderung MwSt-Methode").execute();
				booked = true;
			}
			// The new booking is made only after all reversals, and only when at least one was
			// reversed, so a document without live bookings is not booked for the first time here.
			if (booked) {
				new AccountInvoiceTransaction<>(document).execute();
			}
			return booked;
		}
	}
}
