/*
 * Renders a chart of money in and out per month by filling placeholders in the liquidityInOut.html
 * template stored next to this class. getHtml runs the in/out report from five months back to
 * today. It replaces LABELS, DATA_IN and DATA_OUT with bracketed, comma-separated arrays built in
 * the same list order, so the three arrays line up index by index.
 */
package lish.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.report.LiquidityInOutReportLoader;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class LiquidityInOutPage extends HtmlPage {

	public LiquidityInOutPage() {
		super(null);
		title(Resources.getString("LiquidityInOutPage"));
	}

	@Override
	protected String getHtml() {
		// getResourceAsStream returns null when the template is not on the classpath, which would
		// fail at readAllBytes.
		try (InputStream is = LiquidityInOutPage.class.getResourceAsStream("liquidityInOut.html")) {
			String html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			List<LiquidityInOutReportLoader.LiquidityInOutReportItem> liquidityInOut = Backend.execute(new LiquidityInOutReportLoader(LocalDate.now().minusMonths(5), LocalDate.now()));
			// String.replace substitutes every occurrence of a placeholder, not just the first.
			html = html.replace("LABELS", labels(liquidityInOut));
			html = html.replace("DATA_IN", in(liquidityInOut));
			html = html.replace("DATA_OUT", out(liquidityInOut));
			return html;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String labels(List<LiquidityInOutReportLoader.LiquidityInOutReportItem> liquidityInOut) {
		// A label is the unpadded month, a slash and the year, in single quotes; an empty report
		// gives [].
		return liquidityInOut.stream().map(i -> "'" + i.date.getMonthValue() + "/" + i.date.getYear() + "'").collect(Collectors.joining(",", "[", "]"));
	}

	private static String in(List<LiquidityInOutReportLoader.LiquidityInOutReportItem> liquidityInOut) {
		// toPlainString prints amounts without exponent notation, so 1E+3 becomes 1000.
		return liquidityInOut.stream().map(i -> i.in.toPlainString()).collect(Collectors.joining(",", "[", "]"));
	}

	private static String out(List<LiquidityInOutReportLoader.LiquidityInOutReportItem> liquidityInOut) {
		return liquidityInOut.stream().map(i -> i.out.toPlainString()).collect(Collectors.joining(",", "[", "]"));
	}
}
