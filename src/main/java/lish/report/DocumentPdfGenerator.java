/*
 * Renders a business or delivery document into A4 PDF bytes with OpenPDF, laid out by the tenant's
 * DocumentPrintFormat. print drives a fixed sequence that never changes order: footer sizing,
 * tenant logo and address, recipient block, subject line, base data grid, positions table, totals,
 * discount text and closing text. Absolutely positioned blocks go through ColumnText on the direct
 * content, while flowing blocks are added to the Document. Most cells come from the shared static
 * cell, right and bottomBorder helpers. For open invoices with a known bank account, the finished
 * bytes are passed to QrBillAdapter to append a QR bill.
 */
package lish.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.backend.document.SalePositionProgressLoader;
import lish.backend.stock.ProcessDeliveryTransaction;
import lish.model.address.Address;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.finance.BankAccount;
import lish.model.finance.Discount;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.PositionQtyView;
import lish.model.stock.StockItem;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class DocumentPdfGenerator {
	private static final Logger LOG = Logger.getLogger(DocumentPdfGenerator.class.getName());
	
	/**
	 * Page margin in millimetres, to be converted with mm like the DocumentPrintFormat values.
	 */
	public static final int DEFAULT_MARGIN = 20;
	private final static Font font = FontFactory.getFont(FontFactory.HELVETICA, 9);
	private final static Font headFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);
	
	/**
	 * The "#zoom=FitV" fragment is a PDF open parameter that asks the viewer to fit the page
	 * height into the window.
	 */
	public static String getSrc(Class<?> clazz, String number, String fileName) {
		return LisheaneDocumentHttpHandler.attachmentPath((User) Subject.getCurrent().getUser(), clazz, number, fileName) + "#zoom=FitV";
	}
	
	/**
	 * Converts millimetres to PDF points at 72 points per inch, e.g. mm(20) = 20 * 72 / 25.4 ≈
	 * 56.69 pt.
	 */
	public static float mm(int mm) {
		return mm * 72.0f / 25.4f;
	}
	
	/**
	 * Builds the whole PDF in memory and returns its bytes. The print format is read under the id
	 * of the current Settings, and a missing format stops printing with IllegalStateException.
	 */
	public byte[] print(Document<?,?> documentToPrint) {
		Settings settings = Settings.get();
		DocumentPrintFormat format = Backend.read(DocumentPrintFormat.class, settings.id);
		if (format == null) {
			throw new IllegalStateException();
		}
		
		try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			
			try {
				com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4);
				try {
	
					// The footer must be sized before the margins are set, because its height plus
					// footerMargin is reserved in the bottom margin so body text never runs under
					// it.
					DocumentFooter footer = new DocumentFooter(format, document);
					float footerHeight = footer.getHeight();
					if (footerHeight > 0) {
						footerHeight += mm(format.footerMargin);
					}
					
					// The first top margin is headerHeight minus marginTop, which leaves room for
					// the tenant and recipient blocks. Those blocks are drawn at absolute
					// positions and do not move the flowing text.
					document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.headerHeight - format.marginTop), mm(format.marginBottom) + footerHeight);
					PdfWriter writer = PdfWriter.getInstance(document, bout);
					// The page event is only registered when a footer table exists. onEndPage
					// relies on this, because it uses the table without a null check.
					if (footerHeight > 0) {
						writer.setPageEvent(footer);
					}
					
					document.open();
					addTenant(document, writer, format, settings);
		
					addRecipient(document, writer, format, settings, documentToPrint);
		
					addSubject(document, documentToPrint);
		
					// Restores the regular top margin for the content that follows the subject
					// line.
					document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.marginTop), mm(format.marginBottom) + footerHeight);
	
					addBaseData(document, documentToPrint);
		
					// With a header text above the positions, the positions table gets only 20 pt
					// of spacing before it instead of 50.
					boolean optimizeSpaceBeforeLines = addHeader(document, documentToPrint);			
					int smallLineSpace = optimizeSpaceBeforeLines ? 20 : 50;
		
					PdfPTable positionsTable = addPositions(documentToPrint, format);
					positionsTable.setSpacingBefore(smallLineSpace);
					document.add(positionsTable);
		
					if (documentToPrint instanceof BusinessDocument) {
						PdfPTable total = addTotal((BusinessDocument<?, ?>) documentToPrint);
						document.add(total);
					}
					
					// A discount note is printed only for invoices that are not yet paid and whose
					// discount has a non-empty text.
					Discount discount = null;
					if (documentToPrint instanceof Invoice) {
						Invoice invoice = (Invoice) documentToPrint;
						if (invoice.status != Invoice.InvoiceStatus.paid) {
							discount = invoice.discount;
						}
					}
					if (discount != null && !StringUtils.isEmpty(discount.text)) {
						Paragraph discountParagraph = new Paragraph(discount.text, font);
						discountParagraph.setAlignment(Element.ALIGN_RIGHT);
						discountParagraph.setSpacingBefore(10);
						discountParagraph.setIndentationRight(2);
						document.add(discountParagraph);
					}
		
					addFooter(document, documentToPrint);
				} finally {
					// close runs even when adding content throws, so the writer finishes writing
					// into bout before toByteArray reads it.
					document.close();
				}
			} catch (DocumentException ex) {
				Logger.getLogger(DocumentPdfGenerator.class.getName()).log(Level.SEVERE, null, ex);
				throw new RuntimeException(ex);
			}
			
			byte[] pdf = bout.toByteArray();
			
			// The QR bill needs an open invoice with a customer and an account that resolves to a
			// BankAccount. If adding it fails, the failure is only logged and the PDF without QR
			// is returned.
			if (documentToPrint instanceof Invoice) {
				Invoice invoice = (Invoice) documentToPrint;
				if (invoice.status == Invoice.InvoiceStatus.open && invoice.customer != null
						&& invoice.account != null) {
					BankAccount bankAccount = Codes.get(BankAccount.class, invoice.account.id);
					if (bankAccount != null) {
						try {
							pdf = QrBillAdapter.addQr(pdf, invoice, bankAccount, format);
						} catch (Exception qrException) {
							LOG.info("QR Rechnung konnte nicht hinzugefügt werden: " + qrException.getMessage());
						}
					}
				}
			}
			
			return pdf;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Draws the sender logo and/or address at a fixed position on the first page. It is placed on
	 * the side opposite to the recipient, so isRight is the negation of recipientRight.
	 */
	private void addTenant(com.lowagie.text.Document document, PdfWriter writer, DocumentPrintFormat format, Settings settings) throws IOException {
		if (format.logoAddressLayout == DocumentPrintFormat.LogoAddressLayout.empty) return;

		Rectangle pageSize = document.getPageSize();
		boolean isRight = !format.recipientRight;
		boolean isBeside = format.logoAddressLayout == DocumentPrintFormat.LogoAddressLayout.addressBeside;
		
		ColumnText ct = new ColumnText(writer.getDirectContent());
		
		float imageWidth = 0;
		PdfPCell logoCell = null;
		if (format.logoAddressLayout.hasLogo() && format.logo != null) {
			Image image = Image.getInstance(format.logo);
			// Scales the logo to logoHeight millimetres. For example, logoHeight 15 gives 42.52
			// pt, and an image 100 pt high is scaled to 42.52 percent. A 200 pt wide image then
			// gets imageWidth 85.04 pt.
			float percentHeight = mm(format.logoHeight) * 100 / image.getHeight();
			image.scalePercent(percentHeight);
			image.setAlignment(isRight ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
			logoCell = new PdfPCell(image);
			logoCell.setBorder(Rectangle.NO_BORDER);
			float scale = mm(format.logoHeight) / image.getHeight();
			imageWidth = image.getWidth() * scale;
		}

		PdfPCell addressCell = null;
		float addressWidth = 0;
		if (format.logoAddressLayout.hasAddress()) {
			addressCell = new PdfPCell();
			addressCell.setBorder(Rectangle.NO_BORDER);
			addressCell.setHorizontalAlignment(isRight ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
			addressCell.addElement(new Phrase(settings.name, headFont));
			if (!StringUtils.isBlank(settings.postal.street)) {
				addressCell.addElement(new Phrase(settings.postal.street, font));
			}
			if (!StringUtils.isBlank(settings.postal.getZipCity())) {
				addressCell.addElement(new Phrase(settings.postal.getZipCity(), font));
			}
			// The address column is at least 70 mm (≈198.4 pt) wide and grows to the widest of the
			// three lines plus 10 pt.
			addressWidth = mm(70);
			addressWidth = maxWidth(addressWidth, settings.name, headFont);
			addressWidth = maxWidth(addressWidth, settings.postal.street, font);
			addressWidth = maxWidth(addressWidth, settings.postal.getZipCity(), font);
		}
		
		float top = pageSize.getHeight() - format.marginTop - format.marginBottom;
		// The column is anchored to the right or left content edge and spans exactly the address
		// and logo widths.
		float left = isRight ? document.right() - addressWidth - imageWidth : document.left();
		float right = isRight ? document.right() : document.left() + addressWidth + imageWidth;
		ct.setSimpleColumn(left, document.bottom(), right, top, 0, Element.ALIGN_TOP);
		
		// The logo and address sit side by side only in the addressBeside layout, and only when
		// both cells exist. Otherwise they are stacked in one column as wide as the wider of the
		// two.
		int columns = isBeside && logoCell != null && addressCell != null ? 2 : 1;
		PdfPTable table = new PdfPTable(columns);
		table.setWidthPercentage(100);
		if (columns == 2) {
			// The width order follows the cell order: when the block is on the right, the address
			// comes first and the logo is on the outer edge.
			table.setTotalWidth(isRight ? new float[] { addressWidth, imageWidth } : new float[] { imageWidth, addressWidth } );
			if (isRight) {
				table.addCell(addressCell);
				table.addCell(logoCell);
			} else {
				table.addCell(logoCell);
				table.addCell(addressCell);
			}
		} else {
			table.setTotalWidth(new float[] { Math.max(addressWidth, imageWidth) });
			if (logoCell != null) table.addCell(logoCell);
			if (addressCell != null) table.addCell(addressCell);
		}
		ct.addElement(table);
		ct.go();
	}

	/**
	 * Writes the recipient address into a column that starts 40 mm below the top margin. When
	 * recipientRight is set, the column begins at 55 % of the content width from the left margin.
	 */
	private void addRecipient(com.lowagie.text.Document document, PdfWriter writer, DocumentPrintFormat format, Settings settings, Document<?, ?> documentToPrint) throws IOException {
        Rectangle pageSize = document.getPageSize();
        Boolean isRight = format.recipientRight;
        
        ColumnText ct = new ColumnText(writer.getDirectContent());
        float top = pageSize.getHeight() - format.marginTop - mm(40);
        float left = (isRight ? (document.right() - document.left()) * 0.55f : 0) + document.leftMargin();
        float right = document.right();
        ct.setSimpleColumn(left, top, right, document.bottom(), 0, Element.ALIGN_TOP);

        // The optional sender line is drawn underlined directly above the recipient. This happens
        // only when the own address is complete and senderOverRecipient is set.
        if (Settings.get().isOwnAddressComplete() && format.senderOverRecipient) {
        	String s = Settings.get().postal.renderAsLine();
        	Chunk text = new Chunk(s, font);
        	text.setUnderline(0.4f, -3);
        	ct.addElement(text);
        }
        
		if (documentToPrint.getAddressDisplay() != null) {
	        Address address = Address.of(documentToPrint.getAddressDisplay());
	        // When the sender line is shown, only the first name line gets a 7 mm leading (≈19.8
	        // pt) to set it apart. All later lines use NaN, which leaves the leading to the Phrase
	        // default.
	        float leading = format.senderOverRecipient ? mm(7) : Float.NaN;
	        
			for (String nameLine : address.names.split("\n")) {
				add(ct, nameLine, leading);
				leading = Float.NaN;
			}
	        
	        add(ct, address.street);
	        add(ct, address.getZipCity());
		}
        
        ct.go();
	}

	/**
	 * Adds a full-width bold line with a bottom border. A custom subject replaces the default text
	 * of document type plus number.
	 */
	private void addSubject(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		PdfPTable layoutTable = new PdfPTable(2);
		layoutTable.setWidthPercentage(100);
		layoutTable.setWidths(new int[] { 1, 1 });

		// Only documents implementing DocumentWithTexts can carry a subject. For all others,
		// subjectText stays null and the default text is used.
		String subjectText = documentToPrint instanceof Document.DocumentWithTexts ? ((Document.DocumentWithTexts) documentToPrint).getDocumentTexts().subject : null;
		if (!StringUtils.isBlank(subjectText)) {
			PdfPCell subject = subjectCell(subjectText);
			subject.setColspan(2);
			layoutTable.addCell(subject);
		} else {
			String documentClassName = getDocumentClassName(documentToPrint);
			layoutTable.addCell(subjectCell(documentClassName + " " + documentToPrint.number));
			// An empty right-aligned cell fills the second column, so the two-column row is
			// complete and gets rendered.
			PdfPCell pageNumber = right(subjectCell(""));
			layoutTable.addCell(pageNumber);
		}
		document.add(layoutTable);
	}

	/**
	 * Uses the localized name of the document's class, except for paid invoices, which are titled
	 * with the "Receipt" resource.
	 */
	private String getDocumentClassName(Document<?, ?> document) {
		String documentClassName = Resources.getString(document.getClass());
		if (document instanceof Invoice && ((Invoice) document).status == Invoice.InvoiceStatus.paid) {
			documentClassName = Resources.getString("Receipt");
		}
		return documentClassName;
	}
	
	/**
	 * Returns whether a header paragraph was added. print uses the result to choose the spacing
	 * before the positions table.
	 */
	private boolean addHeader(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		if (documentToPrint instanceof Document.DocumentWithTexts && !StringUtils.isBlank(((Document.DocumentWithTexts) documentToPrint).getDocumentTexts().header)) {
			addParagraph(document, ((Document.DocumentWithTexts) documentToPrint).getDocumentTexts().header);
			return true;
		}
		return false;
	}

	private void addFooter(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		if (documentToPrint instanceof Document.DocumentWithTexts && !StringUtils.isBlank(((Document.DocumentWithTexts) documentToPrint).getDocumentTexts().footer)) {
			addParagraph(document, ((Document.DocumentWithTexts) documentToPrint).getDocumentTexts().footer);
		}
	}

	/**
	 * Shared by header and footer texts. The 20 pt spacing before and 2 pt left indent line the
	 * text up with the padded table cells.
	 */
	private void addParagraph(com.lowagie.text.Document document, String text) {
		Paragraph p = new Paragraph(text, font);
		p.setSpacingBefore(20f);
		p.setIndentationLeft(2);
		document.add(p);
	}
	
	private PdfPCell subjectCell(CharSequence text) {
		PdfPCell c = new PdfPCell(new Phrase(text != null ? text.toString() : "", headFont));
		c.setPaddingBottom(mm(3));
		c.setPaddingTop(mm(2));
		c.disableBorderSide(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP);
		return c;
	}
	
	/**
	 * Lays out label/value pairs two per row in a 20/30/20/30 grid. The LinkedHashMap keeps
	 * insertion order, and a repeated label would overwrite the earlier value.
	 */
	private void addBaseData(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		PdfPTable layoutTable = new PdfPTable(4);
		layoutTable.setWidthPercentage(100);
		layoutTable.setWidths(new int[] { 20, 30, 20, 30 });
		
		LinkedHashMap<String, String> elements = new LinkedHashMap<>();
		elements.put("Datum", DateUtils.format(documentToPrint.date));
		elements.put("Kundennummer", documentToPrint.getPerson() != null ? documentToPrint.getPerson().number : "-");

		if (documentToPrint instanceof BusinessDocument) {
			BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) documentToPrint;
			
			// When a custom subject hides the default "type number" line, the document number is
			// listed here under the document type name instead.
			if (!StringUtils.isEmpty(businessDocument.getDocumentTexts().subject)) {
				elements.put(Resources.getString(documentToPrint.getClass()), documentToPrint.number);
			}
			
			elements.put("Währung", businessDocument.currency);
			
			if (!StringUtils.isEmpty(businessDocument.yourReference)) {
				elements.put("Ihre Ref.", businessDocument.yourReference);
			}
			if (!StringUtils.isEmpty(businessDocument.ourReference)) {
				elements.put("Unsere Ref.", businessDocument.ourReference);
			}
		}
		
		if (documentToPrint instanceof Invoice) {
			Invoice invoice = (Invoice) documentToPrint;
			if (invoice.dueDate != null) {
				elements.put("Zahlbar bis", DateUtils.format(invoice.dueDate));
			}
		}
		
		if (documentToPrint instanceof Delivery) {
			Delivery delivery = (Delivery) documentToPrint;
			elements.put("Auftrag", delivery.sale.number);
			elements.put("Auftrag Datum", DateUtils.format(delivery.sale.date));
		}
		
		for (Map.Entry<String, String> entry : elements.entrySet()) {
			layoutTable.addCell(cell(entry.getKey() + ":"));
			layoutTable.addCell(cell(entry.getValue()));
		}
		// PdfPTable drops an incomplete last row, so an odd pair count is padded. For example,
		// Datum, Kundennummer and Währung give 6 cells, which are padded to 8.
		if (elements.size() % 2 == 1) {
			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
		}
		bottomBorder(layoutTable);
		
		document.add(layoutTable);
	}
	
	private void add(ColumnText columnText, String line) {
		add(columnText, line, Float.NaN);
	}

	/**
	 * Blank lines are skipped so that empty address parts leave no gap in the column.
	 */
	private void add(ColumnText columnText, String line, float leading) {
		if (!StringUtils.isBlank(line)) {
			columnText.addElement(new Phrase(leading, line, font));
		}
	}

	/**
	 * Returns the larger of the current width and the rendered width of text plus 10 pt. Blank
	 * text counts as 0, so the width never shrinks.
	 */
	private static float maxWidth(float maxWidth, String text, Font font) {
		return Math.max(maxWidth, !StringUtils.isBlank(text) ? ColumnText.getWidth(new Phrase(text, font))+10 : 0 );
	}

	/**
	 * Builds the positions table: one header row from the column titles, then one row per
	 * position. Business positions may be followed by a reduction row, and article parts are left
	 * out.
	 */
	private PdfPTable addPositions(Document<?, ?> document, DocumentPrintFormat format) throws DocumentException {
		List<PositionColumn> positionColumns = List.of();
		
		if (document instanceof BusinessDocument) {
			BusinessDocument businessDocument = (BusinessDocument<?, ?>) document;
            // Sorting here fixes the print order of the positions.
            businessDocument.sortPositions();
			positionColumns = createPositionColumns(businessDocument, format);
		} else if (document instanceof Delivery) {
			Delivery delivery = (Delivery) document;
			delivery.updateBundleAndParts();
			// qtyDelivered is transient; the open quantity needs it loaded, as Sale.loadProgress does.
			List<PositionQtyView> progress = Backend.execute(new SalePositionProgressLoader(delivery.sale));
			// Copies each delivered quantity onto the delivery position whose sale position id
			// matches. Positions without a progress entry keep their current qtyDelivered.
			delivery.positions.forEach(p -> progress.stream().filter(q -> q.positionId.equals(p.salePosition.id)).findFirst().ifPresent(q -> p.qtyDelivered = q.qtyDelivered));
			positionColumns = createPositionColumns(delivery, format);
		}

		PdfPTable layoutTable = new PdfPTable(positionColumns.size());
		layoutTable.setWidthPercentage(100);
		// Column widths are relative weights taken from the PositionColumn definitions in the same
		// order as the cells.
		int[] widths = positionColumns.stream().map(c -> c.width).mapToInt(i -> i).toArray();
		layoutTable.setWidths(widths);

		for (PositionColumn column : positionColumns) {
			layoutTable.addCell(column.cellTitle());
		}
		
		for (int i=0; i<1; i++) {
			for (DocumentPosition<?,?> position : document.positions) {
				if (position instanceof BusinessPosition && ((BusinessPosition<?,?>)position).type == BusinessPosition.PositionType.articlePart) {
					continue;
				}
				for (PositionColumn column : positionColumns) {
					layoutTable.addCell(column.cell(position));
				}
				if (position instanceof BusinessPosition) {
					afterPosition(layoutTable, (BusinessPosition<?,?>) position, positionColumns);
				}
			}
		}
		bottomBorder(layoutTable);
		return layoutTable;
	}
	
	/**
	 * Column set for business documents. The base widths add up to 100 (5+14+50+7+12+12). With
	 * variations, the description shrinks to 38 so the 12-wide variant column keeps the total at
	 * 100. The serial number column adds 12 on top.
	 */
	protected List<PositionColumn> createPositionColumns(BusinessDocument<?,?> bd, DocumentPrintFormat format) {
		ArrayList<PositionColumn> layoutColumns = new ArrayList<>();
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Pos", 5, p -> p.getPositionText()));
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Artikelnr", 14, p -> p.number));
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Beschreibung", bd.hasVariations() ? 38 : 50, p -> p.text));
		if (bd.hasVariations()) {
			layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Variante", 12, p -> p.article != null ? p.article.variant : null));
		}
		if (bd.hasSerialNumbers(false)) {
			layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("S/N", 12, p -> getSerialNumber(p) ));
		}
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Menge", 7, p -> Rendering.toString(p.qty, Keys.getProperty(p.getKeys().qty)), Element.ALIGN_RIGHT));
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Preis", 12, p -> Rendering.toString(p.price, Keys.getProperty(p.getKeys().price)), Element.ALIGN_RIGHT));
		layoutColumns.add(new PositionColumn<BusinessPosition<?,?>>("Betrag", 12, p -> Rendering.toString(p.getDisplayValue(), Keys.getProperty(p.getKeys().getDisplayValue())), Element.ALIGN_RIGHT));
		return layoutColumns;
	}

	/**
	 * Column set for deliveries showing ordered, open and delivered quantities. The widths are
	 * 5+14+45+12+12+12 = 100, and with variations the description shrinks to 33 for the variant
	 * column.
	 */
	protected List<PositionColumn> createPositionColumns(Delivery delivery, DocumentPrintFormat format) {
		ArrayList<PositionColumn> positionColumns = new ArrayList<>();
		positionColumns.add(new PositionColumn<DeliveryPosition>("Pos", 5, p -> p.salePosition.getPositionText()));
		positionColumns.add(new PositionColumn<DeliveryPosition>("Artikelnr", 14, p -> p.salePosition.number));
		positionColumns.add(new PositionColumn<DeliveryPosition>("Beschreibung", delivery.hasVariations() ? 33 : 45, p -> p.salePosition.text));
		if (delivery.hasVariations()) {
			positionColumns.add(new PositionColumn<DeliveryPosition>("Variante", 12, p -> p.salePosition.article != null ? p.salePosition.article.variant : null));
		}
		if (delivery.hasSerialNumbers(false)) {
			positionColumns.add(new PositionColumn<DeliveryPosition>("S/N", 12, p -> getSerialNumber(p) ));
		}
		positionColumns.add(new PositionColumn<DeliveryPosition>("Bestellt", 12, p -> p.getQtyOrderedText(), Element.ALIGN_RIGHT));
		positionColumns.add(new PositionColumn<DeliveryPosition>("Offen", 12, p -> p.getQtyOpenText(), Element.ALIGN_RIGHT));
		positionColumns.add(new PositionColumn<DeliveryPosition>("Lieferung", 12, p -> p.getQtyText(), Element.ALIGN_RIGHT));
		return positionColumns;
	}

	/**
	 * Returns a serial number only when the position's stock item is a serialized article, and
	 * null otherwise. The cell helper renders null as an empty string.
	 */
	private String getSerialNumber(DocumentPosition<?,?> p) {
		StockItem stockItem = ProcessDeliveryTransaction.getStockItem(p);
		if (stockItem != null) {
			stockItem.load();
			if (stockItem.isSerialNumber()) {
				return stockItem.serializedArticle.serialNumber;
			}
		}
		return null;
	}

	/**
	 * One table column: its title, its relative width, the function that turns a position into
	 * cell text, and the horizontal alignment used for both the title and the body cells.
	 */
	private record PositionColumn<P extends DocumentPosition<?,?>>
	(String title, int width, Function<P, String> string, int alignment) {

		public PositionColumn(String title, int width, Function<P, String> string) {
			this(title, width, string, Element.ALIGN_LEFT);
		}

		/**
		 * Header cells show only a bottom border, which draws the line under the title row.
		 */
		private PdfPCell cellTitle() {
			PdfPCell cell = new PdfPCell(new Phrase(title, headFont));
			cell.setPaddingBottom(mm(2));
			cell.disableBorderSide(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
		
		/**
		 * Body cells have no border at all. Row separators come only from bottomBorder on the last
		 * row.
		 */
		private PdfPCell cell(P document) {
			PdfPCell cell = new PdfPCell(new Phrase(string.apply(document), font));
			cell.disableBorderSide(Rectangle.BOX);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
		
	}

	/**
	 * Adds one reduction row under a position that has a reductionType. Empty cells fill all but
	 * the last four columns, then a two-column reduction text, then the reduction and its value.
	 * This adds up to exactly one row, e.g. 6 columns give 2 empty cells + 2 spanned + 1 + 1.
	 */
	protected void afterPosition(PdfPTable layoutTable, BusinessPosition<?,?> position, List<PositionColumn> positionColumns) {
		if (position.reductionType == null) { return; }
		
		for (int i = 0; i < (positionColumns.size() - 4); i++) {
			layoutTable.addCell(cell(""));
		}
		PdfPCell discountTextCell = right(cell(position.reductionText));
		discountTextCell.setColspan(2);
		layoutTable.addCell(discountTextCell);
		
		layoutTable.addCell(right(cell(Rendering.render(position.reduction, Keys.getProperty(position.getKeys().reduction)))));
		layoutTable.addCell(right(cell(Rendering.render(position.getReductionValue(), Keys.getProperty(position.getKeys().getReductionValue())))));
	}
	
	/**
	 * Builds the totals block in five columns (12/52/12/12/12). Each branch must complete whole
	 * rows before the Total row, whose three cells occupy columns three to five. setKeepTogether
	 * keeps the block from being split across pages.
	 */
	private PdfPTable addTotal(BusinessDocument<?,?> document) throws DocumentException {
		PdfPTable layoutTable = new PdfPTable(5);
		layoutTable.setWidthPercentage(100);
		layoutTable.setWidths(new int[] { 12, 52, 12, 12, 12 });
		layoutTable.getDefaultCell().disableBorderSide(Rectangle.BOX);
		layoutTable.setKeepTogether(true);
		
		BusinessDocument.DocumentValues values = document.calcValues();
		
		// Every branch must fill whole rows of five cells; with VAT hidden or prices excluding VAT,
		// the rounding row is followed by two filler cells so the Total row starts at column three.
		if (!document.showVat()) {
			rounding(document, layoutTable, values);
			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
		} else if (!document.pricesInclVat()) {
			boolean first = true;
			for (Map.Entry<BigDecimal, BusinessDocument.ValueAndVat> vatByTaxRate : values.valueAndVatByTaxRate().entrySet()) {
				layoutTable.addCell(cell(""));
				layoutTable.addCell(cell(""));
				if (first) {
					layoutTable.addCell(right(cell("MwSt")));
				} else {
					layoutTable.addCell(cell(""));
				}
				layoutTable.addCell(right(cell(Rendering.toString(vatByTaxRate.getKey(), Keys.getProperty(document.getKeys().vatPercent)) + "%")));
				layoutTable.addCell(right(cell(Rendering.toString(vatByTaxRate.getValue().vat, Keys.getProperty(document.getKeys().value)))));
				if (first) {
					// Only the first VAT row gets 20 pt of top padding, which separates the VAT
					// block from the positions above it.
					for (PdfPCell c : layoutTable.getRow(layoutTable.size() - 1).getCells()) {
						c.setPaddingTop(20);
					}
					first = false;
				}
			}
			rounding(document, layoutTable, values);
			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
		} else {
			// Prices including VAT: after the optional rounding row, the VAT note fills the first
			// two columns of the Total row itself.
			rounding(document, layoutTable, values);
			layoutTable.addCell(cell("Inkl. MwSt"));
			layoutTable.addCell(cell(document.getVatText(values)));
		}
		
		PdfPCell cell = right(cell("Total", headFont));
		layoutTable.addCell(cell);
		cell = right(cell(document.currency, headFont));
		layoutTable.addCell(cell);
		cell = right(cell(document.value != null ? Rendering.toString(document.value, Keys.getProperty(document.getKeys().value)) : null, headFont));
		layoutTable.addCell(cell);
		// The last row at this point is the Total row, so it gets the same 20 pt gap above it.
		for (PdfPCell c : layoutTable.getRow(layoutTable.size() - 1).getCells()) {
			c.setPaddingTop(20);
		}
		bottomBorder(layoutTable);
		
		// When part of an invoice has been paid, a "Bezahlt" row and a bold "Offen" row follow the
		// total, each closed with a bottom border.
		if (document instanceof Invoice && !EmptyObjects.isEmpty(((Invoice)document).valuePaid)) {
			Invoice invoice = (Invoice) document;
			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
			layoutTable.addCell(right(cell("Bezahlt")));
			layoutTable.addCell(right(cell(document.currency)));
			layoutTable.addCell(right(cell(Rendering.toString(invoice.valuePaid, Keys.getProperty(Invoice.$.valuePaid)))));
			bottomBorder(layoutTable);

			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
			layoutTable.addCell(right(cell("Offen", headFont)));
			layoutTable.addCell(right(cell(document.currency, headFont)));
			layoutTable.addCell(right(cell(Rendering.toString(invoice.getValueOpen(), Keys.getProperty(Invoice.$.getValueOpen())), headFont)));
			bottomBorder(layoutTable);
		}
		
		return layoutTable;
	}
	
	/**
	 * Adds a rounding row only for a non-zero rounding value. It consists of two empty cells, a
	 * label spanning two columns and the amount, which fills exactly five cells.
	 */
	protected void rounding(BusinessDocument<?,?> document, PdfPTable layoutTable, BusinessDocument.DocumentValues values) {
		if (values.roundingValue().signum() != 0) {
			layoutTable.addCell(cell(""));
			layoutTable.addCell(cell(""));
			PdfPCell roundingCell = right(cell("Rundungsbetrag"));
			roundingCell.setColspan(2);
			layoutTable.addCell(roundingCell);
			layoutTable.addCell(right(cell(Rendering.toString(values.roundingValue(), Keys.getProperty(document.getKeys().value)))));
		}
	}
	
	/**
	 * Null text becomes an empty phrase, so callers can pass optional values directly.
	 */
	private static PdfPCell cell(CharSequence text) {
		return cell(new Phrase(text != null ? text.toString() : "", font));
	}

	private static PdfPCell cell(String text, Font font) {
		return cell(new Phrase(text, font));
	}
	
	/**
	 * Base cell for all tables: no border and 2 mm (≈5.67 pt) padding on top.
	 */
	private static PdfPCell cell(Phrase phrase) {
		PdfPCell cell = new PdfPCell(phrase);
		cell.disableBorderSide(Rectangle.BOX);
		cell.setPaddingTop(mm(2));
		return cell;
	}
	
	private static PdfPCell right(PdfPCell cell) {
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return cell;
	}
	
	private static PdfPCell bottomBorder(PdfPCell c, boolean bottomBorder) {
		if (bottomBorder) {
			c.enableBorderSide(Rectangle.BOTTOM);
		}
		return c;
	}
	
	/**
	 * Closes a table visually by giving every cell of its last row a bottom border and 2.5 mm
	 * (≈7.09 pt) bottom padding. Slots covered by a colspan are null and are skipped, and an empty
	 * table is returned unchanged.
	 */
	private static PdfPTable bottomBorder(PdfPTable layoutTable) {
		if (layoutTable.size() > 0) {
			PdfPRow lastRow = layoutTable.getRow(layoutTable.size() - 1);
			for (PdfPCell c : lastRow.getCells()) {
				if (c != null) {
					c.enableBorderSide(Rectangle.BOTTOM);
					c.setPaddingBottom(mm(5) / 2);
				}
			}
			return layoutTable;
		} else {
			return layoutTable;
		}
	}
	
	/**
	 * Page event that draws the footer lines at the bottom of every page. It is built before
	 * document.open so print can reserve its height in the bottom margin.
	 */
	public static class DocumentFooter extends PdfPageEventHelper {

		private final DocumentPrintFormat format;
		private final PdfPTable table;

		public DocumentFooter(DocumentPrintFormat format, com.lowagie.text.Document document) {
			this.format = format;
			
			// No table is built without footer text, and getHeight then reports 0, which makes
			// print skip registering this event.
			if (!StringUtils.isEmpty(format.footerLine1)) {
				this.table = new PdfPTable(1);
				table.setWidthPercentage(100);
				table.setWidths(new int[] { 1 });
				// Setting the total width up front lets getTotalHeight compute the footer height
				// before any page is laid out.
				table.setTotalWidth(document.right() - document.left());
				// Each line of footerLine1 becomes its own row, and the rows are centered only for
				// the centered footer type.
				for (String footerLine : format.footerLine1.split("\n")) {
					Phrase p = PdfGeneratorUtil.createPhrase(footerLine);
					PdfPCell c = cell(p);
					if (format.footerType == DocumentPrintFormat.FooterType.centered) {
						c.setHorizontalAlignment(Element.ALIGN_CENTER);
					}
					table.addCell(c);
				}
			} else {
				table = null;
			}
		}
		
		float getHeight() {
			return table != null ? table.getTotalHeight() : 0;
		}

		@Override
		public void onEndPage(PdfWriter writer, com.lowagie.text.Document document) {
			try {
				// write the table on the direct content layer
				PdfContentByte cb = writer.getDirectContent();
				cb.beginMarkedContentSequence(new PdfName("Artifact"));
				// Writes all rows with the table top at marginBottom plus the table height, so the
				// bottom edge of the footer sits at the bottom margin. The Artifact marked content
				// tags the footer as page decoration rather than document text.
				table.writeSelectedRows(0, -1, document.left(), mm(format.marginBottom) + table.getTotalHeight(), cb);
				cb.endMarkedContentSequence();
			} catch (DocumentException de) {
				throw new RuntimeException(de);
			}
		}
	}
}
