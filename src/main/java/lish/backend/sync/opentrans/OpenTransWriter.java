/*
 * Writes a business document as an openTRANS 2.1 ORDER element to a StAX XMLStreamWriter. The
 * constructor writes the XML declaration, order emits ORDER with header, item list and summary
 * through private methods that each open, fill and close one element, and close flushes and closes
 * the writer, so calls go constructor, order, close. Optional values go through write, which omits
 * elements whose text is null or empty. Whether the own company's address from Settings or the
 * document's address goes to the buyer or the supplier depends on whether the document is a
 * Purchase or a Sale.
 */
package lish.backend.sync.opentrans;

import java.time.LocalDateTime;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.util.StringUtils;

public class OpenTransWriter implements AutoCloseable {

	private final XMLStreamWriter writer;

	/**
	 * The constant names are written unchanged as PARTY_ROLE text; parties writes only buyer and
	 * supplier.
	 */
	public static enum PartyRole {
		// Personen und Organisationseinheiten
		buyer, // Käufer
		supplier, // Verkäufer
		delivery, // Empfänger der Ware für den der Auftrag erfüllt werden muss.
		// Ein Auftrag kann für eine andere Partei als den Käufer bestimmt sein
		// (z.B. Warenauftrag von einem Filialbüro für ein anderes Filialbüro)
		marketplace
	}

	/**
	 * The constant names are written unchanged as the type attribute of PARTY_ID.
	 */
	public static enum PartyIdType {
		buyer_specific, gln
	}

	/**
	 * The caller supplies the writer and close closes it; since the declaration is written here
	 * and XML allows one root, order is to be called once per instance.
	 */
	public OpenTransWriter(XMLStreamWriter writer) throws XMLStreamException {
		this.writer = writer;

		writer.writeStartDocument("utf-8", "1.0");
	}

	public void order(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER");
		// The namespace is written as a plain xmlns attribute; the element names carry no prefix,
		// so in the output they fall into that default namespace.
		writer.writeAttribute("xmlns", "http://www.opentrans.org/XMLSchema/2.1");
		writer.writeAttribute("version", "2.1");
		writer.writeAttribute("type", "standard");

		orderHeader(document);

		orderItemList(document);

		orderSummary(document);

		writer.writeEndElement();
	}

	@Override
	public void close() throws Exception {
		// Flushing first pushes buffered output out; XMLStreamWriter.close does not close the
		// underlying stream, which stays with the caller.
		writer.flush();
		writer.close();
	}

	/**
	 * Null or empty values produce no element at all rather than an empty tag, e.g. a null
	 * currency leaves out CURRENCY.
	 */
	private void write(String element, String value) throws XMLStreamException {
		if (!StringUtils.isEmpty(value)) {
			writer.writeStartElement(element);
			writer.writeCharacters(value);
			writer.writeEndElement();
		}
	}

	private void orderHeader(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_HEADER");

		controlInfo(document);

		orderInfo(document);

		writer.writeEndElement();
	}

	private void controlInfo(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("CONTROL_INFO");
		// Local date and time in ISO form without a zone offset.
		write("GENERATION_DATE", LocalDateTime.now().toString());
		writer.writeEndElement();
	}

	private void orderInfo(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_INFO");

		orderId(document);

		// Midnight prints without seconds, giving the form yyyy-MM-ddT00:00; document.date must be
		// set.
		write("ORDER_DATE", document.date.atStartOfDay().toString());
		write("LANGUAGE", "ger");

		parties(document);

		customerOrderReference(document);

		orderPartiesReference(document);
		
		write("CURRENCY", document.currency);

		writer.writeEndElement();
	}

	private void orderId(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_ID");
		// document.id is unboxed, so the document must already have an id.
		writer.writeCharacters(Integer.toString(document.id));
		writer.writeEndElement();
	}

	private void parties(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("PARTIES");

		party(document, PartyRole.buyer);
		party(document, PartyRole.supplier);

		writer.writeEndElement();
	}

