/*
 * Reads a camt.053 bank statement into one BankAccountStatement: the account IBAN and a list of
 * BankAccountTrx. Parsing descends Document, BkToCstmrStmt, Stmt. Each Ntry is first collected
 * into a Camt53Entry holding its TxDtls. createTrx then merges entry values with detail values,
 * and detail values take precedence. The statement is shared by all Stmt elements, so several Stmt
 * append to the same trxs list and a later Acct overwrites the IBAN. Callers construct the reader,
 * call read(), then getStatement().
 */
package lish.backend.sync.finance;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.finance.BankAccount;
import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.util.StringUtils;

/**
 * Liest einen Kontoauszug im Format ISO 20022 camt.053 (BkToCstmrStmt). Pro Transaktion (TxDtls)
 * entsteht eine BankAccountTrx, Buchungen ohne Details ergeben eine BankAccountTrx für die ganze
 * Buchung (Ntry). Belastungen (DBIT) haben einen negativen Betrag.
 */
public class Camt53Reader extends AbstractXmlReader {

	private final BankAccountStatement statement = new BankAccountStatement();

	public Camt53Reader(InputStream inputStream) {
		super(inputStream);
		// The account is created up front, so read_ACCT can set the IBAN without a null check and
		// the statement has an account even when no Acct element occurs.
		statement.bankAccount = new BankAccount();
	}

	public BankAccountStatement getStatement() {
		return statement;
	}

	@Override
	public void read() {
		handle(el -> {
			if ("DOCUMENT".equals(el)) read_DOCUMENT();
			else skip();
		});
	}

	private void read_DOCUMENT() {
		handle(el -> {
			if ("BKTOCSTMRSTMT".equals(el)) read_BKTOCSTMRSTMT();
			else skip();
		});
	}

	private void read_BKTOCSTMRSTMT() {
		handle(el -> {
			if ("STMT".equals(el)) read_STMT();
			else skip();
		});
	}

	private void read_STMT() {
		handle(el -> {
			if ("ACCT".equals(el)) read_ACCT();
			else if ("NTRY".equals(el)) read_NTRY();
			else skip();
		});
	}

	private void read_ACCT() {
		handle(el -> {
			if ("ID".equals(el)) {
				handle(el2 -> {
					if ("IBAN".equals(el2)) statement.bankAccount.iban = readString();
					else skip();
				});
			} else skip();
		});
	}

	/**
	 * Werte einer Buchung, die für alle ihre Transaktionen gelten.
	 */
	private static class Camt53Entry {
		BigDecimal amount;
		boolean debit;
		LocalDate valueDate;
		LocalDate bookingDate;
		String info;
		final List<Camt53TxDetails> txDetails = new ArrayList<>();
	}

	/**
	 * Werte einer einzelnen Transaktion (TxDtls).
	 */
	private static class Camt53TxDetails {
		BigDecimal amount;
		/**
		 * Boolean rather than boolean: null means the TxDtls had no CdtDbtInd, so createTrx falls
		 * back to the entry's indicator.
		 */
		Boolean debit;
		String info;
		Camt53Party debtor;
		Camt53Party creditor;
		final List<String> unstructured = new ArrayList<>();
		final List<String> references = new ArrayList<>();
	}

	private void read_NTRY() {
		Camt53Entry entry = new Camt53Entry();
		handle(el -> {
			if ("AMT".equals(el)) entry.amount = readBigDecimal();
			else if ("CDTDBTIND".equals(el)) entry.debit = "DBIT".equals(readString());
			else if ("BOOKGDT".equals(el)) entry.bookingDate = read_DATE();
			else if ("VALDT".equals(el)) entry.valueDate = read_DATE();
			else if ("ADDTLNTRYINF".equals(el)) entry.info = readString();
			else if ("NTRYDTLS".equals(el)) read_NTRYDTLS(entry);
			else skip();
		});

		// An empty Camt53TxDetails has all fields null or empty, so the single transaction takes
		// every value from the entry.
		if (entry.txDetails.isEmpty()) {
			statement.trxs.add(createTrx(entry, new Camt53TxDetails()));
		} else {
			for (Camt53TxDetails txDetails : entry.txDetails) {
				statement.trxs.add(createTrx(entry, txDetails));
			}
		}
	}

