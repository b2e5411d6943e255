/*
 * Books a payment on an invoice or another financial document. It creates one account transaction
 * between the payment account and the debtor or creditor account, for the given amount or else the
 * whole open value. It then recomputes the document's paid value and status and stores the
 * document. The currency and amount checks run both when the record is built and when it executes.
 * For sale invoices, the totals of the referenced sales are refreshed afterwards.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.frontend.finance.FinancialDocument;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.Nullable;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record PaymentTransaction(Account paymentAccount, LocalDate date, String description, FinancialDocument<?,?> invoiceRef, @Nullable BigDecimal amount) implements Transaction<Void> {

	/**
	 * A null amount is allowed and means paying the whole open value; a null account, date or
	 * document fails at once.
	 */
	public PaymentTransaction(Account paymentAccount, LocalDate date, String description, FinancialDocument<?, ?> invoiceRef, @Nullable BigDecimal amount) {
		Objects.requireNonNull(paymentAccount);
		Objects.requireNonNull(date);
		Objects.requireNonNull(invoiceRef);
		precondition(paymentAccount, invoiceRef, amount);

		this.amount = amount;
		this.date = date;
		this.description = description;
		this.invoiceRef = invoiceRef;
		this.paymentAccount = paymentAccount;
	}

	private void precondition(Account paymentAccount, FinancialDocument<?, ?> invoiceRef, BigDecimal amount) {
		if (!StringUtils.equals(paymentAccount.currency, invoiceRef.currency)) {
			throw new IllegalArgumentException("Konto und Rechnung müssen gleiche Währung haben (" + paymentAccount.currency + "/" + invoiceRef.currency + ")");
		}
		if (amount != null && amount.signum() < 0) {
			throw new IllegalArgumentException("Betrag darf nicht negativ sein: " + amount);
		}
		
	}

	@Override
	public Void execute() {
		// Checked again when run, against the account and document as they are at that moment.
		precondition(paymentAccount, invoiceRef, amount);
		FinancialDocument<?, ?> invoice;
		AccountTrx accountTrx = new AccountTrx();
		AccountTrx.AccountTrxType trxType = accountTrx.type = invoiceRef.getPaymentAccountTrxType();
		// A sale invoice is paid into the payment account and clears the debtor account. Any other
		// document type is paid from the payment account and clears the creditor account.
		if (invoiceRef instanceof Invoice) {
			accountTrx.sollAccount = paymentAccount;
			accountTrx.habenAccount = Account.get().debitoren;
		} else {
			accountTrx.sollAccount = Account.get().creditoren;
			accountTrx.habenAccount = paymentAccount;
		}
		accountTrx.date = date;
		accountTrx.document = invoiceRef.id;
		accountTrx.description = description;
		// The document is read anew and its paid value is recomputed from its booked payment
		// transactions, so the open value does not rest on the values carried in invoiceRef.
		invoice = read(invoiceRef.getClass(), invoiceRef.id);
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		BigDecimal valueOpen = invoice.getValueOpen();
		valueAssertions(accountTrx, valueOpen);
		accountTrx.id = new AccountTransaction(accountTrx).execute();
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		// The status is paid only if this payment covers the whole open value found before
		// booking. With 100 open, an amount of null or 100 gives paid and 40 gives partly;
		// compareTo ignores scale, so 100.00 equals 100.
		DocumentStatus status = valueOpen.compareTo(accountTrx.amount) == 0 ? DocumentStatus.paid : DocumentStatus.partly;
		invoice.setDocumentStatus(status);
		if (invoice.status == Invoice.InvoiceStatus.paid) {
			invoice.datePaid = date;
		}
		repository().update(invoice);
		if (invoiceRef instanceof Invoice i) {
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(i);
		}
		return null;
	}

	private void valueAssertions(AccountTrx accountTrx, BigDecimal valueOpen) {
		// An open value of zero or below fails before anything is booked, and so does an amount
		// above the open value, such as 120 against 100 open.
		if (valueOpen.signum() < 1) {
			throw new IllegalStateException("Kein offener Betrag für " + invoiceRef.id);
		}
		if (amount == null) {
			accountTrx.amount = valueOpen;
		} else {			
			if (amount.compareTo(valueOpen) > 0) {
				throw new IllegalStateException("Betrag der Zahlung grösser als der offene Betrag: " + amount + " / " + valueOpen);
			}
			accountTrx.amount = amount;
		}
	}
}
