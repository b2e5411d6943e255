/*
 * Handles a reminder position that names one invoice and may carry its own dunning level. It has
 * no article, and getPosition returns a method key on the key object and the instance itself
 * otherwise.
 */
package lish.model.sale;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.finance.DunningLevel;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

@Comment("Eine gemahnte Rechnung innerhalb einer Mahnung")
public class ReminderPosition extends DocumentPosition<ReminderPosition, Reminder> {

	public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

	/**
	 * Both the reminder and the invoice are required, so every position ties one invoice to one
	 * reminder.
	 */
	@NotEmpty
	public Reminder reminder;

	@NotEmpty
	public Invoice invoice;

	@Comment("Mahnstufe dieser Rechnung. Leer bedeutet die Mahnstufe der Mahnung")
	public DunningLevel dunningLevel;

	@Override
	public ReminderPosition getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPosition() {
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}

	@Override
	public Reminder getDocument() {
		return reminder;
	}

	@Override
	public void setDocument(Reminder reminder) {
		this.reminder = reminder;
	}

	/**
	 * Mahnungspositionen beziehen sich auf Rechnungen, nicht auf Artikel.
	 */
	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return null;
	}
}
