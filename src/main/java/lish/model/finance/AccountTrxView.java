/*
 * Represents one account transaction as a read-only row for account ledgers, with both accounts,
 * their balances, currency amounts, VAT and a link to the source document. The getters derive
 * display columns from the stored fields: they split the signed amount into the soll and haben
 * columns, pick the counter account relative to the transient account, and fetch the referenced
 * document on demand. On the key object $, each getter returns a property key instead of computing
 * a value. The caller must set account before calling getOtherAccount, and type and document
 * before the document getters.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.EqualsHelper;

public class AccountTrxView implements View<AccountTrx>, Rendering {
    /**
     * Key object used to name fields in queries and to build keys for the derived getters below.
     */
    public static final AccountTrxView $ = Keys.of(AccountTrxView.class);

    @Width(70)
    public Long id;

    public AccountTrx.AccountTrxType type;

    public LocalDate date;

    @Comment("Nur gesetzt falls Fremdwährung, sonst immer Hauptwährung")
    @Width(50)
    public String currency;

    @Decimal(2)
    @Width(70)
    public BigDecimal amount;

    @Decimal(2)
    @Width(70)
    public BigDecimal signedAmount;

    @Size(255)
    @Width(150)
    public String description;

    @Width(250)
    public Account sollAccount;

    @Width(250)
    public Account habenAccount;

    @Decimal(2)
    public BigDecimal sollAccountSaldo;

    @Decimal(2)
    public BigDecimal habenAccountSaldo;

    @Decimal(2)
    public BigDecimal accountSaldo;

    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
    public LocalDateTime createDate;

    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
    public User createUser;

    @Decimal(2)
    public BigDecimal amountSollAccountCcy;

    @Decimal(2)
    public BigDecimal amountHabenAccountCcy;

    @Decimal(2)
    public BigDecimal sollAccountSaldoCcy;

    @Decimal(2)
    public BigDecimal habenAccountSaldoCcy;

    public Integer document;

    @Width(70)
    public Long storno;

    public Integer vatMult10000;

    @Width(70)
    @Decimal(value = 2, minDecimals = 1)
    public BigDecimal getVatPercent() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "vatPercent", $.vatMult10000);
        }
        // Reads the stored integer as a percentage with two decimals; for example, 770 becomes
        // 7.70, and null stays null.
        return vatMult10000 != null ? BigDecimal.valueOf(vatMult10000).scaleByPowerOfTen(-2) : null;
    }

    @Decimal(2)
    @Width(70)
    public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll");
        }
        // Only a positive amount appears in the soll column; for example, 50.00 gives soll 50.00
        // and haben null, while -20.00 gives soll null.
        return amount.signum() > 0 ? amount : null;
    }

    @Decimal(2)
    @Width(70)
    public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben");
        }
        // Negative amounts go to the haben column as a positive number; for example, -20.00 gives
        // haben 20.00.
        return amount.signum() < 0 ? amount.negate() : null;
    }

    @Width(250)
    public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) {
            return (Account) Keys.methodOf(this, "otherAccount");
        }
        // Returns the side opposite the transient account: if account matches sollAccount by id,
        // the result is habenAccount, otherwise sollAccount.
        return EqualsHelper.equalsById(account, sollAccount) ? habenAccount : sollAccount;
    }

    /**
     * Cache for the document read in loadDocument; transient, so it is never stored with the view.
     */
    private transient Document<?, ?> loadedDocument;

    private void loadDocument() {
        // The read runs only once and only when the transaction type names a document class; the
        // id is the integer in document.
        if (loadedDocument == null && type != null && type.getDocumentClass() != null) {
            loadedDocument = (Document<?, ?>) Backend.read(type.getDocumentClass(), document);
        }
        // When there is no document class, or the read finds nothing, an empty Invoice is cached.
        // getDocumentNumber and getPerson then return its empty values instead of failing on null.
        if (loadedDocument == null) {
            loadedDocument = new Invoice();
        }
    }

    public String getDocumentNumber() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "documentNumber");
        }
        loadDocument();
        return loadedDocument.number;
    }

    public String getPerson() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "person");
        }
        loadDocument();
        return Rendering.toString(loadedDocument.getPerson());
    }

    public boolean hasDocument() {
        return document != null ? true : false;
    }

    public boolean isForeignCurrency() {
        return currency != null ? true : false;
    }

    /**
     * Account whose ledger is being shown; it is set by the caller, never persisted, and decides
     * which side getOtherAccount returns.
     */
    public transient Account account;

    @Override
    public CharSequence render() {
        return null;
    }

    public Document<?, ?> getDocument() {
        loadDocument();
        return loadedDocument;
    }

    public ColorName getColor() {
        // Rows that carry a storno reference or a negative amount are shown gray; all others use
        // the default color.
        return (storno != null || (amount != null && amount.signum() < 0)) ? ColorName.GRAY : null;
    }

}
