/*
 * Formats and validates phone fields that hold one or more comma-separated numbers, using
 * libphonenumber with the region from the settings unless one is passed in. When the region is
 * supported, parse turns each entry into international format joined by ", ", and marks the whole
 * text invalid if any entry fails. In that case render shows each valid entry as dialled from that
 * region and keeps the others as typed. For an unsupported region both pass the text through
 * unchanged, and the constructor and mock add no example number.
 */
package lish.frontend.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.logging.Logger;

import lish.model.admin.Settings;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class PhoneFormElement extends FormatFormElement<String> {
	private static final Logger LOG = Logger.getLogger(PhoneFormElement.class.getName());

	private final boolean supportedRegion;
	public final String country;
	private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public PhoneFormElement(String key) {
		this(key, true);
	}

	public PhoneFormElement(String key, boolean editable) {
		this(key, editable, Settings.get().country);
	}
    
	public PhoneFormElement(String key, boolean editable, String country) {
		super(Keys.getProperty(key), editable);
		this.country = country;
	    // Checked once here for the placeholder and mock; the static methods check again for the
	    // region they receive.
	    this.supportedRegion = phoneUtil.getSupportedRegions().contains(country);
		if (supportedRegion) {
			Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(country);
			// Formatting the example from within its own region yields the national dialling form
			// as the placeholder hint.
			String example = phoneUtil.formatOutOfCountryCallingNumber(exampleNumber, country);
			LisheaneFrontend.setPlaceHolder(getComponent(), example);
		}
	}

	public void mock() {
		if (supportedRegion) {
			Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(country);
			setValue(phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
		}
	}

	protected String getAllowedCharacters(Property property) {
		return "01234567890 ,+()";
	}

	protected int getAllowedSize(Property property) {
		return AnnotationUtil.getSize(getProperty());
	}

	@Override
	protected String parse(String text) {
		return parse(text, country);
	}

	static String parse(String text, String country) {
	    boolean supportedRegion = phoneUtil.getSupportedRegions().contains(country);
		if (!StringUtils.isEmpty(text) && supportedRegion) {
			String[] numberStrings = text.split(",");
			StringBuilder result = new StringBuilder();
			for (String numberString : numberStrings) {
				numberString = numberString.trim();
				try {
					Phonenumber.PhoneNumber number = phoneUtil.parse(numberString, country);
					if (phoneUtil.isValidNumber(number)) {
						// The separator goes only before the second and later valid numbers, so
						// two entries give "A, B" with no leading comma.
						if (!result.isEmpty()) {
							result.append(", ");
						}
						result.append(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					} else {
						// One bad entry invalidates the whole field, keeping the original full
						// text inside the invalid marker.
						return InvalidValues.createInvalidString(text);
					}
				} catch (NumberParseException e) {
					return InvalidValues.createInvalidString(text);
				}
			}
			return result.toString();
		} else {
			return text;
		}
	}

    @Override
	protected String render(String value) {
		return render(value, country, false);
	}

    public static String render(String value, String country, boolean firstOnly) {
	    boolean supportedRegion = phoneUtil.getSupportedRegions().contains(country);
    	
        if (!StringUtils.isEmpty(value)) {
            String[] numberStrings = value.split(",");
			StringBuilder result = new StringBuilder();
			for (String numberString : numberStrings) {
				numberString = numberString.trim();
				// Unlike parse, the separator is added before the number is checked, since every
				// entry is kept whether valid or not.
				if (!result.isEmpty()) {
					result.append(", ");
				}
				if (supportedRegion) {
					try {
						Phonenumber.PhoneNumber number = phoneUtil.parse(numberString, country);
						if (phoneUtil.isValidNumber(number)) {
					        numberString = phoneUtil.formatOutOfCountryCallingNumber(number, country);
						}
					} catch (NumberParseException e) {
						// keep the number as entered
					}
				}
				result.append(numberString);
				// With firstOnly the loop stops after the first entry, so only one number is
				// returned.
				if (firstOnly) {
					break;
				}
			}
			return result.toString();
        } else {
            return value;
        }
    }

}
