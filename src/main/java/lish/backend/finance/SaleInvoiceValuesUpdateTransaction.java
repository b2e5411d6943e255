/*
 * Recomputes the invoiced and paid totals of one sale from the invoice lines that reference it,
 * and stores them on the sale. Invoiced counts lines of invoices in status open, partly or paid;
 * paid counts only paid invoices. A SQL repository sums in the database, while any other
 * repository loads the invoices of each status and sums them in memory. updateForInvoice runs this
 * once for each distinct sale of an invoice.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record SaleInvoiceValuesUpdateTransaction(Integer saleId) implements Transaction<Void> {

	public SaleInvoiceValuesUpdateTransaction {
		Objects.requireNonNull(saleId);
	}
	
	@Override
	public Void execute() {
		BigDecimal valueInvoiced, valuePaid;
		if (repository() instanceof SqlRepository sqlRepository) {
			String query = "SELECT SUM(sa." + $(InvoiceSale.$.value) + ") FROM " + $(Invoice.$.sales) + " sa, " + $(Invoice.class) 
					+ " i WHERE (i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ?)" 
					+ " AND sa.id = i.id AND " + $(InvoiceSale.$.sale) + " = ?";
			valueInvoiced = sqlRepository.execute(BigDecimal.class, query, Invoice.InvoiceStatus.open, Invoice.InvoiceStatus.partly, Invoice.InvoiceStatus.paid, saleId);
			// The same three-placeholder query is reused by passing paid three times, which limits
			// it to paid invoices.
			valuePaid = sqlRepository.execute(BigDecimal.class, query, Invoice.InvoiceStatus.paid, Invoice.InvoiceStatus.paid, Invoice.InvoiceStatus.paid,  saleId);
		} else {
			valueInvoiced = sum(Invoice.InvoiceStatus.open).add(sum(Invoice.InvoiceStatus.partly)).add(sum(Invoice.InvoiceStatus.paid));
			valuePaid = sum(Invoice.InvoiceStatus.paid);
		}
		Sale sale = read(Sale.class, saleId);
		// SQL SUM over no matching rows yields null, so a sale without such invoices gets zero
		// instead.
		sale.valueInvoiced = valueInvoiced != null ? valueInvoiced : BigDecimal.ZERO;
		sale.valuePaid = valuePaid != null ? valuePaid : BigDecimal.ZERO;
		repository().update(sale);
		return null;
	}


	private BigDecimal sum(Invoice.InvoiceStatus status) {
		List<Invoice> invoices = repository().find(Invoice.class, By.field(Invoice.$.status, status));
		BigDecimal sum = BigDecimal.ZERO;
		for (Invoice invoice : invoices) {
			for (InvoiceSale invoiceSale: invoice.sales) {
				// A sale referenced by several lines of one invoice adds the value of each line.
				if (invoiceSale.sale.id.equals(saleId)) {
					sum = sum.add(invoiceSale.value);
				}
			}
		}		
		return sum;
	}
	
	
	public static void updateForInvoice(Invoice invoice) {
		// Collected into a set so that a sale on several lines of the invoice is recomputed only
		// once.
		Set<Integer> saleIds = invoice.sales.stream().map(s -> s.sale.id).collect(Collectors.toSet());
		saleIds.forEach(saleId -> new SaleInvoiceValuesUpdateTransaction(saleId).execute());
	}

}
