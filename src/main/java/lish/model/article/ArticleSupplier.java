/*
 * Links an article to a supplier, seen through the SupplierView projection of a Person, with a
 * minimum order quantity that defaults to one; rendering an ArticleSupplier shows only the
 * supplier's name.
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

public class ArticleSupplier implements Rendering {

	public static class SupplierView implements View<Person>, Rendering {
        public static final SupplierView $ = Keys.of(SupplierView.class);
        
        public Integer id;
        public String name;
        public String firstName;
        public Boolean isCompany;
        
        @Size(3)
		public String currency;
        
        /**
         * On the key object this declares displayName as depending on name, firstName and
         * isCompany; otherwise it returns the same text as render.
         */
        public String getDisplayName() {
    		if (Keys.isKeyObject(this)) {
    			return Keys.methodOf(this, "displayName", name, firstName, isCompany);
    		}
    		return render();
        }
        
        @Override
        public String render() {
        	// A null isCompany flag is treated as not a company. Persons render as "name,
        	// firstName" when a first name is set.
        	if (Boolean.TRUE.equals(isCompany)) {
        		return name;
        	} else {
        		return name + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
        	}
        }
	}
	
	public static final ArticleSupplier $ = Keys.of(ArticleSupplier.class);
	
	@NotEmpty
	public SupplierView supplier;

	/**
	 * Defaults to one and allows up to three decimals without forcing any.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty = BigDecimal.ONE;

	@Override
	public CharSequence render() {
		return supplier.render();
	}

	
}