	private BankAccountTrx createTrx(Camt53Entry entry, Camt53TxDetails txDetails) {
		BankAccountTrx trx = new BankAccountTrx();
		// bei einer Sammelbuchung hat jede Transaktion ihren eigenen Betrag
		BigDecimal amount = txDetails.amount != null ? txDetails.amount : entry.amount;
		boolean debit = txDetails.debit != null ? txDetails.debit : entry.debit;
		// Example: entry Amt 120.50 with DBIT and a detail without its own amount gives -120.50. A
		// missing amount stays null and is not negated.
		trx.amount = amount != null && debit ? amount.negate() : amount;
		// The value date is preferred; the booking date is used only when ValDt is missing.
		trx.valueDate = entry.valueDate != null ? entry.valueDate : entry.bookingDate;
		trx.info = !StringUtils.isEmpty(txDetails.info) ? txDetails.info : entry.info;
		// Gegenpartei: bei einer Gutschrift der Zahlende, bei einer Belastung der Empfänger
		Camt53Party party = debit ? txDetails.creditor : txDetails.debtor;
		if (party != null) {
			trx.address.addressLine1 = party.name;
			trx.address.addressLine2 = party.addressLine;
		}
		// No JSON is written when both lists are empty. Otherwise only the non-empty keys appear,
		// in insertion order, e.g. {"unstructured":[...],"references":[...]}.
		if (!txDetails.unstructured.isEmpty() || !txDetails.references.isEmpty()) {
			Map<String, Object> remittanceInformation = new LinkedHashMap<>();
			if (!txDetails.unstructured.isEmpty()) remittanceInformation.put("unstructured", txDetails.unstructured);
			if (!txDetails.references.isEmpty()) remittanceInformation.put("references", txDetails.references);
			trx.remittanceInformationJson = new JsonWriter().write(remittanceInformation);
		}
		return trx;
	}

	private LocalDate read_DATE() {
		// A one-element array lets the lambda assign the result. When neither Dt nor DtTm is
		// present, the result is null.
		LocalDate[] date = new LocalDate[1];
		handle(el -> {
			if ("DT".equals(el)) date[0] = readDate();
			else if ("DTTM".equals(el)) date[0] = readDate();
			else skip();
		});
		return date[0];
	}

	private void read_NTRYDTLS(Camt53Entry entry) {
		handle(el -> {
			if ("TXDTLS".equals(el)) entry.txDetails.add(read_TXDTLS());
			else skip();
		});
	}

	private Camt53TxDetails read_TXDTLS() {
		Camt53TxDetails txDetails = new Camt53TxDetails();
		handle(el -> {
			if ("AMT".equals(el)) txDetails.amount = readBigDecimal();
			else if ("AMTDTLS".equals(el)) read_AMTDTLS(txDetails);
			else if ("CDTDBTIND".equals(el)) txDetails.debit = "DBIT".equals(readString());
			else if ("RLTDPTIES".equals(el)) read_RLTDPTIES(txDetails);
			else if ("RMTINF".equals(el)) read_RMTINF(txDetails);
			else if ("ADDTLTXINF".equals(el)) txDetails.info = readString();
			else skip();
		});
		return txDetails;
	}

	/**
	 * Ältere Versionen (camt.053.001.04) haben den Betrag nur in AmtDtls/TxAmt/Amt.
	 */
	private void read_AMTDTLS(Camt53TxDetails txDetails) {
		handle(el -> {
			if ("TXAMT".equals(el) || "INSTDAMT".equals(el)) {
				handle(el2 -> {
					// A direct TxDtls/Amt always wins: if it comes first, this check blocks the
					// nested amount, and if it comes later, it overwrites the nested amount. Among
					// TxAmt and InstdAmt, the first Amt read is kept.
					if ("AMT".equals(el2) && txDetails.amount == null) txDetails.amount = readBigDecimal();
					else skip();
				});
			} else skip();
		});
	}

