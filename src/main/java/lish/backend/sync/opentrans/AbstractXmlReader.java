/*
 * Base for pull readers over XML with StAX: a subclass implements read and walks the document with
 * handle or handleElement for the children of the current element and with the read helpers for
 * text content. Every helper pulls from the one shared XMLEventReader, so each call carries on
 * where the previous one stopped. handle returns at the first end element it meets, which is the
 * enclosing element's end only if each callback consumes its child completely. Both constructors
 * switch off external entities before creating the reader.
 */
package lish.backend.sync.opentrans;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.minimalj.util.StringUtils;

public abstract class AbstractXmlReader implements AutoCloseable {
	protected static final Logger LOG = Logger.getLogger(BmeCatReader.class.getName());

	private final XMLEventReader xml;

	public AbstractXmlReader(InputStream inputStream) {
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// With external entities off, entity references to outside resources are not loaded
			// while parsing.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xml = inputFactory.createXMLEventReader(inputStream);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	public AbstractXmlReader(Reader reader) {
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xml = inputFactory.createXMLEventReader(reader);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The map from three-letter ISO 639-2 codes to locales is rebuilt on each call, e.g. "eng"
	 * gives "en"; iso3 must be a code that Locale knows, since the lookup result is used without a
	 * null check.
	 */
	protected static String convertISO639_2(String iso3) {
		String[] languages = Locale.getISOLanguages();
		Map<String, Locale> localeMap = new HashMap<>(languages.length);
		for (String language : languages) {
			Locale locale = new Locale(language);
			localeMap.put(locale.getISO3Language(), locale);
		}
		return localeMap.get(iso3).getLanguage();
	}

	@Override
	public void close() {
		if (xml != null) {
			try {
				xml.close();
			} catch (XMLStreamException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public abstract void read();

	/**
	 * The consumer gets the upper-cased local name of each child start element and must read that
	 * child up to its end tag, e.g. with readString or skip; otherwise the child's end tag ends
	 * this loop. Text between children is discarded, and the end of the stream also returns.
	 */
	protected void handle(Consumer<String> consumer) {
		try {
			while (xml.hasNext()) {
				XMLEvent event = xml.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();

					consumer.accept(name(startElement));
				} else if (event.isEndElement()) {
					return;
				}
			}
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Works like handle but passes the StartElement itself, so the callback can read attributes
	 * and the namespace.
	 */
	protected void handleElement(Consumer<StartElement> consumer) {
		try {
			while (xml.hasNext()) {
				XMLEvent event = xml.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();

					consumer.accept(startElement);
				} else if (event.isEndElement()) {
					return;
				}
			}
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Upper-casing lets callers compare with upper-case names whatever the case in the file; the
	 * prefix is dropped.
	 */
	protected String name(StartElement startElement) {
		return startElement.getName().getLocalPart().toUpperCase();
	}

	protected String namespaceURI(StartElement startElement) {
		return startElement.getName().getNamespaceURI();
	}

	/**
	 * The QName has no namespace, so only attributes without a prefix match; null when absent.
	 */
	protected String attribute(StartElement startElement, String localName) {
		Attribute attribute = startElement.getAttributeByName(new QName(localName));
		return attribute != null ? attribute.getValue() : null;
	}
	
	protected boolean hasAttribute(StartElement startElement, String localName) {
		Attribute attribute = startElement.getAttributeByName(new QName(localName));
		if (attribute != null) {
			return true;
		}
		return false;
	}

	/**
	 * Joins the trimmed text pieces until the next end element, which is consumed, e.g. "<A> x
	 * </A>" gives "x" and "<A/>" gives null. A nested child's start is passed over and its end tag
	 * ends the read, so this suits text-only elements.
	 */
	protected String readString() {
		String result = null;
		try {
			while (xml.hasNext()) {
				XMLEvent event = xml.nextEvent();
				if (event.isCharacters()) {
					if (result == null) {
						result = event.asCharacters().getData().trim();
					} else {
						result = result + event.asCharacters().getData().trim();
					}
				} else if (event.isEndElement()) {
					return result;
				}
			}
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
		return result;
	}

	/**
	 * Only a plain decimal with a point parses; empty text and unparsable text both yield null.
	 */
	protected BigDecimal readBigDecimal() {
		String s = readString();
		if (!StringUtils.isEmpty(s)) {
			try {
				return new BigDecimal(s);
			} catch (NumberFormatException e) {
				// z.B. "44,040" wird nicht erkannt
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Empty or non-integer text such as "12.0" yields null.
	 */
	protected Integer readInteger() {
		String s = readString();
		if (!StringUtils.isEmpty(s)) {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Unlike the number helpers, text in any other format throws DateTimeParseException instead of
	 * returning null.
	 */
	protected LocalDate readDate() {
		String s = readString();
		if (!StringUtils.isEmpty(s)) {
			// Zeitanteil abschneiden, z.B. 2023-01-10T00:00:00.000
			int index = s.indexOf('T');
			if (index > 0) {
				s = s.substring(0, index);
			}
			return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
		} else {
			return null;
		}
	}

	/**
	 * Needs both date and time; a date alone or a value with a zone offset throws
	 * DateTimeParseException.
	 */
	protected LocalDateTime readDateTime() {
		String s = readString();
		if (!StringUtils.isEmpty(s)) {
			// Leerzeichen als Trenner zwischen Datum und Zeit erlauben, z.B. 2023-04-24 12:43:00
			s = s.replace(' ', 'T');
			return LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		} else {
			return null;
		}
	}

	/**
	 * Consumes the content of the element whose start was just read: each child is skipped
	 * recursively, and the loop stops at this element's own end tag.
	 */
	protected void skip() {
		handle(elementName -> {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Skipping XML Element: " + elementName);
			}
			skip();
		});
	}

	/**
	 * Records the upper-cased root element name and its namespace URI; both stay null if the input
	 * has no element.
	 */
	public static class FirstTagReader extends AbstractXmlReader {

		private String firstTag;
		private String namespaceURI;

		public String getFirstTag() {
			return firstTag;
		}

		public String getNamespaceURI() {
			return namespaceURI;
		}

		public FirstTagReader(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public void read() {
			// The consumer sees every start element before the first end element, as the root's
			// content is not consumed; only the first one, the root element, is kept.
			handleElement(element -> {
				if (this.firstTag == null) {
					this.firstTag = name(element);
					this.namespaceURI = namespaceURI(element);
				}
			});
		}
	}

}
