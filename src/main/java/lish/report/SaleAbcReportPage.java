/*
 * Shows an ABC analysis of sales: a table of customers, articles, article groups, sales categories
 * or brands, ranked by sales value with shares and running totals. The filter form at the top
 * holds the grouping and the date range, and each change refreshes the page. A refresh makes load
 * run AbcReportItemLoader with the filter and pass the rows through createReport. For the article
 * and customer groupings the text cell links to the article or person page.
 */
package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.backend.report.AbcReportItemLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.Codes;

public class SaleAbcReportPage extends TablePage<SaleAbcReportPage.AbcReportItem> {

	private final AbcReportFilter filter = new AbcReportFilter();
	
	protected Frontend.FormContent getOverview() {
		Form<AbcReportFilter> form = new Form<>(3);
		form.line(AbcReportFilter.$.grouping, AbcReportFilter.$.from, AbcReportFilter.$.to);
		form.setChangeListener(source -> refresh());
		
		form.setObject(filter);
		
		return form.getContent();
	}
	
	@Override
	protected Object[] getColumns() {
		Column<AbcReportItem, String> textColumn = new Column<AbcReportItem, String>(AbcReportItem.$.text) {
			@Override
			public boolean isLink(AbcReportItem item, String value) {
				// Links only when the row has an id and the grouping is article or customer, the
				// two cases run can open.
				if ((filter.grouping != AbcReportGrouping.article && filter.grouping != AbcReportGrouping.customer) || item.groupId == null) { 
					return false;
				} else {
					return true;
				}
			}
			
			@Override
			public void run(AbcReportItem item) {
				// Any grouping other than article is treated as a person id here; isLink limits
				// this to customer rows.
				if (filter.grouping == AbcReportGrouping.article) {
					List<ArticleView> articles = Backend.execute(new ArticleLoader(item.groupId));
					if (!articles.isEmpty()) {
						Frontend.show(new ArticlePage(articles.get(0), null));
					}
				} else {
					Person person = Backend.read(Person.class, item.groupId);
					if (person != null) {
						Frontend.show(new PersonPage(person));
					}
				}
			}
		};
		
		return new Object[] {
				AbcReportItem.$.rank,
				textColumn,
				AbcReportItem.$.qty,
				AbcReportItem.$.value,
				AbcReportItem.$.percent,
				AbcReportItem.$.sum,
				AbcReportItem.$.sumPercent
			};
	}
	
	@Override
	protected List<AbcReportItem> load() {
		List<AbcReportItem> items = Backend.execute(new AbcReportItemLoader(filter));
		items = createReport(items);
		return items;
	}
	
	private List<AbcReportItem> createReport(List<AbcReportItem> items) {
		// Negative or missing values count as zero, so no row carries a negative or null value
		// into sorting and summing.
		if (filter.grouping != AbcReportGrouping.articleGroup) {
			for (AbcReportItem item : items) {
				item.value = item.value != null ? item.value.max(BigDecimal.ZERO) : BigDecimal.ZERO;
			}
			
			if (filter.grouping == AbcReportGrouping.salesCategory) {
				for (AbcReportItem item : items) {
					SalesCategory salesCategory = Codes.get(SalesCategory.class, item.groupId);
					item.text = salesCategory != null ? salesCategory.name : "";
				}
			} else if (filter.grouping == AbcReportGrouping.articleBrand) {
				// Drops the cached brands so that the lookup below reads the current brand codes.
				Codes.invalidateCodeCache(ArticleBrand.class);
				for (AbcReportItem item : items) {
					ArticleBrand articleBrand = Codes.get(ArticleBrand.class, item.groupId);
					item.text = articleBrand != null ? articleBrand.name : "";
				}
			}

			items = new ArrayList<>(items);
		} else {
			// Werte jeweils auf der obersten Artikelgruppe zusammenzählen
			Map<Object, AbcReportItem> itemsByGroup = new HashMap<>();
			items.forEach(reportItem -> {
				// Each item is added to the row of its topmost ancestor group. Items whose group
				// code is not found share one row keyed by null with empty text. Values are not
				// clamped in this branch, so negative values lower the group total.
				ArticleGroup articleGroup = Codes.get(ArticleGroup.class, reportItem.groupId);
				if (articleGroup != null) {
					for (; articleGroup.parent != null; articleGroup = articleGroup.parent);
				}
				final ArticleGroup rootGroup = articleGroup;				
				AbcReportItem itemForGroup = itemsByGroup.computeIfAbsent(articleGroup, group -> {
					AbcReportItem newItem = new AbcReportItem();
					newItem.value = BigDecimal.ZERO;
					newItem.text = rootGroup != null ? rootGroup.name : "";
					return newItem;
				});
				itemForGroup.value = itemForGroup.value.add(reportItem.value);
			});
			items = new ArrayList<>(itemsByGroup.values());
		}
		
		// Sorting ascending and then reversing puts the largest value first.
		items.sort(Comparator.comparing(i -> i.value));
		Collections.reverse(items);

		// Ranks start at 1 and sum holds the running total; e.g. values 100, 60 and 40 get sums
		// 100, 160 and 200. After the loop sum is the grand total of 200, which gives sumPercent
		// values of 50.00, 80.00 and 100.00 below.
		int rank = 1;
		BigDecimal sum = BigDecimal.ZERO;
		for (AbcReportItem item : items) {
			item.rank = rank++;
			sum = item.sum = sum.add(item.value);
		}
		
		// Nochmal über die Items iterieren weil jetzt das Total bekannt ist
		for (AbcReportItem item : items) {
			// This yields percentages with two decimals. For example, a value of 25 with a total
			// of 200 gives 0.1250, scaled to 12.50. A total of zero gives percentages of zero.
			item.percent = sum.signum() == 0 ? BigDecimal.ZERO : item.value.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
			item.sumPercent = sum.signum() == 0 ? BigDecimal.ZERO : item.sum.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
		}
		return items;
	}

	public static enum AbcReportGrouping {
		customer,
		articleGroup,
		salesCategory,
		article, 
		articleBrand
	}
	
	/**
	 * Filter shared by the form and the loader; the date range defaults to the year up to today,
	 * and grouping is a required field.
	 */
	public static class AbcReportFilter {
		public static final AbcReportFilter $ = Keys.of(AbcReportFilter.class);
		
		public LocalDate from = LocalDate.now().minusYears(1);
		public LocalDate to = LocalDate.now();
		
		@NotEmpty
		public AbcReportGrouping grouping;
	}
	
	public static class AbcReportItem {
		public static final AbcReportItem $ = Keys.of(AbcReportItem.class);
		
		/**
		 * Id of the customer, article, article group, sales category or brand the row stands for,
		 * depending on the grouping; it stays null on merged article-group rows.
		 */
		public Integer groupId;
		
		@Size(255)
		@NotEmpty
		@Width(400)
		public String text;

		@Decimal(value = 3, minDecimals = 0)
		@Width(50)
		public BigDecimal qty;

		@Decimal(2)
		@Width(70)
		public BigDecimal value;
		
		@Decimal(2)
		@Width(70)
		public BigDecimal sum;
		
		@Decimal(2)
		@Width(50)
		public BigDecimal percent;

		@Decimal(2)
		@Width(50)
		public BigDecimal sumPercent;

		public Integer rank;
	}
	
}