	private void read_RLTDPTIES(Camt53TxDetails txDetails) {
		handle(el -> {
			if ("DBTR".equals(el)) txDetails.debtor = read_PARTY(new Camt53Party());
			else if ("CDTR".equals(el)) txDetails.creditor = read_PARTY(new Camt53Party());
			else if ("ULTMTDBTR".equals(el)) {
				Camt53Party party = read_PARTY(new Camt53Party());
				// An ultimate debtor or creditor only fills a gap. A direct Dbtr or Cdtr read
				// later overwrites it unconditionally, so the direct party always wins.
				if (txDetails.debtor == null) txDetails.debtor = party;
			} else if ("ULTMTCDTR".equals(el)) {
				Camt53Party party = read_PARTY(new Camt53Party());
				if (txDetails.creditor == null) txDetails.creditor = party;
			} else skip();
		});
	}

	/**
	 * Name und Adresse einer Partei (Dbtr, Cdtr).
	 */
	private static class Camt53Party {
		String name;
		String street;
		String buildingNumber;
		String zipCity;
		String addressLine;
	}

	/**
	 * Ab camt.053.001.08 stehen Name und Adresse in Pty, vorher direkt in der Partei.
	 */
	private Camt53Party read_PARTY(Camt53Party party) {
		// For Pty the same party object is passed down, so name and address from either nesting
		// level end up in one object.
		handle(el -> {
			if ("NM".equals(el)) party.name = readString();
			else if ("PTY".equals(el)) read_PARTY(party);
			else if ("PSTLADR".equals(el)) read_PSTLADR(party);
			else skip();
		});
		return party;
	}

	/**
	 * Strukturierte Adresse (StrtNm, BldgNb, PstCd, TwnNm) oder unstrukturierte AdrLine werden
	 * zu einer Zeile.
	 */
	private void read_PSTLADR(Camt53Party party) {
		List<String> lines = new ArrayList<>();
		String[] zipAndTown = new String[2];
		handle(el -> {
			if ("STRTNM".equals(el)) party.street = readString();
			else if ("BLDGNB".equals(el)) party.buildingNumber = readString();
			else if ("PSTCD".equals(el)) zipAndTown[0] = readString();
			else if ("TWNNM".equals(el)) zipAndTown[1] = readString();
			else if ("ADRLINE".equals(el)) {
				String line = readString();
				if (!StringUtils.isEmpty(line)) lines.add(line);
			} else skip();
		});
		// Example: only PstCd "1000" gives zipCity "1000"; trim removes the trailing space left by
		// the zip-and-town concatenation.
		if (zipAndTown[0] != null || zipAndTown[1] != null) {
			party.zipCity = ((zipAndTown[0] != null ? zipAndTown[0] + " " : "") + (zipAndTown[1] != null ? zipAndTown[1] : "")).trim();
		}
		if (party.street != null) {
			// The street is put first and the building number is appended only after a street. A
			// building number without a street is not shown in addressLine.
			lines.add(0, party.street + (party.buildingNumber != null ? " " + party.buildingNumber : ""));
		}
		if (party.zipCity != null) {
			lines.add(party.zipCity);
		}
		if (!lines.isEmpty()) {
			// Example: StrtNm "Street", BldgNb "5", one AdrLine "c/o X", PstCd "1000", TwnNm
			// "Town" gives "Street 5, c/o X, 1000 Town", with any AdrLine values placed between
			// the street and the town.
			party.addressLine = String.join(", ", lines);
		}
	}

	private void read_RMTINF(Camt53TxDetails txDetails) {
		handle(el -> {
			if ("USTRD".equals(el)) {
				String text = readString();
				if (!StringUtils.isEmpty(text)) txDetails.unstructured.add(text);
			} else if ("STRD".equals(el)) read_STRD(txDetails);
			else skip();
		});
	}

	private void read_STRD(Camt53TxDetails txDetails) {
		handle(el -> {
			if ("CDTRREFINF".equals(el)) {
				handle(el2 -> {
					if ("REF".equals(el2)) {
						String reference = readString();
						if (!StringUtils.isEmpty(reference)) txDetails.references.add(reference);
					} else skip();
				});
			} else if ("ADDTLRMTINF".equals(el)) {
				String text = readString();
				// Additional remittance text is collected with Ustrd in the same list, so both
				// appear under "unstructured" in the JSON.
				if (!StringUtils.isEmpty(text)) txDetails.unstructured.add(text);
			} else skip();
		});
	}
}
