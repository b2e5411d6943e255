/*
 * A view of Person for lists and selection. It follows the same display rules for name and
 * salutation and has helpers that pick the first phone or email from comma-separated fields.
 * Payment days are not part of the view; they come from the full Person, which is loaded on demand
 * and kept in a transient field.
 */
package lish.model.person;

import lish.frontend.util.PhoneFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class PersonView extends Dbo implements View<Person>, Rendering {

    public static final PersonView $ = Keys.of(PersonView.class);

    /**
     * Filled on first use by getPaymentInDays and never persisted.
     */
    private transient Person person;

    public Integer id;

    public Boolean isCompany;
    
    public boolean isCmpany() {
        if (isCompany != null && isCompany == true)
            return true;
        else
            return false;
    }

    @Size(60)
    @Searched
    @Width(value = 50, maxWidth = 50)
    public String number;
    
    /**
     * Follows the same rule as Person: the fixed text Firma for companies, otherwise the
     * salutation.
     */
    @Width(value = 50, maxWidth = 50)
    public String getSalutationOrCompany() {
    	if (Keys.isKeyObject(this)) {
    		return Keys.methodOf(this, "salutationOrCompany");
    	} else {
	        if (this.isCmpany())
	            return "Firma";
	        else
	            return salutation;
    	}
    }
    
	public String salutation;
	
	public String firstName;

	public String name;

	@Width(value = 250, maxWidth = 500)
    public String getName() {
    	if (Keys.isKeyObject(this)) {
    		return Keys.methodOf(this, "name");
    	} else {
    		return render().toString();
    	}
    }
    
    public final Address address = new Address();
    
    @Width(70)
    public String phone;

    @Width(70)
    public String email;

    public Person.PaymentType paymentType;

    public Tariff tariff;

    public String note;

    public String getEmail() {
        return !StringUtils.isEmpty(email) ? email.split(",")[0] : null;
    }

    /**
     * Formats the stored phone field through PhoneFormElement, using the country from Settings.
     */
    public String getFirstPhone() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "firstPhone");
        else
            return PhoneFormElement.render(phone, Settings.get().country, true);
    }

    public String getFirstEmail() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "firstEmail");
        else if (email != null && email.indexOf(',') > 0)
            return email.substring(0, email.indexOf(','));
        else
            return email;
    }

    /**
     * Loads the viewed Person on first use and reuses it afterwards. If loading yields null, null
     * is returned and the next call tries again.
     */
    public Integer getPaymentInDays() {
        if (person == null) {
            person = ViewUtils.viewed(this);
        }
        return person != null ? person.getPaymentInDays() : null;
    }

    @Override
    public CharSequence render() {
        // Invalid placeholder values are shown as they are, before the company check.
        if (InvalidValues.isInvalid(name))
            return InvalidValues.getInvalidValue(name);
        // A null isCompany flag is treated as not a company.
        if (isCmpany()) {
            return name;
        } else {
            // For example, name "A" and firstName "B" give "A, B".
            return name + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
        }
    }
}
