/*
 * Books a saved sales or supplier invoice into the ledger through AccountTransaction. execute
 * reads the computed values of the document. It books the net amount per account and one entry per
 * VAT rate against the open-items account, which is debitoren for an Invoice and creditoren
 * otherwise. For a paid document with no payment entry yet, it also books the payment. Every
 * booked amount passes through toMainCurrency, and at the end the document is updated and read
 * again.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessDocument;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.sale.Invoice;

import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Verbucht eine gespeicherte Rechnung (Debitoren an Ertrag und geschuldete MwSt) oder
 * Lieferantenrechnung (Aufwand und Vorsteuer an Kreditoren). Der Nettobetrag wird pro Konto und
 * MwSt-Satz gebucht, die MwSt pro Satz. Ist das Dokument bereits bezahlt, wird auch die Zahlung über
 * das Konto des Dokuments gebucht, sofern noch keine Zahlung verbucht ist. Beträge in Fremdwährung werden in die Hauptwährung umgerechnet.
 *
 * @return das aktualisierte Dokument (valueAccounted, valuePaid)
 */
public class AccountInvoiceTransaction<T extends FinancialDocument<?, ?>> implements Transaction<T> {
	private static final long serialVersionUID = 1L;

	private final T document;

	public AccountInvoiceTransaction(T document) {
		this.document = Objects.requireNonNull(document);
		// The id is required because every booking stores it as its document reference.
		Objects.requireNonNull(document.id, "Dokument muss vor dem Verbuchen gespeichert sein");
	}

