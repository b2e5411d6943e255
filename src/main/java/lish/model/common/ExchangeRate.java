package lish.model.common;

import java.math.BigDecimal;
import java.math.MathContext;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class ExchangeRate extends DboBase implements org.minimalj.model.Code, Rendering {
	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);

	public static final int SIZE = 50;

	public Integer id;

	@Size(3)
	@NotEmpty
	public String currency;
	
	@Size(255)
	public String country;

	@NotEmpty
	public Integer factor = 1;
	
	@Decimal(6)
	@NotEmpty
	@Size(12)
	public BigDecimal rate;

	@Override
	public CharSequence render() {
		return currency + ": " + Rendering.render(rate, Keys.getProperty($.rate));
	}
	
	public Criteria active() {
		return By.ALL;
	}
	
	/**
	 * The stored rate is for factor units, so it is divided by factor; with rate 0.58720 and factor
	 * 100 (100 JPY) the result is 0.0058720 per unit.
	 * An unknown currency yields ONE, but an empty currency yields null.
	 */
	public static BigDecimal get(String currency) {
		if (!StringUtils.isEmpty(currency)) {
			return Codes.get(ExchangeRate.class).stream().filter(x -> currency.equals(x.currency)).findFirst().map(x -> x.rate.divide(BigDecimal.valueOf(x.factor), MathContext.DECIMAL64)).orElse(BigDecimal.ONE);
		} else {
			return null;
		}
	}
}
