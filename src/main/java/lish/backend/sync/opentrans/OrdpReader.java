/*
 * Parses an openTRANS ORDER document into the single Sale held by the reader. Each read_ method
 * handles one element level: lambdas given to handle receive a child element name, lambdas given
 * to handleElement receive an element whose name and attributes can be queried, and skip passes
 * over anything not recognised. The order info supplies the sale number and date, a buyer party
 * supplies address and email, every ORDER_ITEM becomes a SalePosition appended in document order,
 * and each price block decides the VAT mode of its position. Calling read again keeps adding
 * positions to the same Sale.
 */
package lish.backend.sync.opentrans;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import lish.model.address.Address;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.util.StringUtils;

public class OrdpReader extends AbstractXmlReader {

	/**
	 * Created with the reader and filled in place by the read_ methods; getSale returns this same
	 * instance.
	 */
	private Sale sale = new Sale();
	
	/**
	 * Small manual runner: parses one sample order file and prints the resulting Sale.
	 */
	public static void main(String[] args) throws Exception {
		try (FileInputStream fis = new FileInputStream("C:\\Users\\someuser\\git\\lish-inno-sync\\src\\test\\xml\\lish\\backend\\sync\\opentrans\\ordp_privatekunde.xml")) {
			OrdpReader reader = new OrdpReader(fis);
			reader.read();
			System.out.println(reader.sale);
		}
	}
	
	public OrdpReader(InputStream inputStream) {
		super(inputStream);
	}

	public OrdpReader(Reader reader) {
		super(reader);
	}

	public Sale getSale() {
		return sale;
	}
	
	@Override
	public void read() {
		handle(el -> {
			if ("ORDER".equals(el)) read_ORDER();
			else skip();
		});
	}
	
	private void read_ORDER() {
		handle(el -> {
			if ("ORDER_HEADER".equals(el)) read_ORDER_HEADER();
			else if ("ORDER_ITEM_LIST".equals(el)) read_ORDER_ITEM_LIST();
			else if ("ORDER_SUMMARY".equals(el)) read_ORDER_SUMMARY();
			else skip();
		});
	}
	
	private void read_ORDER_HEADER() {
		handle(el -> {
			if ("ORDER_INFO".equals(el)) read_ORDER_INFO();
			else skip();
		});
	}

	private void read_ORDER_INFO() {
		handle(el -> {
			// A repeated ORDER_ID or ORDER_DATE overwrites the value read earlier.
			if ("ORDER_ID".equals(el)) sale.number = readString();
			else if ("ORDER_DATE".equals(el)) sale.date = readDate();
			else if ("LANGUAGE".equals(el)) skip();
			else if ("PARTIES".equals(el)) read_PARTIES();
			else skip();
		});
	}

	private void read_PARTIES() {
		handle(el -> {
			if ("PARTY".equals(el)) read_PARTY();
			else skip();
		});
	}

	/**
	 * Holds the values of one PARTY element while it is read; only a buyer's address and email
	 * reach the sale.
	 */
	private static class Ordp_Party {
		public String customerId;
		public String partyRole;
		public final Address address = new Address();
		public String phone;
		public String email;
	}
	
	private void read_PARTY() {
		// A fresh holder per PARTY, so values from one party never carry over into the next.
		Ordp_Party party = new Ordp_Party();
		handleElement(el -> {
			String e = name(el);
			if ("PARTY_ID".equals(e)) {
				String value = readString();
				String type = attribute(el, "type");
				// The id's type attribute decides its use: a buyer_specific id becomes the
				// customer id, a gln id is ignored.
				if (StringUtils.equals(type, "buyer_specific")) {
					party.customerId = value;
				} else if (StringUtils.equals(type, "gln")) {
					// gln ids are not used
				}
			} else if ("PARTY_ROLE".equals(e)) {
				party.partyRole = readString();
			} else if ("ADDRESS".equals(e)) {
				read_ADDRESS(party);
			} else skip();
		});
		// The buyer is the customer: its address and email become the sale's, the fields from
		// which OpenTransWriter writes the buyer of a sale.
		if ("buyer".equals(party.partyRole)) {
			// If several parties have the buyer role, the last one read sets the address and
			// email.
			sale.address = party.address.toLine();
			sale.email = party.email;
		}
	}
	
