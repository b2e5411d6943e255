/*
 * Defines a payment discount code with up to two tiers, each a number of days and a rate, plus a
 * free text. createName builds a label from the tiers, and validate enforces the day order and
 * rate bounds. getPresetDiscount returns the active preset discount from the loaded codes. If none
 * exists, a transaction returns an active preset from the repository or inserts a net discount, so
 * a preset is available after the call.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.document.Calculation;
import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Skonto")
public class Discount extends Code implements Validation {
    public static final Discount $ = Keys.of(Discount.class);

    public Integer id;

    public Integer discount1Days;

    public Integer discount2Days;

    @Size(3)
    @Decimal(1)
    public BigDecimal discount1;

    @Size(3)
    @Decimal(1)
    public BigDecimal discount2;

    @Size(400)
    @NotEmpty
    public String text;

    @NotEmpty
    public Boolean preset = false;

    public String getTextWithoutCaption() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "textWithoutCaption", $.text);
        } else {
            return text;
        }
    }

    public String getDisplayText() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "displayText", $.text);
        } else {
            // Texts longer than 100 characters are cut to the first 100 and end with "...".
            return text != null && text.length() > 100 ? text.substring(0, 100) + "..." : text;
        }
    }

    public String createName() {
        // Without first-tier days, the label is always Netto, whatever the rates hold.
        if (discount1Days == null) {
            return "Netto";
        }

        // For example, 10 days gives "Innerhalb 10 Tagen " followed by the rendered rate and "%".
        // The second tier is appended after a comma.
        String s = "Innerhalb " + discount1Days + getTag(discount1Days)
                + Rendering.render(discount1, Keys.getProperty($.discount1)) + "%";

        if (discount2Days != null) {
            s += ", innerhalb " + discount2Days + getTag(discount2Days)
                    + Rendering.render(discount2, Keys.getProperty($.discount2)) + "%";
        }

        return s;
    }

    private String getTag(Integer value) {
        // Only exactly 1 takes the singular form; every other value, including null, takes the
        // plural.
        return (value != null && value == 1) ? " Tag " : " Tagen ";
    }

    @Override
    public List<ValidationMessage> validate() {

        final List<ValidationMessage> messages = new ArrayList<>();

        if (discount1Days != null) {
            // Days must be at least 1.
            if (discount1Days.intValue() < 1) {
                messages.add(Validation.createInvalidValidationMessage($.discount1Days));
            }
        }

        if (discount2Days != null) {
            // The second tier must allow strictly more days than the first; for example, 10 and 10
            // is rejected, and 10 and 30 is accepted.
            if (discount2Days.intValue() < 1 || (discount1Days != null && discount1Days >= discount2Days)) {
                messages.add(Validation.createInvalidValidationMessage($.discount2Days));
            }
        }

        // A second rate also requires its days and a first rate. Each rate must be at least 0 and
        // below 100.
        if (!EmptyObjects.isEmpty(discount2)) {
            Validation.validateNotEmpty(this, messages, $.discount2Days, $.discount1);

            if (discount2.compareTo(Calculation.HUNDRED) >= 0 || discount2.signum() < 0) {
                messages.add(Validation.createInvalidValidationMessage($.discount2));
            }
        } else if (!EmptyObjects.isEmpty(discount1)) {
            // A first rate alone requires only its days.
            Validation.validateNotEmpty(this, messages, $.discount1Days);
        }

        if (discount1 != null && (discount1.compareTo(Calculation.HUNDRED) >= 0 || discount1.signum() < 0)) {
            messages.add(Validation.createInvalidValidationMessage($.discount1));
        }

        return messages;
    }

    public static class CreatePresetDiscountTransaction implements Transaction<Discount> {
        private static final long serialVersionUID = 1L;

        @Override
        public Discount execute() {
            // In case there exists an active preset discount already, don't create "Netto"
            List<Discount> existingDiscount = repository().find(Discount.class,
                    By.field(Discount.$.active, true).and(By.field(Discount.$.preset, true)));
            // Returns the first active preset found, so the repeated call does not insert a second
            // preset.
            if (!existingDiscount.isEmpty()) {
                return existingDiscount.get(0);
            } else {
                Discount discount = createNoDiscount();
                // The insert returns the new id, which is stored on the object before it is
                // returned.
                discount.id = (Integer) repository().insert(discount);
                return discount;
            }
        }

        private static Discount createNoDiscount() {
            Discount discount = new Discount();
            // The net discount has rate 0 and no days, so createName would label it Netto.
            discount.discount1 = BigDecimal.valueOf(0);
            discount.name = "Netto";
            discount.text = "Zahlbar rein netto";
            discount.preset = true;
            return discount;
        }
    }

    public static Discount getPresetDiscount() {
        Optional<Discount> presetDiscount = Codes.get(Discount.class).stream()
                .filter(discount -> Boolean.TRUE.equals(discount.preset) && discount.isActive())
                .findFirst();

        // Falls back to the transaction only when the loaded codes hold no active preset.
        return presetDiscount.orElseGet(() -> Backend.execute(new CreatePresetDiscountTransaction(), true));
    }

}
