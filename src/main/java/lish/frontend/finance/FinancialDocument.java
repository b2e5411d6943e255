/*
 * Base for business documents that are settled through account transactions, adding a due date,
 * payment state, and paid and accounted amounts. The status is held as an Invoice.InvoiceStatus
 * and mapped to and from the general DocumentStatus. Computed getters branch on Keys.isKeyObject.
 * On the key object they return a method key with its dependencies, otherwise they compute the
 * value. Subclasses supply the transaction types and the VAT account, while sumAccountTrx and
 * loadRelatedDocuments read this document's account transactions through DocumentAccountTrxLoader.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.finance.DocumentAccountTrxLoader;
import lish.frontend.document.Calculation;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.ClassHolder;

public abstract class FinancialDocument<O extends BusinessDocument<O, P>, P extends BusinessPosition<P, O>> extends BusinessDocument<O, P> {

    @Visible("!isPaid")
    public LocalDate dueDate;

    @Comment("Ab wann war diese Rechnung vollständig bezahlt")
    public LocalDate datePaid;

    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    @Comment("Wieviel von dieser Rechnung bereits bezahlt ist. Wird aus AccountTrx berechnet")
    public BigDecimal valuePaid = BigDecimal.ZERO;

    @Override
    public DocumentStatus getDocumentStatus() {
        // On the key object this yields a method key for the framework; on real instances the
        // stored InvoiceStatus is converted.
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "documentStatus");
        else
            return DocumentStatus.get(status);
    }

    @Override
    public void setDocumentStatus(DocumentStatus status) {
        // The general status is mapped back to an invoice status through MAP_INVOICE_STATUS.
        this.status = DocumentStatus.set(status, DocumentStatus.MAP_INVOICE_STATUS);
    }

    @NotEmpty
    public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.open;

    public boolean isPaid() {
        // Only the paid status counts; the visibility of dueDate and accountTrxDescription depends
        // on this result.
        return status == Invoice.InvoiceStatus.paid ? true : false;
    }

    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    @Comment("Wieviel dieser Rechnung verbucht ist. Wird aus AccountTrx berechnet")
    public BigDecimal valueAccounted = BigDecimal.ZERO;

    @Comment("Bei der Ausgabe das belastete (Haben-)Konto, bei Einnahme das Gutschrifts/Soll Konto")
    public Account account;

    @Size(255)
    @Visible("isPaid")
    public transient String accountTrxDescription;

    @Decimal(2)
    public BigDecimal getValueOpen() {
        // The key lists value, valuePaid and the status as dependencies. A cancelled document has
        // nothing open, otherwise the result is value minus valuePaid, for example 500.00 - 120.00
        // = 380.00.
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "valueOpen", ((BusinessDocument<?, ?>) getKeys()).value, ((FinancialDocument<?, ?>) getKeys()).valuePaid, getStatusKey());
        else
            return status == Invoice.InvoiceStatus.cancelled ? BigDecimal.ZERO : Calculation.subtract(value, valuePaid);
    }

    @Decimal(2)
    public Integer getPaymentInDays() {
        // Days from today to the due date, negative once overdue: a due date 10 days ago gives
        // -10, and no due date gives null.
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "paymentInDays", dueDate);
        else
            return dueDate != null ? (int) ChronoUnit.DAYS.between(LocalDate.now(), dueDate) : null;
    }

    public void setPaymentInDays(Integer days) {
        // Inverse of getPaymentInDays: 30 sets the due date 30 days from today, and a value that
        // InvalidValues rejects clears it.
        dueDate = InvalidValues.isValid(days) ? LocalDate.now().plusDays(days) : null;
    }

    public abstract @NotNull AccountTrx.AccountTrxType getAccountTrxType();

    public abstract @NotNull AccountTrx.AccountTrxType getVatAccountTrxType();

    public abstract @NotNull Account getAccountVat();

    public abstract @NotNull AccountTrx.AccountTrxType getPaymentAccountTrxType();

    /**
     * Summe der Beträge aller Buchungen dieses Dokuments vom Typ type. Stornos haben negative
     * Beträge und heben die stornierte Buchung auf.
     */
    public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type) {
        List<AccountTrx> accountTrxList = Backend.execute(new DocumentAccountTrxLoader(new ClassHolder(this.getClass()), id), true);
        // Sums the amounts of the matching type starting from zero, so an empty list gives 0 and a
        // posting of 100 with its storno of -100 also gives 0.
        return accountTrxList.stream().filter(trx -> trx.type == type).map(trx -> trx.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Appends to the caller's list the related documents of each given class, then one synthetic
     * AccountTrx view per account transaction of this document.
     */
    protected void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments, Class<? extends Document<?, ?>>... classes) {
        for (Class<? extends Document<?, ?>> documentClass : classes) {
	        List<DocumentView> relatedDocumentList = Backend.execute(new DocumentLoader(documentClass, this));
	        relatedDocuments.addAll(relatedDocumentList);
        }
        
        List<AccountTrx> accountTrxList = Backend.execute(new DocumentAccountTrxLoader(new ClassHolder(this.getClass()), id));
        accountTrxList.forEach(trx -> {
        	DocumentView documentView = new DocumentView();
        	documentView.documentType = DocumentView.DocumentType.AccountTrx; 
        	// The view number shows the soll and haben account numbers joined by a slash.
        	documentView.number = trx.sollAccount.getNumberString() + "/" + trx.habenAccount.getNumberString();
        	documentView.value = trx.amount;
        	documentView.date = trx.date;
        	
            relatedDocuments.add(documentView);
        });
    }

}
