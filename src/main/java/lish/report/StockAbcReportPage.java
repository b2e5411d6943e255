/*
 * Builds a table that ranks articles, or groups of articles, by stock value, which is price times
 * quantity, from highest to lowest. Each row also shows a running total and the percentage of the
 * grand total. The overview form edits the shared filter, and every change calls refresh, which
 * runs load. load fetches articles through ArticleLoader with that filter, turns them into rows
 * and gives them to createReport. createReport totals, merges, sorts and ranks the rows.
 */
package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.article.ArticleTablePage;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;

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

public class StockAbcReportPage extends TablePage<StockAbcReportPage.AbcReportItem> {

	/**
	 * The form edits this object and load passes it to ArticleLoader, so the grouping and the
	 * inherited article filter fields set in the form apply on the next load.
	 */
	private final AbcReportFilter filter = new AbcReportFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AbcReportFilter> form = new Form<>(2);
		form.line(AbcReportFilter.$.grouping, AbcReportFilter.$.showInactive);
		form.setChangeListener(s -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		Column<AbcReportItem, String> nameColumn = new Column<AbcReportItem, String>(AbcReportItem.$.name) {
			@Override
			public boolean isLink(AbcReportItem object, String value) {
				return object.group instanceof ArticleView;
			}

			@Override
			public void run(AbcReportItem object) {
				Frontend.show(new ArticlePage((ArticleView) object.group, null));
			}
		};

		return new Object[] { AbcReportItem.$.rank, nameColumn, AbcReportItem.$.price, AbcReportItem.$.qty, AbcReportItem.$.totalCost, AbcReportItem.$.percent, AbcReportItem.$.sum, AbcReportItem.$.sumPercent };
	}

	@Override
	protected List<AbcReportItem> load() {
		List<AbcReportItem> items = new ArrayList<>();
		// With no grouping chosen nothing is loaded and the table stays empty.
		if (filter.grouping != null) {
			List<ArticleView> articles = Backend.execute(new ArticleLoader(filter));
			// Articles without qty or price are dropped because totalCost needs both. The result
			// is copied into an ArrayList because toList() is unmodifiable and createReport sorts
			// the list in place.
			items = new ArrayList<>(articles.stream().filter(a -> a.qty != null && a.price != null).map(
			        a -> {
				        AbcReportItem item = new AbcReportItem();
				        item.name = a.name;
				        item.price = a.price;
				        item.qty = a.qty;
				        item.group = getGroup(a, filter.grouping);
				        return item;
				 }).toList());
			items = createReport(items);
		}
		return items;
	}

	private List<AbcReportItem> createReport(List<AbcReportItem> items) {
		// Each task writes only its own item's field. Example: price 2.50 and qty 4 give totalCost
		// 10.00.
		items.parallelStream().forEach(i -> i.totalCost = i.price.multiply(i.qty));
		if (filter.grouping != AbcReportGrouping.article) {
			// Rows with the same group key are merged into one row that sums their totalCost. The
			// key can be null, for an article with no article group or no sales category, and
			// HashMap accepts that, so such articles share one row. A merged row gets a name only
			// when its key is an ArticleGroup; price, qty and group stay null.
			Map<Object, AbcReportItem> itemsByGroup = new HashMap<>();
			items.forEach(i -> {
				AbcReportItem itemForGroup = itemsByGroup.computeIfAbsent(i.group, g -> {
					AbcReportItem ai = new AbcReportItem();
					ai.totalCost = BigDecimal.ZERO;
					if (g instanceof ArticleGroup ag) {
						ai.name = ag.getPathWithName();
					}
					return ai;
				});
				itemForGroup.totalCost = itemForGroup.totalCost.add(i.totalCost);
			});
			items = new ArrayList<>(itemsByGroup.values());
		}

		// Sorting ascending and then reversing gives descending order, so rank 1 is the largest
		// cost; equal totals end up in the reverse of their sorted order.
		items.sort(Comparator.comparing(i -> i.totalCost));
		Collections.reverse(items);
		int no = 1;
		BigDecimal sum = BigDecimal.ZERO;
		for (AbcReportItem i : items) {
			i.rank = no++;
			// sum is a running total, so after this loop it holds the grand total that the
			// percentages below divide by.
			i.sum = (sum = sum.add(i.totalCost));
		}
		for (AbcReportItem i : items) {
			// Percentages are taken against the grand total, so the last row's sumPercent is about
			// 100. Example: costs 60, 30, 10 give percent 60, 30, 10 and sumPercent 60, 90, 100.
			// If every total is zero, the percentages are zero.
			i.percent = sum.signum() == 0 ? BigDecimal.ZERO : i.totalCost.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
			i.sumPercent = sum.signum() == 0 ? BigDecimal.ZERO : i.sum.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
		}

		return items;
	}

	/**
	 * For the three group levels, the group is picked by index in the article's group path, and
	 * shorter paths fall back to their last reachable entry. Example: articleGroup3 on a path of
	 * size 2 returns index 1; articleGroup2 on a path of size 5 also returns index 1;
	 * articleGroup1 always returns index 0. Articles without an article group give null.
	 */
	private Object getGroup(ArticleView article, AbcReportGrouping groupBy) {
		if (groupBy == AbcReportGrouping.articleGroup1 || groupBy == AbcReportGrouping.articleGroup2 || groupBy == AbcReportGrouping.articleGroup3) {
			if (article.articleGroup != null) {
				List<ArticleGroup> path = article.articleGroup.getGroupPath();
				if (groupBy == AbcReportGrouping.articleGroup1 || path.size() <= 1) {
					return path.get(0);
				} else if (groupBy == AbcReportGrouping.articleGroup2 || path.size() <= 2) {
					return path.get(1);
				} else {
					return path.get(2);
				}
			} else {
				return null;
			}
		} else if (groupBy == AbcReportGrouping.salesCategory) {
			return article.salesCategory;
		} else if (groupBy == AbcReportGrouping.article) {
			return article;
		} else {
			return null;
		}
	}

	/**
	 * One table row: either a single article, or a sum of the articles that share a group key.
	 */
	public static class AbcReportItem {
		public static final AbcReportItem $ = Keys.of(AbcReportItem.class);

		/**
		 * The key for merging rows; for article grouping it is the ArticleView, which the name
		 * column uses to open the article.
		 */
		public Object group;

		@Size(255)
		@NotEmpty
		@Width(250)
		public String name;

		@Decimal(value = 3, minDecimals = 0)
		@Width(50)
		public BigDecimal qty;

		@Decimal(2)
		@Width(70)
		public BigDecimal price;

		@Decimal(2)
		@Width(70)
		public BigDecimal totalCost;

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

	public enum AbcReportGrouping {
		articleGroup1, articleGroup2, articleGroup3, article, salesCategory;
	}

	/**
	 * Inherits the article filter fields, so the same object can be passed straight to
	 * ArticleLoader.
	 */
	public static class AbcReportFilter extends ArticleTablePage.ArticleFilter {
		public static final AbcReportFilter $ = Keys.of(AbcReportFilter.class);

		@NotEmpty
		public AbcReportGrouping grouping;
	}

}
