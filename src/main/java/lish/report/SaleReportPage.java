/*
 * Lists sales per day with quantity, value, margin and a comparison with the same day one year
 * earlier. load runs SaleReportLoader, which sums the positions of all sales that are neither
 * draft nor cancelled per sale date, newest first. It then fills each row's reference value from
 * the row dated exactly one year before. The computed columns come from getters on SaleReportItem;
 * called on the key object, these return a method key naming the fields they depend on.
 */
package lish.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.LocaleContext;

public class SaleReportPage extends TablePage<SaleReportPage.SaleReportItem> {

	private SaleReportFilter filter = new SaleReportFilter();
	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<SaleReportFilter> form = new Form<>(true, 1, 50);
		form.line(SaleReportFilter.$.grouping);
		// Grouping has only the value Tag, so a change has nothing to reload.
		form.setChangeListener(s -> {});
		
		form.setObject(filter);
		
		return form.getContent();
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] {
				SaleReportItem.$.getDayOfWeekName(),
				SaleReportItem.$.date,
				SaleReportItem.$.qty,
				SaleReportItem.$.value,
				SaleReportItem.$.getDb(),
				SaleReportItem.$.getDbPercent(),
				SaleReportItem.$.valueReference,
				SaleReportItem.$.getDiff(),
				SaleReportItem.$.getDiffPercent(),
			};
	}
	
	@Override
	protected List<SaleReportItem> load() {
		return Backend.execute(new SaleReportLoader(filter));
	}

	
	public record SaleReportLoader(SaleReportFilter filter) implements Transaction<List<SaleReportItem>> {

		@Override
		public List<SaleReportItem> execute() {
			final List<Object> parameters = new ArrayList<>();

			String query = "SELECT s.date, "
					+ "SUM(sp.qty) AS qty,"
					+ " SUM(sp." + $(SalePosition.$.value)+") AS " + $(SaleReportItem.$.value)
					+ ", SUM(sp.qty * a." + $(Article.$.purchasePrice) + ") AS " + $(SaleReportItem.$.purchasePrice)
					+ " FROM " + $(Sale.class) + " s JOIN "
					+ $(SalePosition.class) + " sp ON sp." + $(SalePosition.$.sale) +" = s.id JOIN "
							+ $(Article.class) + " a ON sp." + $(SalePosition.$.article) + " = a.id "
					+ "WHERE s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.draft)
					+ " AND s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.cancelled)
					
					+ " GROUP BY s." + $(Sale.$.date) + " ORDER BY s." + $(Sale.$.date) + " DESC";
			
			// At most 2000 date rows are loaded, and the query takes no parameters.
			List<SaleReportItem> items = sqlRepository().find(SaleReportItem.class, query, 2000, parameters.toArray());
			
			// i walks the report rows and j the candidate references in the same list. Rows are
			// sorted by date descending, so the row one year earlier lies further down and j never
			// moves back. For a row on day D, j skips rows dated after D minus one year; a row
			// exactly on that day supplies valueReference, and an older row leaves the reference
			// null.
			int i = 0, j = 0;
			
			reportLoop:
			while (i < items.size()) {
				SaleReportItem item = items.get(i); 
				while (true) {
					if (items.get(j).date.plusYears(1).compareTo(item.date) > 0) {
						// look to the next item in the reference list
						j++;
					} else {
						if (items.get(j).date.plusYears(1).compareTo(item.date) == 0) {
							item.valueReference = items.get(j).value;
						}
						// Reference checked, go to the next item in the report list
						i++;
						break;
					}
					
					// Once j runs past the end, no row is old enough, so the remaining rows keep a
					// null reference.
					if (j >= items.size()) {
						// End of reference list reached
						break reportLoop;
					}
				}
			}
		
			return items;
		}
	}
	
	public static enum SaleReportGrouping {
		Tag
	}
	
	
	public static class SaleReportFilter {
		public static final SaleReportFilter $ = Keys.of(SaleReportFilter.class);

		@NotEmpty
		public SaleReportGrouping grouping = SaleReportGrouping.Tag;
	}
	
	public static class SaleReportItem {
		public static final SaleReportItem $ = Keys.of(SaleReportItem.class);
		
		@Size(255)
		@Width(250)
		public String name;
		
		public LocalDate date;

		@Decimal(value = 3, minDecimals = 0)
		@Width(70)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;

		@Decimal(2)
		public BigDecimal valueReference;
		
		@Decimal(2)
		public BigDecimal purchasePrice;

		@Decimal(2)
		public BigDecimal db;
		
		/**
		 * Full standalone day name in the current locale.
		 */
		@Width(250)
		public String getDayOfWeekName() {
			if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "dayOfWeekName", date);
			return date.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, LocaleContext.getCurrent());
		}
		

		/**
		 * Margin as value minus purchase cost, or null if either is missing; e.g. 200 minus 150
		 * gives 50.
		 */
		@Decimal(2)
		public BigDecimal getDb() {
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "db", value, purchasePrice);
			return value != null && purchasePrice != null ? value.subtract(purchasePrice) : null;
		}
		
		/**
		 * Margin as a percentage of value; e.g. 50 of 200 gives 25.
		 */
		@Decimal(2)
		@Width(70)
		public BigDecimal getDbPercent() {
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "dbPercent", db, purchasePrice);
			return Calculation.divide(Calculation.multiply(getDb(), Calculation.HUNDRED), value);
		}

		@Decimal(2)
		public BigDecimal getDiff() {
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "diff", value, valueReference);
			return value != null && valueReference != null ? value.subtract(valueReference) : null;
		}
		
		/**
		 * Change against the reference in percent; e.g. 120 against 100 gives 20. When the
		 * reference is empty by EmptyObjects, the result is a fixed 100.
		 */
		@Decimal(2)
		@Width(70)
		public BigDecimal getDiffPercent() {
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "diffPercent", getDiff(), value);
			if (!EmptyObjects.isEmpty(valueReference)) {
				return Calculation.divide(Calculation.multiply(getDiff(), Calculation.HUNDRED), valueReference);
			} else {
				return Calculation.HUNDRED;
			}
		}		
	}
	
}
