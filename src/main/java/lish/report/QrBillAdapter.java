/*
 * Adds a Swiss QR bill to an invoice PDF. addQr builds the bill with createBill and draws it into
 * the given PDF through the qrbill library's PDFCanvas, returning the new PDF bytes. The creditor
 * comes from the postal address in Settings and the debtor from the invoice address, and
 * convertAddress parses both text addresses and maps them.
 */
package lish.report;

import java.io.IOException;

import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.finance.BankAccount;
import lish.model.sale.Invoice;

import net.codecrete.qrbill.canvas.PDFCanvas;
import net.codecrete.qrbill.generator.Address;
import net.codecrete.qrbill.generator.Bill;
import net.codecrete.qrbill.generator.BillFormat;
import net.codecrete.qrbill.generator.GraphicsFormat;
import net.codecrete.qrbill.generator.Language;
import net.codecrete.qrbill.generator.OutputSize;
import net.codecrete.qrbill.generator.QRBill;

import org.jetbrains.annotations.NotNull;

public class QrBillAdapter {

	public static byte[] addQr(byte[] pdf, Invoice invoice, @NotNull BankAccount bankAccount, DocumentPrintFormat formatSettings) {
		Bill bill = createBill(invoice, bankAccount);
		try (PDFCanvas canvas = new PDFCanvas(pdf, -2)) {
			QRBill.draw(bill, canvas);
			return canvas.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Bill createBill(Invoice invoice, BankAccount bankAccount) {
		final Settings settings = Settings.get();
		
		Bill bill = new Bill();

		final BillFormat format = bill.getFormat();
		format.setLanguage(Language.DE);
		format.setOutputSize(OutputSize.QR_CODE_ONLY);

		bill.setAccount(bankAccount.iban);
		bill.setAmount(invoice.value);
		bill.setCurrency(invoice.currency);

		Address creditor = convertAddress(settings.postal);

		bill.setCreditor(creditor);

		// Takes the trailing digits of the invoice number as input for the creditor reference,
		// e.g. "R1042" gives "1042" and "A7B3" gives "3".
		int offset = invoice.number.length();
		while (offset > 0 && Character.isDigit(invoice.number.charAt(offset -1))) {
			offset--;
		}
		final String invoiceNumberDigits = invoice.number.substring(offset);
		
		bill.createAndSetCreditorReference(invoiceNumberDigits);
		bill.setUnstructuredMessage("Rechnung " + invoice.number);

		Address debtor = convertAddress(invoice.address);

		bill.setDebtor(debtor);

		final BillFormat billFormat = new BillFormat();
		billFormat.setGraphicsFormat(GraphicsFormat.SVG);
		billFormat.setOutputSize(OutputSize.A4_PORTRAIT_SHEET);
		billFormat.setLanguage(Language.DE);

		// The bill is drawn with this new format: an A4 portrait sheet, SVG graphics and German
		// texts.
		bill.setFormat(billFormat);
		return bill;
	}

	private static Address convertAddress(String addressString) {
		final lish.model.address.Address address = lish.model.address.Address.of(addressString);
		return convertAddress(address);
	}
	
	/**
	 * Maps the names, the street, the combined zip and city, and the country code onto the qrbill
	 * address fields.
	 */
	private static Address convertAddress(lish.model.address.Address address) {	
		final Address result = new Address();
		result.setName(address.names);
		result.setAddressLine1(address.street);

		result.setAddressLine2(address.getZipCity());

		result.setCountryCode(address.country);
		return result;
	}
}
