/*
 * Builds a page of setup hints for a new installation by appending one localized message for each
 * missing setup step, in the order checked. It returns an empty page when every step is done.
 * showBeginnerPage decides whether the page appears, using only the article and active-customer
 * checks and only when a user is logged in. A missing address or business year therefore changes
 * the page content but never causes it to be shown.
 */
package lish.frontend;

import com.formdev.flatlaf.util.StringUtils;

import lish.LisheaneAuthentication;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class LisheaneBeginnerPage extends HtmlPage {

	public LisheaneBeginnerPage() {
		super(null);
		title(Resources.getString("LisheaneBeginnerPage.title"));
	}

	@Override
	protected String getHtml() {
		StringBuilder html = new StringBuilder();
		int count = 0;
		
		// Settings counts as lacking an address when its postal city is empty.
		if (StringUtils.isEmpty(Settings.get().postal.city)) {
			html.append(Resources.getString("LisheaneBeginnerPage.addressMissing"));
			count++;
		}
		
		if (Backend.count(Article.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noArticles"));
			count++;
		}
		
		// Only persons who are active and flagged as customers count, so a list of inactive
		// customers still triggers the hint.
		if (Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noCustomers"));
			count++;
		}
		
		if (Backend.count(BusinessYear.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noBusinessYear"));
			count++;
		}

		return html.toString();
	}
	
	public static boolean showBeginnerPage() {
		// Without a logged-in user it returns false and runs no count queries.
		if (LisheaneAuthentication.getUser() != null) {
			if (Backend.count(Article.class, By.ALL) == 0 || Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0) {
				return true;
			}
		}
		return false;
	}
}
