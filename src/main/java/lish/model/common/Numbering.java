/*
 * Holds the numbering settings for each NumberType: an optional prefix, the next number to assign,
 * and whether users may choose their own numbers. Records are read through Codes; get picks the
 * first record whose type matches. validate checks only the prefix format, and a null result means
 * no messages.
 */
package lish.model.common;

import java.util.List;
import java.util.regex.Pattern;

import lish.model.article.Article;
import lish.model.hr.Employee;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

public class Numbering extends DboBase implements org.minimalj.model.Code, Validation {
	public static final Numbering $ = Keys.of(Numbering.class);

	public static enum NumberType {
		article,
		offer,
		sale,
		delivery,
		purchase,
		invoice,
		reminder,
		person,
		relocation,
		intake,
		bill,
		employee;
		
		/**
		 * Matches the entity class by identity, so a subclass is not recognized and throws with
		 * the class name. This overload sits beside the enum's own valueOf(String).
		 */
		public static NumberType valueOf(Class<?> clazz) {
			if (clazz == Article.class) return article;
			if (clazz == Offer.class) return offer;
			if (clazz == Sale.class) return sale;
			if (clazz == Delivery.class) return delivery;
			if (clazz == Purchase.class) return purchase;
			if (clazz == Invoice.class) return invoice;
			if (clazz == Reminder.class) return reminder;
			if (clazz == Person.class) return person;
			if (clazz == Relocation.class) return relocation;
			if (clazz == Intake.class) return intake;
			if (clazz == Employee.class) return employee;
			if (clazz == Bill.class) return bill;
			throw new IllegalArgumentException(clazz.getName());
		}
	}

	public Integer id;
	
	@NotEmpty
	public NumberType type;
	
	@Size(4)
	public String prefix;
	
	@NotEmpty
	public Integer nextNumber = 1001;
	
	@NotEmpty
	@Comment("Kann der Benutzer die Nummer frei wählen?")
	@Visible("isCustomerNumbersVisible")
	public Boolean customNumbers;
	
	public static Numbering get(NumberType type) {
		// orElseThrow raises NoSuchElementException when no record of that type exists. With
		// duplicates, the first one found wins.
		return Codes.get(Numbering.class).stream().filter(n -> n.type == type).findFirst().orElseThrow();
	}
	
	public static boolean custom(NumberType type) {
		// A null flag counts as false.
		return Boolean.TRUE.equals(get(type).customNumbers);
	}
	
	public boolean isCustomerNumbersVisible() {
		// The customNumbers field is shown only on the person numbering.
		if (type == NumberType.person) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Allows one to three uppercase letters followed by a hyphen: "AB-" passes, while "ab-" and
	 * "ABCD-" fail. An empty prefix is skipped before the match.
	 */
	public static final String REGEX = "^([A-Z]{1,3}-)?$";
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	@Override
	public List<ValidationMessage> validate() {
		if (!StringUtils.isEmpty(prefix)) {
			if (!PATTERN.matcher(prefix).matches()) {
				return List.of(Validation.createInvalidValidationMessage($.prefix));
			}
		}		
		return null;
	}
}
