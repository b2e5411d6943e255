/*
 * A double-entry booking between a soll and a haben account, holding the amount in main currency,
 * a type, a valuta date, and the running saldo of both accounts after the booking, which
 * Account.getSaldo reads back. The type decides which Document class the integer document field
 * refers to. The VAT rate is stored as an integer of hundredths of a percent, and AccountTrxRef
 * offers a reduced view carrying only the core columns.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.document.Calculation;
import lish.model.common.DboBase;
import lish.model.document.Document;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;

@Comment("Sollte immer über AccountTransaction eingefügt werden, damit die Saldo gerechnet werden "
        + "und ev ein AccountTrxCcy geschrieben wird")
public class AccountTrx {

    /**
     * opening, closing, manual and other have no document class; the invoice and bill types point
     * to Invoice or Bill.
     */
    public enum AccountTrxType {
        opening, 
        closing, 
        
        invoice(Invoice.class), 
        invoicePayment(Invoice.class),
        invoiceVat(Invoice.class),
        
        bill(Bill.class), 
        billPayment(Bill.class),
        billVat(Bill.class), 
        
        manual, 
        other;

        private Class<? extends Document<?, ?>> documentClass;

        /**
         * Types without a document get a null class.
         */
        AccountTrxType() {
            this(null);
        }

        AccountTrxType(Class<? extends Document<?, ?>> documentClass) {
            this.documentClass = documentClass;
        }

        public Class<? extends Document<?, ?>> getDocumentClass() {
            return documentClass;
        }
    }

    // KEYS
    public static final AccountTrx $ = Keys.of(AccountTrx.class);
    // FIELDS
    public Long id;
    @NotEmpty
    public AccountTrxType type = AccountTrxType.other;
    @NotEmpty
    @Comment(value = "Das valuta Datum. Das Datum für alle Berechnungen.")
    public LocalDate date = LocalDate.now();
    @NotEmpty
    @Decimal(2)
    @Width(70)
    @Comment(value = "Betrag in Hauptwährung, bei Storno negativ")
    public BigDecimal amount;
    @Size(255)
    @Width(150)
    public transient String description;
    @NotEmpty
    public Account sollAccount;
    @NotEmpty
    public Account habenAccount;
    /**
     * Running saldo of the soll account after this booking; getSaldo returns it directly instead
     * of summing.
     */
    @Decimal(2)
    @Comment(value = "In Hauptwährung")
    public BigDecimal sollAccountSaldo;
    @Decimal(2)
    @Comment(value = "In Hauptwährung")
    public BigDecimal habenAccountSaldo;
    @Comment(value = "Wenn null, dann ist Transaktion und die beteiligten Konten und der Betrag in Hauptwährung")
    public transient AccountTrxCcy accountTrxCcy;
    @Comment(value = "Wenn null, dann ist kein Finanzinstitut involviert")
    public transient BankAccountTrx bankAccountTrx;
    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
    @Comment(value = "Der Erstellungszeitpunkt. Nur für Auditing, nicht relevant für Berechnungen,")
    public LocalDateTime createDate;
    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
    public DboBase.UserRef createUser;
    
    // ASSOCIATION
    @Comment(value = "Klasse wird von type bestimmt")
    public Integer document;

    
    @Comment(value = "Nur bei Typ invoice oder bill: welcher MwSt-Satz wurde verwendet. "
            + "Wird benötigt für die MwSt-Abrechnung. "
            + "8.1% -> 810, aus Effizienzgründen als Integer abgespeichert")
    public Integer vatMult10000;

    @Comment(value = "Verwendet im VatDeclarationLoader")
    public transient VatSpeciality vatSpeciality;

    public void setVatPercent(BigDecimal vatPercent) {
        // Accepts 0 to 100 inclusive; a null argument fails with NullPointerException.
        if (vatPercent.signum() < 0 || vatPercent.compareTo(Calculation.HUNDRED) > 0) {
            throw new IllegalArgumentException("Invalid vat: " + vatPercent);
        }
        // Shifts two decimals and truncates: 8.1 → 810, 7.755 → 775.
        vatMult10000 = vatPercent.scaleByPowerOfTen(2).intValue();
    }

    public BigDecimal getVatPercent() {
        // Reverses the setter: 810 → 8.10; a null vatMult10000 throws on unboxing.
        return BigDecimal.valueOf(vatMult10000.intValue()).scaleByPowerOfTen(-2);
    }

    @Width(250)
    public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) {
            return (Account) Keys.methodOf(this, "otherAccount");
        }

        // A positive amount gives the haben account, and zero or a negative (storno) amount gives
        // the soll account; a null amount throws.
        return amount.signum() > 0 ? habenAccount : sollAccount;
    }

    /**
     * A reduced view of AccountTrx's main columns; of(id) builds a reference that carries only the
     * id.
     */
    public static class AccountTrxRef implements View<AccountTrx> {
        public Long id;

        public AccountTrxType type;

        public LocalDate date;
        
        public BigDecimal amount;
        
        public Account sollAccount;
        
        public Account habenAccount;
        
        public LocalDateTime createDate;

        public AccountTrxRef() {
            // default constructor
        }

        public static AccountTrxRef of(long id) {
            AccountTrxRef accountTrx = new AccountTrxRef();
            accountTrx.id = id;
            return accountTrx;
        }

    }
}
