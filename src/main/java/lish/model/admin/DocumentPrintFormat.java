/*
 * Per-tenant layout for printed documents: fonts and sizes, margins in millimeters, logo and
 * address arrangement in the header, which table columns appear, and a footer as text lines or as
 * an image. The id is set by hand and labeled as the tenant id. footerType drives which footer
 * fields are shown through isFooterText and isFooterImage, which @Visible names. validate checks
 * both image fields against the byte limit from their @Size and whether they load as an image, and
 * limits footerLine1 to four lines.
 */
package lish.model.admin;

import com.lowagie.text.Image;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class DocumentPrintFormat implements Validation {

	public enum PrintFont {
		COURIER, HELVETICA, TIMES
	}

	public enum LogoAddressLayout {
		addressBelow, addressBeside, onlyAddress, onlyLogo, empty;
		
		/**
		 * Only onlyAddress and empty have no logo; hasAddress likewise excludes onlyLogo and
		 * empty, so addressBelow and addressBeside have both.
		 */
		public boolean hasLogo() {
			return this != onlyAddress && this != empty;
		}

		public boolean hasAddress() {
			return this != onlyLogo && this != empty;
		}
	}

	public enum FooterType {
		lines, image, centered
	}

	/**
	 * Key object whose properties are passed to validateImage and used to attach messages.
	 */
	public static final DocumentPrintFormat $ = Keys.of(DocumentPrintFormat.class);

	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;
	
	@Size(255)
	@NotEmpty
	public PrintFont font = PrintFont.HELVETICA;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSize = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeHeaders = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeRecipient = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeSender = BigDecimal.valueOf(9);

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginLeft = 25;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginRight = 15;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginTop = 20;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginBottom = 5;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer logoHeight = 20;

	@NotEmpty
	@Comment("Header height in mm")
	public Integer headerHeight = 110;
	
	@NotEmpty
	public Boolean recipientRight = true;

	@NotEmpty
	public Boolean senderOverRecipient = false;

	@NotEmpty
	public Boolean columnPos = true;

	@NotEmpty
	public Boolean columnQty = true;

	@NotEmpty
	public Boolean columnPrice = true;
	
	@NotEmpty
	public Boolean columnReduction = false;
	
	@Size(1000000)
	public byte[] logo;

	@NotEmpty
	public LogoAddressLayout logoAddressLayout = LogoAddressLayout.addressBelow;

    @Size(1024)
    @Visible("isFooterText")
    public String footerLine1;

    @Size(1024)
    @Visible("isFooterText")
    public String footerLine2;

    @Size(1024)
    @Visible("isFooterText")
    public String footerLine3;
    
    @Size(1024)
    @Visible("isFooterText")
    public String footerLine4;

    /**
     * Both lines and centered footers show the four text fields; only image shows footerImage.
     */
    public boolean isFooterText() {
		return footerType == FooterType.lines || footerType == FooterType.centered;
	}

    @NotEmpty
    public FooterType footerType = FooterType.lines;

    @NotEmpty
    public Integer footerMargin = 5;

    @Size(1000000)
    @Visible("isFooterImage")
    public byte[] footerImage;

    public boolean isFooterImage() {
    		return footerType == FooterType.image;
    }
    
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		validateImage(messages, $.footerImage);
		// Only footerLine1 is checked: after trimming, five or more newline-separated lines are
		// flagged.
		if (footerLine1 != null && footerLine1.trim().split("\n").length > 4) {
			messages.add(new ValidationMessage($.footerLine1, "Maximal 4 Zeilen möglich"));
		}
		validateImage(messages, $.logo);
		return messages;
	}

	void validateImage(List<ValidationMessage> messages, byte[] imageKey) {
		Property property = Keys.getProperty(imageKey);
		byte[] image = (byte[]) property.getValue(this);
		if (image != null) {
			int maxLogoSize = AnnotationUtil.getSize(property);
			if (image.length > maxLogoSize) {
				messages.add(new ValidationMessage(property, "Bild darf maximal " + maxLogoSize / 1024 + "kb gross sein"));
			} else {
				try {
					// The parsed image is discarded; the call only tests that the bytes can be
					// read, and any exception is reported as an unsupported format.
					Image.getInstance(image);
				} catch (Exception x) {
					messages.add(new ValidationMessage(property, "Format nicht unterstützt"));
				}
			}
		}
	}
}
