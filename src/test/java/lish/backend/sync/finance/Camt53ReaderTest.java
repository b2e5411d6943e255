/*
 * Reads a camt.053 statement resource with Camt53Reader and checks the flattened transaction list.
 * A collective entry with two transactions becomes two BankAccountTrx lines carrying the
 * transaction amounts. A debit without details becomes one line with a negative amount. No backend
 * is started; the reader works on the stream alone.
 */
package lish.backend.sync.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.junit.jupiter.api.Test;

/**
 * Kontoauszug camt.053 (Camt53Import): eine Sammelbuchung mit zwei Transaktionen und eine
 * Belastung ohne Details.
 */
public class Camt53ReaderTest {

	@Test
	public void statementWithCollectiveEntryAndDebitIsRead() throws Exception {
		BankAccountStatement statement;
		// The reader is closed by try-with-resources; getStatement is called after read, inside
		// the block.
		try (Camt53Reader reader = new Camt53Reader(getClass().getResourceAsStream("/lish/backend/sync/camt053.xml"))) {
			reader.read();
			statement = reader.getStatement();
		}
		assertEquals("CH9300762011623852957", statement.bankAccount.iban);
		List<BankAccountTrx> trxs = statement.trxs;
		assertEquals(3, trxs.size(), "pro Transaktion eine Zeile, Buchung ohne Details eine Zeile");

		BankAccountTrx payment = trxs.get(0);
		assertEquals(0, new BigDecimal("100.00").compareTo(payment.amount), "Betrag der Transaktion, nicht der Buchung");
		assertEquals(LocalDate.of(2024, 3, 19), payment.valueDate);
		// The payer's name goes to addressLine1 and street with place to addressLine2. Remittance
		// information is kept as JSON text that contains the reference.
		assertEquals("Anna Zahlerin", payment.address.addressLine1);
		assertEquals("Hauptstrasse 5, 8001 Zürich", payment.address.addressLine2);
		assertTrue(payment.remittanceInformationJson.contains("210000000003139471430009017"));
		assertTrue(trxs.get(1).remittanceInformationJson.contains("Rechnung RG-1001"));

		BankAccountTrx fee = trxs.get(2);
		assertEquals(0, new BigDecimal("-12.40").compareTo(fee.amount), "Belastung negativ");
		assertEquals(LocalDate.of(2024, 3, 20), fee.valueDate, "ohne Valuta das Buchungsdatum");
		// Without transaction details, the fee's description is carried in info.
		assertEquals("Kontoführungsgebühr", fee.info);
	}
}
