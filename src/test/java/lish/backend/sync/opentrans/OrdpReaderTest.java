/*
 * Parses a minimal openTRANS ORDER from a string and checks the Sale that OrdpReader builds: the
 * order id becomes the sale number, and the party with role buyer supplies the address and email.
 */
package lish.backend.sync.opentrans;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import lish.model.address.Address;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;

/**
 * Bestellung im Format openTRANS (ORDER) als Verkauf.
 */
public class OrdpReaderTest {

	@Test
	public void buyerBecomesTheAddressOfTheSale() {
		// There are two parties, a buyer in Zürich and a supplier in Bern. The city assertion
		// shows which party the address was taken from.
		String xml = "<ORDER><ORDER_HEADER><ORDER_INFO><ORDER_ID>B-7</ORDER_ID><PARTIES>"
				+ "<PARTY><PARTY_ID type=\"buyer_specific\">42</PARTY_ID><PARTY_ROLE>buyer</PARTY_ROLE><ADDRESS><NAME>Tanzschule Rhythmus</NAME>"
				+ "<STREET>Tanzweg 1</STREET><ZIP>8004</ZIP><CITY>Zürich</CITY><EMAIL>info@rhythmus.ch</EMAIL></ADDRESS></PARTY>"
				+ "<PARTY><PARTY_ROLE>supplier</PARTY_ROLE><ADDRESS><NAME>Firma</NAME><CITY>Bern</CITY></ADDRESS></PARTY>"
				+ "</PARTIES></ORDER_INFO></ORDER_HEADER></ORDER>";
		OrdpReader reader = new OrdpReader(new StringReader(xml));
		// getSale is called only after read() has parsed the input.
		reader.read();
		Sale sale = reader.getSale();
		assertEquals("B-7", sale.number);
		Address address = Address.of(sale.address);
		assertEquals("Tanzschule Rhythmus", address.names);
		assertEquals("Zürich", address.city);
		assertEquals("info@rhythmus.ch", sale.email);
	}
}