	private void read_ADDRESS(Ordp_Party party) {
		handleElement(el -> {
			String e = name(el);
			if ("NAME".equals(e)) party.address.names = readString();
			else if ("STREET".equals(e)) party.address.street = readString();
			else if ("ZIP".equals(e)) party.address.zip = readString();
			else if ("CITY".equals(e)) party.address.city = readString();
			else if ("COUNTRY".equals(e)) {
				String value = readString();
				// The country text is always consumed, but it is stored only when the element
				// carries a CODED attribute.
				if (hasAttribute(el, "CODED")) {
					party.address.country = value;
				}
			} else if ("PHONE".equals(e)) party.phone = readString();
			else if ("EMAIL".equals(e)) party.email = readString();
			else skip();
		});
	}
	
	private void read_ORDER_ITEM_LIST() {
		handle(el -> {
			if ("ORDER_ITEM".equals(el)) {
				SalePosition salePosition = read_ORDER_ITEM();
				sale.positions.add(salePosition);
			} else skip();
		});
	}
	
	private SalePosition read_ORDER_ITEM() {
		SalePosition salePosition = new SalePosition();
		handleElement(el -> {
			String e = name(el);
			if ("LINE_ITEM_ID".equals(e)) salePosition.pos = readInteger();
			else if ("PRODUCT_ID".equals(e)) read_PRODUCT_ID(salePosition);
			else if ("QUANTITY".equals(e)) salePosition.qty = readBigDecimal();
			else if ("ORDER_UNIT".equals(e)) readString();
			else if ("PRODUCT_PRICE_FIX".equals(e)) read_PRODUCT_PRICE_FIX(salePosition);
			else skip();
		});
		return salePosition;
	}
	
	private void read_PRODUCT_ID(SalePosition salePosition) {
		handleElement(el -> {
			String e = name(el);
			if ("SUPPLIER_PID".equals(e)) { // Artikelnummer vom Lieferanten
				// The supplier article number is read and discarded; only the short description
				// becomes the position text.
				readString();
			} else if ("DESCRIPTION_SHORT".equals(e)) { // Bezeichnung vom Lieferanten
				salePosition.text = readString();
			} else skip();
		});
	}

	private void read_PRODUCT_PRICE_FIX(SalePosition salePosition) {
		// Collects PRICE_AMOUNT and the TAX_AMOUNT from the nested tax details, so the VAT
		// decision below is made after the whole block, whatever the element order.
		Map<String, BigDecimal> values = new HashMap<>();
		handleElement(el -> {
			String e = name(el);
			if ("PRICE_AMOUNT".equals(e)) values.put("PRICE_AMOUNT", readBigDecimal());
			else if ("TAX_DETAILS_FIX".equals(e)) read_TAX_DETAILS_FIX(values);
			else skip();
		});
		BigDecimal priceAmount = values.get("PRICE_AMOUNT");
		BigDecimal taxAmount = values.get("TAX_AMOUNT"); // Mwst
		salePosition.price = priceAmount;
		// A nonzero tax amount means the price excludes VAT. The percent is then tax times 100
		// divided by price, rounded HALF_UP to one decimal, so price 100.00 with tax 7.70 gives
		// 770/100.00 = 7.7. A missing or zero tax marks the price as VAT-included and leaves
		// vatPercent untouched.
		if (taxAmount != null && taxAmount.signum() != 0) {
			salePosition.vatIncluded = false;
			// A zero price would make the division fail, so free items get no VAT percent.
			if (salePosition.price.signum() != 0) {
				salePosition.vatPercent = taxAmount.scaleByPowerOfTen(2).divide(priceAmount, 1, RoundingMode.HALF_UP);
			}
		} else {
			salePosition.vatIncluded = true;
		}
	}
	
	private void read_TAX_DETAILS_FIX(Map<String, BigDecimal> values) {
		handleElement(el -> {
			String e = name(el);
			// The key is the element name itself, which equals the TAX_AMOUNT key looked up by the
			// caller; with several tax details the last amount wins.
			if ("TAX_AMOUNT".equals(e)) values.put(e, readBigDecimal()); // Mwst, nur wenn in PRICE_AMOUNT nicht MwSt included.
			else skip();
		});
	}
		
	private void read_ORDER_SUMMARY() {
		handle(el -> {
			if ("TOTAL_ITEM_NUM".equals(el)) {
				int totalItemNum = readInteger();
			} else skip();
		});
	}
}
