/*
 * Lightweight references to a sale or an invoice that hold only id and number and render as the
 * number; each subclass ties the shared fields to its document through View.
 */
package lish.model.document;

import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;

/**
 * Verweis auf ein Dokument, nur mit id und Nummer.
 */
public abstract class DocumentRef implements Rendering {

	public Integer id;

	@Size(255)
	public String number;

	@Override
	public CharSequence render() {
		return number;
	}

	public static class SaleRef extends DocumentRef implements View<Sale> {
		public static final SaleRef $ = Keys.of(SaleRef.class);
	}

	public static class InvoiceRef extends DocumentRef implements View<Invoice> {
		public static final InvoiceRef $ = Keys.of(InvoiceRef.class);
	}
}
