/*
 * Enters supplier bills through BillCreatorTransaction and checks how they are booked, paid and
 * declared for VAT. The first test books a bill of 108.10, refuses a second booking, and pays it
 * in two parts from a test cash account. The second test makes VAT reporting apply only in 2013,
 * books a bill with input tax, loads the declaration for the first quarter and writes it as
 * eCH-0217 XML. Both tests build their bill with bill() and their accounts with
 * AccountBookingTest.createAccount.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.finance.PaymentTransaction;
import lish.backend.finance.VatDeclarationLoader;
import lish.frontend.finance.BillCreator.BillCreatorTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

/**
 * Lieferantenrechnung erfassen und verbuchen, bezahlen, MwSt-Abrechnung laden und exportieren.
 */
public class BillPaymentTest {

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void billIsBookedAndPaidInParts() {
		Account expense = AccountBookingTest.createAccount(4400, 4500, "Testaufwand Rechnung");
		Account cash = AccountBookingTest.createAccount(1000, 1100, "Testkasse Rechnung");
		// 100 excluding and 108.10 including 8.1 % VAT. The creator returns the stored bill with a
		// number and with value and valueAccounted set.
		Bill bill = Backend.execute(new BillCreatorTransaction(bill(LocalDate.of(2012, 5, 10), expense, "100", "108.10", "8.1")));

		assertNotNull(bill.number);
		assertEquals(0, new BigDecimal("108.10").compareTo(bill.value));
		assertEquals(0, new BigDecimal("108.10").compareTo(bill.valueAccounted));
		// A bill-type AccountTrx is expected with the expense account as sollAccount and the
		// creditors account as habenAccount.
		List<AccountTrx> trxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.document, bill.id).and(By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.bill)));
		assertEquals(1, trxs.size());
		assertEquals(expense.id, trxs.get(0).sollAccount.id);
		assertEquals(Account.get().creditoren.id, trxs.get(0).habenAccount.id);
		// The bill is already accounted, so booking it again has to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new lish.backend.finance.AccountInvoiceTransaction<>(Backend.read(Bill.class, bill.id))), "doppelt verbuchen");

		LocalDate payDate = LocalDate.of(2012, 6, 1);
		// A payment of 50 leaves 108.10 - 50 = 58.10 open and sets the status to partly.
		Backend.execute(new PaymentTransaction(cash, payDate, "Anzahlung", bill, new BigDecimal("50")));
		Bill partly = Backend.read(Bill.class, bill.id);
		assertEquals(Invoice.InvoiceStatus.partly, partly.status);
		assertEquals(0, new BigDecimal("50").compareTo(partly.valuePaid));
		assertEquals(0, new BigDecimal("58.10").compareTo(partly.getValueOpen()));

		// Paying 60 against 58.10 open is refused when executed. A negative amount is refused
		// already by the constructor, with IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new PaymentTransaction(cash, payDate, null, partly, new BigDecimal("60"))));
		assertThrows(IllegalArgumentException.class, () -> new PaymentTransaction(cash, payDate, null, partly, new BigDecimal("-1")));

		// A null amount pays whatever is open, here 58.10. The bill becomes paid, with the
		// payment's date as datePaid.
		Backend.execute(new PaymentTransaction(cash, payDate.plusDays(1), "Rest", partly, null));
		Bill paid = Backend.read(Bill.class, bill.id);
		assertEquals(Invoice.InvoiceStatus.paid, paid.status);
		assertEquals(payDate.plusDays(1), paid.datePaid);
		assertEquals(0, BigDecimal.ZERO.compareTo(paid.getValueOpen()));
		// 50 + 58.10 paid out of cash gives a saldo of -108.10 on that account.
		assertEquals(0, new BigDecimal("-108.10").compareTo(Backend.read(Account.class, cash.id).saldo));
		// Nothing is open any more, so even a null amount is refused.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new PaymentTransaction(cash, payDate, null, paid, null)), "nichts mehr offen");
	}

	@Test
	public void vatDeclarationSumsInputTaxAndIsExported() throws Exception {
		// MwSt-Pflicht (effektive Methode) nur im Jahr 2013, damit andere Tests nicht betroffen sind
		VatMethod effective = new VatMethod();
		effective.vatMethodType = VatMethod.VatMethodType.effectiveReporting;
		effective.from = LocalDate.of(2013, 1, 1);
		Backend.insert(effective);
		VatMethod none = new VatMethod();
		none.vatMethodType = VatMethod.VatMethodType.none;
		none.from = LocalDate.of(2014, 1, 1);
		Backend.insert(none);
		// ohne Beginn: gilt seit jeher, die datierten Methoden gehen ihr vor
		VatMethod always = new VatMethod();
		always.vatMethodType = VatMethod.VatMethodType.none;
		Backend.insert(always);
		// Codes caches the VatMethod entries, so the cache is cleared to pick up the new ones.
		Codes.invalidateCodeCache(VatMethod.class);

		Account expense = AccountBookingTest.createAccount(4400, 4500, "Testaufwand MwSt");
		// Because VAT applies in 2013, the 216.20 bill also gets a billVat transaction of 216.20 -
		// 200 = 16.20, debited to the input tax account at 8.1 %.
		Bill bill = Backend.execute(new BillCreatorTransaction(bill(LocalDate.of(2013, 2, 10), expense, "200", "216.20", "8.1")));
		List<AccountTrx> vatTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.document, bill.id).and(By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.billVat)));
		assertEquals(1, vatTrxs.size());
		assertEquals(0, new BigDecimal("16.20").compareTo(vatTrxs.get(0).amount));
		assertEquals(Account.get().vatVorsteuer.id, vatTrxs.get(0).sollAccount.id);
		assertEquals(0, new BigDecimal("8.1").compareTo(vatTrxs.get(0).getVatPercent()));

		VatDeclaration vatDeclaration = new VatExport().createObject();
		vatDeclaration.generalInformation.reportingPeriodFrom = LocalDate.of(2013, 1, 1);
		vatDeclaration.generalInformation.reportingPeriodTill = LocalDate.of(2013, 3, 31);
		vatDeclaration.generalInformation.uid = "CHE-123.456.788";
		// The loader returns a new declaration object, not the one passed in, and fills it with
		// the period's input tax of 16.20.
		VatDeclaration loaded = Backend.execute(new VatDeclarationLoader(vatDeclaration));
		assertNotSame(vatDeclaration, loaded);
		assertEquals(0, new BigDecimal("16.20").compareTo(loaded.effectiveReportingMethod.inputTaxMaterialAndServices));
		TurnoverTaxRate defaultRate = loaded.effectiveReportingMethod.suppliesPerTaxRate.get(0);
		// The first per-rate supply entry is expected to be listed even with a turnover of 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(defaultRate.turnover), "Normalsatz ohne Umsatz wird aufgeführt");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VatDeclarationExport.write(loaded, out);
		String xml = out.toString(StandardCharsets.UTF_8);
		assertTrue(xml.contains("<eCH-0217:reportingPeriodFrom>2013-01-01</eCH-0217:reportingPeriodFrom>"), xml);
		// The UID CHE-123.456.788 is written as category CHE and the digits 123456788, without
		// dots or hyphen.
		assertTrue(xml.contains("<eCH-0217:uidOrganisationIdCategorie>CHE</eCH-0217:uidOrganisationIdCategorie>"), xml);
		assertTrue(xml.contains("<eCH-0217:uidOrganisationId>123456788</eCH-0217:uidOrganisationId>"), xml);
		assertTrue(xml.contains("<eCH-0217:inputTaxMaterialAndServices>16.20</eCH-0217:inputTaxMaterialAndServices>"), xml);

		List<org.minimalj.model.validation.ValidationMessage> messages = new ArrayList<>();
		// An end date of 2012-12-31 before the 2013-01-01 start has to give at least one
		// validation message.
		vatDeclaration.generalInformation.reportingPeriodTill = LocalDate.of(2012, 12, 31);
		new VatExport().validate(vatDeclaration, messages);
		assertFalse(messages.isEmpty(), "Periodenende vor Periodenbeginn");
	}

	/**
	 * Subclass whose override only delegates, so the test can call createObject.
	 */
	private static class VatExport extends VatDeclarationExport {
		@Override
		protected VatDeclaration createObject() {
			return super.createObject();
		}
	}

	/**
	 * Builds an unsaved bill with an empty purchase list, input tax for material and services, and
	 * one total position for the given account. The amounts and the rate are parsed from strings,
	 * so "108.10" keeps its two decimals.
	 */
	private static Bill bill(LocalDate date, Account account, String exclVat, String inclVat, String vatPercent) {
		Bill bill = new Bill();
		bill.init();
		bill.date = date;
		bill.purchases = new ArrayList<>();
		bill.vatSpeciality = VatSpeciality.inputTaxMaterialAndServices;
		BillTotalPosition position = new BillTotalPosition();
		position.account = account;
		position.valueExclVat = new BigDecimal(exclVat);
		position.valueInclVat = new BigDecimal(inclVat);
		position.vatPercent = new BigDecimal(vatPercent);
		bill.totalPositions.add(position);
		return bill;
	}
}
