/*
 * Inserts every exchange rate read from the exchangeRates.xml resource beside this class and
 * returns how many were inserted; on any exception it prints the error and returns 0, whatever was
 * inserted before it.
 */
package lish.backend.sync.common;

import lish.model.common.ExchangeRate;

import org.minimalj.transaction.Transaction;

public class ImportExampleExchangeRatesTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		try (ExchangeRateReader reader = new ExchangeRateReader(ImportExampleExchangeRatesTransaction.class.getResourceAsStream("exchangeRates.xml"))) {
			reader.read();
			int count = 0;
			for (ExchangeRate exchangeRate : reader.getExchangeRates()) {
				repository().insert(exchangeRate);
				count++;
			}
			return count;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return 0;
	}

}
