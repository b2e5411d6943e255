/*
 * Carries the data shown for one article in detail: the article with its stock quantities, the
 * purchase and sale lines that involve it, and sales summed per month. The nested classes render
 * single rows of those lists as text.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.model.document.DocumentStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.stock.StockQtyView;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

public class ArticleDetailView {

	public static final ArticleDetailView $ = Keys.of(ArticleDetailView.class);
	
	public Integer articleId;
	
	public Article article;
	
	public List<StockQtyView> stockQtyList;
	
	public List<ArticeDetailDocument> purchases;

	public List<ArticeDetailDocument> sales;
	
	public List<ArticeDetailSaleMonthly> monthlySales;
	

	/**
	 * One purchase or sale line for the article, with the counterparty's name.
	 */
	public static class ArticeDetailDocument implements Rendering {
		
		public static final ArticeDetailDocument $ = Keys.of(ArticeDetailDocument.class);

		public Integer id;
		public LocalDate date;
		
		@Size(100)
		public String name;

		@Size(60)
		public String firstName;
		
		public Boolean isCompany = false;
		
		public Sale.SaleStatus saleStatus;
		public Purchase.PurchaseStatus purchaseStatus;
		
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;
		
		@Override
		public CharSequence render() {
			// Builds "date: qty (status) counterparty". Status comes from saleStatus when set,
			// else purchaseStatus; qty is formatted like a purchase position quantity. Companies
			// show the name only, persons "name, firstName"; an empty name leaves the counterparty
			// out.
			StringBuilder s = new StringBuilder();
			s.append(DateUtils.format(date));
			s.append(": ");
			s.append(Rendering.render(qty, Keys.getProperty(PurchasePosition.$.qty)));	
			DocumentStatus status = DocumentStatus.get((saleStatus != null) ? saleStatus : purchaseStatus);
			s.append(" (").append(Rendering.render(status)).append(") ");
			if (isCompany != null && isCompany && !StringUtils.isEmpty(name)) {
				s.append(name);
			} else if (!StringUtils.isEmpty(name)) {
				s.append(name);
				if (!StringUtils.isEmpty(firstName)) {
					s.append(", ").append(firstName);
				}
			}
			return s;
		}
	}
	

	public static class ArticeDetailSaleMonthly {

		public static final ArticeDetailSaleMonthly $ = Keys.of(ArticeDetailSaleMonthly.class);

		public LocalDate month;
		
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		/**
		 * On the key object this returns a property handle so the method can serve as a column;
		 * otherwise it gives year, zero-padded month and quantity, e.g. month 3 shows as "03".
		 */
		public String getSumByMonth() {
			if (Keys.isKeyObject(this)) {
	            return Keys.methodOf(this, "sumByMonth");			
			} else {		
				return month.getYear()
						+ " / " + (month.getMonthValue() < 10 ? "0" : "")
						+ month.getMonthValue()
						+ " : " + Rendering.render(qty, Keys.getProperty($.qty));
			}
		}
		
	}
	
	
}
