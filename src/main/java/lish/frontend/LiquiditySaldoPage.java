/*
 * Renders a balance chart for the last month by filling the liquiditySaldo.html template next to
 * this class. getHtml runs the balance report from one month back to today and replaces LABELS
 * with the quoted formatted dates and DATA with the matching balances. Both arrays are built in
 * report order, so they line up index by index.
 */
package lish.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.report.LiquiditySaldoReportLoader;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.DateUtils;
import org.minimalj.util.resources.Resources;

public class LiquiditySaldoPage extends HtmlPage {

	public LiquiditySaldoPage() {
		super(null);
		title(Resources.getString("LiquiditySaldoPage"));
	}

	@Override
	protected String getHtml() {
		try (InputStream is = LiquiditySaldoPage.class.getResourceAsStream("liquiditySaldo.html")) {
			String html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusMonths(1), LocalDate.now()));
			html = html.replace("LABELS", labels(liquiditySaldo));
			html = html.replace("DATA", saldo(liquiditySaldo));
			return html;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String labels(List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo) {
		// Each label is the item's date formatted by DateUtils and wrapped in single quotes,
		// giving a string array literal such as ['a','b'].
		return liquiditySaldo.stream().map(i -> "'" + DateUtils.format(i.date) + "'").collect(Collectors.joining(",", "[", "]"));
	}

	private static String saldo(List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo) {
		// toPlainString keeps balances free of exponent notation; an empty report yields [].
		return liquiditySaldo.stream().map(i -> i.saldo.toPlainString()).collect(Collectors.joining(",", "[", "]"));
	}
}
