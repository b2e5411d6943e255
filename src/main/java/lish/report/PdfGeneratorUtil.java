/*
 * Turns a string with asterisk markup into a PDF Phrase made of 9-point Helvetica runs, plain or
 * bold.
 */
package lish.report;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;

import org.minimalj.util.StringUtils;

public class PdfGeneratorUtil {
	
    public static final Font font = FontFactory.getFont(FontFactory.HELVETICA, 9);
    public static final Font boldFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);

	
 	/**
 	 * A single '*' toggles bold and '**' stands for a literal asterisk, so "a *b* c" gives the
 	 * runs "a " plain, "b" bold and " c" plain, while "2**3" gives one plain run "2*3". An
 	 * unclosed '*' leaves the rest bold, and null or empty input returns an empty Phrase.
 	 */
 	public static Phrase createPhrase(String markString) {
 		Phrase phrase = new Phrase();
 		StringBuilder s = new StringBuilder();
 		if (!StringUtils.isEmpty(markString)) {
 	 		boolean bold = false;
 			for (int index = 0; index < markString.length(); index++) {
 				char c = markString.charAt(index);
 				if (c == '*') {
 					if (index < markString.length() - 1 && markString.charAt(index + 1) == '*') {
 						s.append('*');
 						index++;
 					} else {
 						if (!s.isEmpty()) {
 	 						final Paragraph partParagraph = new Paragraph(s.toString(), bold ? boldFont : font);
 	 						phrase.add(partParagraph);
 							s.delete(0, s.length());
 						}
 						bold = !bold;
 					}
 				} else {
 					s.append(c);
 				}
 			}
 			if (!s.isEmpty()) {
					final Paragraph partParagraph = new Paragraph(s.toString(), bold ? boldFont : font);
					phrase.add(partParagraph);
 			}
		}
 		return phrase;
 	}
}
