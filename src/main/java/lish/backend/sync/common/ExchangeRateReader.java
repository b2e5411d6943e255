/*
 * Reads exchange rates from XML with a wechselkurse root into a list of ExchangeRate objects.
 * read() walks the root, then each devise element, building one rate from its code attribute and
 * its land_de, waehrung and kurs children. A rate is kept only when both a currency and a rate
 * were found. Callers construct the reader with a stream, call read() once, then take the list
 * from getExchangeRates().
 */
package lish.backend.sync.common;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.common.ExchangeRate;

import org.minimalj.util.StringUtils;

/**
 * Liest die Devisenkurse im XML Format des BAZG (Bundesamt für Zoll und Grenzsicherheit):
 * <pre>
 * &lt;wechselkurse&gt;
 *   &lt;datum&gt;..&lt;/datum&gt;
 *   &lt;devise code="eur"&gt;
 *     &lt;land_de&gt;Europäische Währungsunion&lt;/land_de&gt;
 *     &lt;waehrung&gt;1 EUR&lt;/waehrung&gt;
 *     &lt;kurs&gt;0.94130&lt;/kurs&gt;
 *   &lt;/devise&gt;
 * &lt;/wechselkurse&gt;
 * </pre>
 * Die Zahl vor der Währung in waehrung wird zum factor (z.B. 100 JPY).
 */
public class ExchangeRateReader extends AbstractXmlReader {

	/**
	 * Filled only by read(); the getter returns this same list, not a copy.
	 */
	private final List<ExchangeRate> exchangeRates = new ArrayList<>();

	public ExchangeRateReader(InputStream inputStream) {
		super(inputStream);
	}

	public List<ExchangeRate> getExchangeRates() {
		return exchangeRates;
	}

	@Override
	public void read() {
		handle(el -> {
			if ("WECHSELKURSE".equals(el)) read_WECHSELKURSE();
			else skip();
		});
	}

	private void read_WECHSELKURSE() {
		handleElement(el -> {
			if ("DEVISE".equals(name(el))) {
				// The code attribute is taken here, before read_DEVISE consumes the element's
				// children; it is only a first guess that waehrung may replace.
				ExchangeRate exchangeRate = read_DEVISE(attribute(el, "code"));
				// A devise without a kurs, or with no currency from either the attribute or
				// waehrung, is dropped silently.
				if (exchangeRate.currency != null && exchangeRate.rate != null) {
					exchangeRates.add(exchangeRate);
				}
			} else skip();
		});
	}

	private ExchangeRate read_DEVISE(String code) {
		ExchangeRate exchangeRate = new ExchangeRate();
		if (!StringUtils.isEmpty(code)) {
			// Locale.ROOT keeps the upper-casing independent of the server locale, so "eur" always
			// becomes "EUR".
			exchangeRate.currency = code.trim().toUpperCase(Locale.ROOT);
		}
		handle(el -> {
			if ("LAND_DE".equals(el)) exchangeRate.country = readString();
			else if ("WAEHRUNG".equals(el)) read_WAEHRUNG(exchangeRate);
			else if ("KURS".equals(el)) exchangeRate.rate = readBigDecimal();
			else skip();
		});
		return exchangeRate;
	}

	private void read_WAEHRUNG(ExchangeRate exchangeRate) {
		String waehrung = readString();
		if (StringUtils.isEmpty(waehrung)) return;
		// Example: "100 JPY" splits into ["100", "JPY"], giving factor 100 and currency JPY,
		// overriding the code attribute. A single token such as "EUR" sets the currency only when
		// the attribute gave none. Three or more tokens change nothing. A first token that is not
		// an integer makes Integer.valueOf throw NumberFormatException.
		String[] parts = waehrung.trim().split("\\s+");
		if (parts.length == 2) {
			exchangeRate.factor = Integer.valueOf(parts[0]);
			exchangeRate.currency = parts[1].toUpperCase(Locale.ROOT);
		} else if (exchangeRate.currency == null) {
			exchangeRate.currency = parts[0].toUpperCase(Locale.ROOT);
		}
	}
}
