/*
 * Turns a scanned receipt or invoice into a purchase bill, optionally after a Gemini chat model
 * has read the document. When OCR is switched on, imprt sends the file content with a fixed prompt
 * and a JSON schema derived from ExpenseImportExtract, parses the reply into that class, and hands
 * it (or null) to BillImportCreator together with the file. The extract's mapTo and map copy its
 * values into a Bill, a matching supplier and a Purchase with positions. Placeholder strings from
 * the reply are dropped by removeDefault, and extractPreview renders a PNG preview of a PDF's
 * first page or of an image.
 */
package lish.backend.sync;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.internal.JsonSchemaElementUtils;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.output.structured.Description;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import lish.backend.common.EntityJsonReader;
import lish.frontend.document.Calculation;
import lish.frontend.finance.BillImportCreator;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class ExpenseImport implements FileImport {

	public static class ExpenseImportPosition {
		public BigDecimal quantity;
		public BigDecimal value;
		public BigDecimal vatPercent;
		@Description("Ist in value die Steuer bereits enthalten?")
		public Boolean vatIncluded;
		public ExpenseImportPositionType type;
		public String text;
		
		public static enum ExpenseImportPositionType {
			articlePosition, textOrDiscount
		}
	}

	private static final Logger logger = Logger.getLogger(ExpenseImport.class.getName());
	
	/**
	 * Set through setOcr before imprt; only when true is the file sent to the model, otherwise the
	 * bill creator gets a null extract.
	 */
	private boolean ocr;
	
	@Override
	public CharSequence render() {
		return "Ausgabe";
	}

	@Override
	public int relevance(String name, String firstLine) {
		int relevance = 0;
		// The extension test is case-sensitive while the keyword tests use the lowercased name:
		// Scan_Rechnung.pdf scores 10 + 80 + 60 = 150, while SCAN.JPG scores only 60.
		if (name.endsWith(".jpg") || name.endsWith(".pdf")) relevance += 10;
		String nameLowerCase = name.toLowerCase();
		if (nameLowerCase.contains("rechnung") || nameLowerCase.contains("quittung") || nameLowerCase.contains("invoice") || nameLowerCase.contains("bill")) relevance += 80;
		if (nameLowerCase.contains("scan")) relevance += 60;
		return relevance;
	}
	
	@Override
	public boolean ocrPossible() {
		return hasGeminiApiKey();
	}
	
	@Override
	public void setOcr(boolean ocr) {
		this.ocr = ocr;
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		ExpenseImportExtract expenseImportExtract = null;
		if (ocr) expenseImportExtract = ExpenseImportExtract.extract(file);
		new BillImportCreator(file, expenseImportExtract).run();
	}
	
    public static byte[] extractPreview(Frontend.NamedFile file, int previewSize) {
		BufferedImage image = null;
		PDDocument document = null;
		
		try {
			// PDFs are rendered from page index 0 at 72 DPI; file types other than png, jpg and
			// jpeg leave image null, which makes the method return null.
			if (file.name.endsWith(".pdf")) {
				document = Loader.loadPDF(file.content);
				PDFRenderer pdfRenderer = new PDFRenderer(document);
				image = pdfRenderer.renderImageWithDPI(0, 72);
			} else if (file.name.endsWith(".png") || file.name.endsWith(".jpg") || file.name.endsWith(".jpeg")) {
				image = ImageIO.read(file.getInputStream());
			}
			
			BufferedImage scaledImage = image;
			if (image == null) return null;
			boolean scale = false;
			double width = image.getWidth();
			double height = image.getHeight();
			// Width is fitted first, then height, keeping the aspect ratio: a 1000 x 2000 image
			// with previewSize 500 becomes 500 x 1000 and then 250 x 500.
			if (width > previewSize) {
				height *= (previewSize / width);
				width = previewSize;
				scale = true;
			}
			if (height > previewSize) {
				width *= (previewSize / height);
				height = previewSize;
				scale = true;
			}
			// Only a downscaled image is redrawn into a TYPE_BYTE_GRAY buffer; an image already
			// within previewSize is written as PNG in its own colours.
			if (scale) {
				scaledImage = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_BYTE_GRAY);
		        Graphics g = scaledImage.getGraphics();
		        g.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
		        g.dispose();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaledImage, "png", baos);
			return baos.toByteArray();
		} catch (Exception x) {
			// Any failure yields null; the finally block still closes a loaded PDF document.
			x.printStackTrace();
			return null;
		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					// ignore
				}
			}
        }
    }
    
    /**
     * A key stored in the settings wins; only when it is empty is the gemini_api_key configuration
     * value used.
     */
    public static String getGeminiApiKey() {
    	String key = Settings.get().geminiApiKey;
    	if (StringUtils.isEmpty(key)) {
    		key = Configuration.get("gemini_api_key");
    	}
    	return key;
    }
    
    public static boolean hasGeminiApiKey() {
		return !StringUtils.isEmpty(getGeminiApiKey());
	}
    
    public static class ExpenseImportExtract {
		public LocalDate date;
		@Description("true für eine Quittung (Bestätigung für Zahlung), false für eine Rechnung (Aufforderung zur Zahlung)")
		public Boolean paid;
		public LocalDate dueDate;

		public ExpenseImportExtractSupplier supplier;
		public String currency;
		public String email;
		
		public BigDecimal value;
		public List<ExpenseImportExtractVat> vats;
		
		public List<ExpenseImportPosition> positions;
		
		public static ExpenseImportExtract extract(Frontend.NamedFile file) {
			ResponseFormat responseFormat = ResponseFormat.builder()
				    .type(ResponseFormatType.JSON)
				    .jsonSchema(JsonSchema.builder()
				        .rootElement(JsonSchemaElementUtils.jsonSchemaElementFrom(ExpenseImportExtract.class))
				        .build())
				    .build();	
			GoogleAiGeminiChatModel gemini = GoogleAiGeminiChatModel.builder()
					.apiKey(getGeminiApiKey())
					// ohne Einstellung (null) gilt die Standard-Adresse von Google
					.baseUrl(Configuration.get("gemini_base_url", null))
					.modelName("gemini-2.5-flash-lite")
					.responseFormat(responseFormat)
					.build();
			TextContent question = new TextContent("Lese aus dieser Quittung die Daten als json heraus");
			try {
				String base64image = Base64.getEncoder().encodeToString(file.content);
				// Every file that does not end in .pdf is labelled image/jpeg, whatever its actual
				// format.
				String mimeType = file.name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
				ImageContent image = new ImageContent(base64image, mimeType);
				UserMessage chatMessage = new UserMessage(new Content[] { question, image });

				logger.finest(chatMessage.toString());
				ChatResponse response = gemini.chat(new ChatMessage[] { chatMessage });
				logger.fine(response.aiMessage().text());
				String json = response.aiMessage().text().trim();
				// A reply wrapped in a Markdown code fence has the leading ```json and trailing
				// ``` stripped so the reader gets the bare JSON.
				if (json.startsWith("```json")) json = json.substring(7).trim();
				if (json.endsWith("```")) json = json.substring(0, json.length() - 3).trim();

				return EntityJsonReader.read(ExpenseImportExtract.class, json);
			} catch (Exception x) {
				// Failures of the request or of parsing are logged and turned into null, so
				// callers must accept a missing extract.
				logger.log(Level.SEVERE, "Auslesen per AI fehlgeschlagen", x);
				return null;
			}
		}
		
		public void mapTo(Bill bill) {
			bill.date = date;
			// A due date is taken only when valid and different from the document date; paid set
			// to true marks the bill paid, while null or false leaves its status as it was.
			if (InvalidValues.isValid(dueDate) && !dueDate.equals(date)) bill.dueDate = dueDate;
			if (Boolean.TRUE.equals(paid)) bill.status = Invoice.InvoiceStatus.paid;
			bill.value = value;
			// An unknown or null currency code keeps the bill's existing currency.
			if (Settings.get().getActiveCurrencies().contains(currency)) {
				bill.currency = currency;
			}
			bill.email = removeDefault(email);
			if (supplier != null) {
				Person existingSupplier = null;
				
				// A supplier is matched by VAT number first and by phone second, each among active
				// persons; limit(2) exposes ambiguity, since only exactly one hit is accepted and
				// two hits leave the supplier unset.
				if (!StringUtils.isBlank(supplier.mwst)) {
					List<Person> persons = Backend.find(Person.class, Person.$.active().and(By.field(Person.$.mwst, supplier.mwst)).limit(2));
					if (persons.size() == 1) existingSupplier = persons.get(0); 
				}
				if (existingSupplier == null && !StringUtils.isBlank(supplier.phone)) {
					List<Person> persons = Backend.find(Person.class, Person.$.active().and(By.field(Person.$.phone, supplier.phone)).limit(2));
					if (persons.size() == 1) existingSupplier = persons.get(0); 
				}

				if (existingSupplier != null) {
					bill.supplier = ViewUtils.view(existingSupplier, new PersonView());
					bill.address = existingSupplier.address.renderAsLine();
				}
			}
			if (vats != null && !vats.isEmpty()) {
				for (ExpenseImportExtractVat vat : vats) {
					BillTotalPosition position = new BillTotalPosition();
					position.bill= bill;
					// A null vatIncluded counts as true: value 107.70 with vat 7.70 gives 100.00
					// excluding and 107.70 including VAT; with vatIncluded false, value 100.00 and
					// vat 7.70 give 100.00 and 107.70.
					if (vat.vatIncluded != null && !vat.vatIncluded) {
						// value = netto
						position.valueExclVat = vat.value;
						position.valueInclVat = Calculation.add(vat.value, vat.vat);
					} else {
						// value = brutto
						position.valueExclVat = Calculation.add(vat.value, Calculation.negate(vat.vat));
						position.valueInclVat = vat.value;
					}
					position.vatPercent = vat.taxRate;
					bill.totalPositions.add(position);
				}
			} else {
				bill.initTotalPosition();
			}
		}
		
		public Purchase map() {
			Purchase purchase = new Purchase();
			purchase.status = Purchase.PurchaseStatus.closed;
			purchase.init();
			int pos = 1;
			if (positions != null) {
				for (ExpenseImportPosition extractPosition : positions) {
					PurchasePosition position = new PurchasePosition();
					// Only articlePosition gives an article line; textOrDiscount and a missing
					// type both become text lines.
					if (extractPosition.type == ExpenseImportPosition.ExpenseImportPositionType.articlePosition) position.type = BusinessPosition.PositionType.article;
					else position.type = BusinessPosition.PositionType.text;
					// An empty quantity defaults to one; for value 30 and quantity 3 the price is
					// 10, and value stays the line total.
					position.qty = !EmptyObjects.isEmpty(extractPosition.quantity) ? extractPosition.quantity : BigDecimal.ONE;
					position.text = extractPosition.text;
					position.vatPercent = extractPosition.vatPercent;
					position.price = Calculation.divide(extractPosition.value, position.qty);
					position.value = extractPosition.value;
					position.pos = pos++;
					position.purchase = purchase;
					purchase.positions.add(position);
				}
			}
			return purchase;
		}
	}
    
	public static class ExpenseImportExtractSupplier {
		@Description("Bei natürlicher Person: false, bei Firma: true")
		public Boolean isCompany;
		@Description("Bei natürlicher Person: Nachname, bei Firma: Firmenname")
		public String name;
		public String salutation;
		public String title;
		public String firstName;
		public String phone;
		public String email;
		
		@Description("MwSt-Nummer")
		public String mwst;
		
		@Description("Namen in der Adresse. Strasse soll hier nicht vorkommen, dafür gibt es eigenes Feld. Maximal 4 Linien")
		public String addressNames;
		public String street;
		@Description("2 Buchstaben, ISO-Code")
		public String country;
		public String zip;
		public String city;

		public void mapTo(Person person) {
			// A missing isCompany defaults to a company, and address names fall back to the
			// person's name when the reply gave none.
			person.isCompany = isCompany != null ? isCompany : true;
			person.name = normalizeCase(removeDefault(name));
			person.salutation = removeDefault(salutation);
			person.title = removeDefault(title);
			person.firstName = removeDefault(firstName);
	
			person.address.names = removeDefault(addressNames);
			if (StringUtils.isEmpty(person.address.names)) person.address.names = person.name;
			person.address.street = removeDefault(street);
			person.address.country = removeDefault(country);
			person.address.zip = removeDefault(zip);
			person.address.city = removeDefault(city);
			// Phone formatting reads the country already copied onto the address, so this must
			// come after that assignment.
			person.phone = phone(removeDefault(phone), person.address.country);
			person.email = removeDefault(email);
			person.mwst = removeDefault(mwst);
		}
		
		/*
		 * formatiert gültige Telefon-Nummern international, sonst bleibt die Eingabe unverändert
		 */
		private String phone(String input, String country) {
			// An empty number becomes null; without a two-letter country code the input is
			// returned as it is, since parsing needs a region.
			if (StringUtils.isEmpty(input)) return null;

			if (StringUtils.isEmpty(country) || country.length() != 2) return input;
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		        Phonenumber.PhoneNumber number = phoneUtil.parse(input, country);
		        // A number that parses but is not valid for the region stays unchanged; a valid
		        // one gets the INTERNATIONAL format with country code.
		        if (!phoneUtil.isValidNumber(number)) return input;

				return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			} catch (NumberParseException e) {
				return input;
			}
		}
	}
	
	public static class ExpenseImportExtractVat {
		public BigDecimal taxRate;
		public BigDecimal value;
		public BigDecimal vat;
		@Comment("Ist in value die Steuer bereits enthalten?")
		public Boolean vatIncluded;
	}
	
	/**
	 * Null and the placeholders string and null, in any letter case, become null; any other text,
	 * including an empty one, is returned unchanged.
	 */
	public static String removeDefault(String s) {
		return s != null && !StringUtils.equals(s.toLowerCase(), "string", "null") ? s : null;
	}
	
	/**
	 * Mostly-capital names become lowercase with a capital first letter: MÜLLER AG has 8 of 9
	 * capitals, more than 9 / 2 = 4, and becomes Müller ag; strings shorter than 3 characters stay
	 * untouched.
	 */
	private static String normalizeCase(String s) {
		if (StringUtils.isEmpty(s) || s.length() < 3) return s;
		int count = 0;
		for (int i = 0; i<s.length(); i++) {
			if (Character.isUpperCase(s.charAt(i))) count++;
		}
		if (count > s.length() / 2) {
			return StringUtils.upperFirstChar(s.toLowerCase());
		} else {
			return s;
		}
	}
}