	/**
	 * For a Purchase the buyer is the own company and the supplier the document's address; for a
	 * Sale the roles swap. Any other document type gets no ADDRESS element.
	 */
	private void party(BusinessDocument<?, ?> document, PartyRole partyRole) throws XMLStreamException {
		writer.writeStartElement("PARTY");

		boolean isPurchase = document instanceof Purchase;
		boolean isSale = document instanceof Sale;

		partyId(document, PartyIdType.buyer_specific, "42");
		partyId(document, PartyIdType.gln, "todo");
		write("PARTY_ROLE", partyRole.name());
		
		if ((partyRole == PartyRole.buyer && isPurchase) || (partyRole == PartyRole.supplier && isSale)) {
			address(Settings.get().postal, Settings.get().email);
		} else if ((partyRole == PartyRole.buyer && isSale) || (partyRole == PartyRole.supplier && isPurchase)) {
			address(Address.of(document.address), document.email);
		}

		writer.writeEndElement();
	}

	private void partyId(BusinessDocument<?, ?> document, PartyIdType partyIdType, String value) throws XMLStreamException {
		writer.writeStartElement("PARTY_ID");
		
		writer.writeAttribute("type", partyIdType.name());
		
		writer.writeCharacters(value);

		writer.writeEndElement();
	}

	/**
	 * Each field goes through write, so empty parts of the address are left out.
	 */
	private void address(Address address, String email) throws XMLStreamException {
		writer.writeStartElement("ADDRESS");
		
		write("NAME", address.names);
		write("STREET", address.street);
		write("ZIP", address.zip);
		write("CITY", address.city);
		write("COUNTRY_CODED", address.country);
		write("EMAIL", email);
		
		writer.writeEndElement();
	}

	private void customerOrderReference(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("CUSTOMER_ORDER_REFERENCE");
		
		write("ORDER_ID", Integer.toString(document.id));
		
		writer.writeEndElement();
	}
	
	private void orderPartiesReference(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_PARTIES_REFERENCE");
		
		write("BUYER_IDREF", Integer.toString(document.id));
		write("SUPPLIER_IDREF", Integer.toString(document.id));
		
		writer.writeEndElement();
	}
	
	private void orderItemList(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_ITEM_LIST");

		// One ORDER_ITEM per position, in list order.
		for (BusinessPosition<?, ?> position : document.positions) {
			orderItem(document, position);
		}

		writer.writeEndElement();
	}
	
	private void orderItem(BusinessDocument<?, ?> document, BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("ORDER_ITEM");
		
		write("LINE_ITEM_ID", position.getPositionText());
		
		productId(position);

		// toPlainString avoids exponent notation, e.g. 1E+1 is written as "10"; qty must not be
		// null.
		write("QUANTITY", position.qty.toPlainString());
		write("ORDER_UNIT", position.article.articleBase.articleUnit.id);
		
		productPriceFix(position);
		
		// Only sale positions get PRICE_LINE_AMOUNT; purchase positions write none.
		if (position instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) position;
			write("PRICE_LINE_AMOUNT", salePosition.value.toPlainString());
		}
		
		writer.writeEndElement();
	}

	private void productId(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("PRODUCT_ID");
		
		write("SUPPLIER_PID", position.article.number);
		write("INTERNATIONAL_PID", position.article.barcode);
		write("DESCRIPTION_SHORT", position.text);
		
		writer.writeEndElement();
	}

	private void productPriceFix(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("PRODUCT_PRICE_FIX");
		
		write("PRICE_AMOUNT", position.getPrice(false).toPlainString());
		
		taxDetailsFix(position);
		
		writer.writeEndElement();
	}

	private void taxDetailsFix(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("TAX_DETAILS_FIX");
		
		write("TAX_TYPE", "vat");
		write("TAX", position.vatPercent.toPlainString());
		// The tax amount is getPrice(true) minus getPrice(false), e.g. 10.77 and 10.00 give
		// "0.77".
		write("TAX_AMOUNT", position.getPrice(true).subtract(position.getPrice(false)).toPlainString());
		
		writer.writeEndElement();
	}

	private void orderSummary(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_SUMMARY");
		
		// Counts positions, not quantities, e.g. three positions of five pieces each give "3".
		write("TOTAL_ITEM_NUM", Integer.toString(document.positions.size()));
		write("TOTAL_AMOUNT", document.value.toPlainString());
		
		writer.writeEndElement();
	}
}