	@SuppressWarnings("unchecked")
	@Override
	public T execute() {
		// A document that already has bookings of its accounting type is refused, so running this
		// twice cannot double the entries.
		if (!EmptyObjects.isEmpty(document.sumAccountTrx(document.getAccountTrxType()))) {
			throw new IllegalStateException("Dokument ist bereits verbucht: " + document.number);
		}
		boolean isInvoice = document instanceof Invoice;
		Account openAccount = isInvoice ? Account.get().debitoren : Account.get().creditoren;

		BusinessDocument.DocumentValues values = document.calcValues();
		// The stored document value takes precedence over the computed total including VAT.
		BigDecimal total = document.value != null ? document.value : values.valueInclVat();
		boolean hasVat = VatMethod.hasVat(document);

		// MwSt pro Satz
		Map<BigDecimal, BigDecimal> vatByPercent = new LinkedHashMap<>();
		BigDecimal totalVat = BigDecimal.ZERO;
		if (hasVat) {
			LinkedHashMap<BigDecimal, BusinessDocument.ValueAndVat> valueAndVatByTaxRate = document.collectValueAndVatByTaxRate(values.reductionFactor(), document.vatPercent);
			for (Map.Entry<BigDecimal, BusinessDocument.ValueAndVat> entry : valueAndVatByTaxRate.entrySet()) {
				// Rates whose VAT is zero get no VAT booking and do not count toward totalVat.
				if (entry.getValue().vat.signum() != 0) {
					vatByPercent.merge(entry.getKey(), entry.getValue().vat, BigDecimal::add);
					totalVat = totalVat.add(entry.getValue().vat);
				}
			}
		}

		// Nettobetrag pro Konto, die Summe wird auf total - MwSt verteilt (Rabatt und Rundung)
		List<BusinessDocument.ValueByAccountAndVatPercent> byAccount = new ArrayList<>(document.collectValueByAccount(document.vatPercent));
		byAccount.removeIf(v -> v.value.signum() == 0);
		// Without VAT the account values are grossed up by calcAdditionalVat. Since totalVat stays
		// zero, net then equals the whole total.
		if (!hasVat) {
			byAccount.forEach(v -> v.value = v.value.add(Calculation.calcAdditionalVat(v.value, v.vatPercent)));
		}
		// Example: a total of 107.70 with VAT of 7.70 leaves 100.00 to spread over the accounts.
		BigDecimal net = total.subtract(totalVat);
		List<BigDecimal> netValues;
		BigDecimal byAccountSum = byAccount.stream().map(v -> v.value).reduce(BigDecimal.ZERO, BigDecimal::add);
		// If no account value is left, the whole net goes to one default account: unspecified
		// revenue for an invoice, service expense otherwise.
		if (byAccount.isEmpty() || byAccountSum.signum() == 0) {
			byAccount.clear();
			Account defaultAccount = isInvoice ? Account.get().revenueUnspecified : Account.get().expenseService;
			BigDecimal vatPercent = document.vatPercent != null ? document.vatPercent : BigDecimal.ZERO;
			byAccount.add(new BusinessDocument.ValueByAccountAndVatPercent(defaultAccount, vatPercent, net));
			netValues = List.of(net);
		} else {
			// netValues.get(i) is booked for byAccount.get(i), so the returned list must match the
			// account list in size and order.
			netValues = Calculation.distributeRounding(net, byAccount.stream().map(v -> v.value).toList());
		}

		String description = StringUtils.isEmpty(document.number) ? null : document.number;
		BigDecimal valueAccounted = BigDecimal.ZERO;
		for (int i = 0; i < byAccount.size(); i++) {
			BusinessDocument.ValueByAccountAndVatPercent v = byAccount.get(i);
			BigDecimal amount = toMainCurrency(netValues.get(i));
			if (amount.signum() == 0) {
				continue;
			}
			AccountTrx trx = createTrx(document.getAccountTrxType(), amount, description);
			// An invoice debits the open-items account and credits the revenue account. A supplier
			// invoice debits the expense account and credits creditors.
			trx.sollAccount = isInvoice ? openAccount : v.account;
			trx.habenAccount = isInvoice ? v.account : openAccount;
			if (hasVat) {
				trx.setVatPercent(v.vatPercent);
			}
			new AccountTransaction(trx).execute();
			// valueAccounted collects the net and VAT amounts after conversion to main currency.
			valueAccounted = valueAccounted.add(amount);
		}

		Account vatAccount = document.getAccountVat();
		for (Map.Entry<BigDecimal, BigDecimal> entry : vatByPercent.entrySet()) {
			BigDecimal amount = toMainCurrency(entry.getValue());
			if (amount.signum() == 0) {
				continue;
			}
			AccountTrx trx = createTrx(document.getVatAccountTrxType(), amount, description);
			trx.sollAccount = isInvoice ? openAccount : vatAccount;
			trx.habenAccount = isInvoice ? vatAccount : openAccount;
			trx.setVatPercent(entry.getKey());
			new AccountTransaction(trx).execute();
			valueAccounted = valueAccounted.add(amount);
		}
		document.valueAccounted = valueAccounted;

		// bei einer Neuverbuchung (z.B. nach Änderung der MwSt-Methode) bleiben bestehende Zahlungen
		if (document.status == Invoice.InvoiceStatus.paid && EmptyObjects.isEmpty(document.sumAccountTrx(document.getPaymentAccountTrxType()))) {
			// The payment goes over the document's own account if it has one, else over the first
			// cash account, else over the first liquid account.
			Account paymentAccount = document.account;
			if (paymentAccount == null) {
				List<Account> cashAccounts = Account.get().cashAccounts();
				paymentAccount = !cashAccounts.isEmpty() ? cashAccounts.get(0) : Account.get().liquide().get(0);
			}
			BigDecimal amount = toMainCurrency(total);
			if (amount.signum() != 0) {
				AccountTrx trx = createTrx(document.getPaymentAccountTrxType(), amount, description);
				trx.sollAccount = isInvoice ? paymentAccount : openAccount;
				trx.habenAccount = isInvoice ? openAccount : paymentAccount;
				new AccountTransaction(trx).execute();
			}
			// valuePaid keeps the total in document currency, while the booking used the converted
			// amount.
			document.valuePaid = total;
			// A missing payment date defaults to the document date.
			if (document.datePaid == null) {
				document.datePaid = document.date;
			}
		}

		// The document is written with valueAccounted and the payment fields, then read back so
		// the caller gets the stored state.
		update(document);
		return (T) read(document.getClass(), document.id);
	}

	private AccountTrx createTrx(AccountTrx.AccountTrxType type, BigDecimal amount, String description) {
		AccountTrx trx = new AccountTrx();
		trx.type = type;
		trx.date = document.date;
		trx.amount = amount;
		trx.document = document.id;
		trx.description = description;
		return trx;
	}

	/**
	 * Amounts with no currency or in the main currency pass unchanged. Others are divided by the
	 * exchange rate, e.g. 110.00 at rate 1.10 gives 100.00.
	 */
	private BigDecimal toMainCurrency(BigDecimal amount) {
		if (StringUtils.isEmpty(document.currency) || StringUtils.equals(document.currency, Settings.get().currency)) {
			return amount;
		}
		BigDecimal rate = ExchangeRate.get(document.currency);
		return Calculation.divide(amount, rate);
	}
}
