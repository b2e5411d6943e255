/*
 * Builds the start page's action list from the current user's roles. Users with the sale role get
 * menus for new sales and new articles and an editor for a new customer. Accounting users get
 * exactly one action: the business year creator when it is enabled, otherwise the manual
 * transaction editor. The nested actions prepare the new object and show its page once it has been
 * saved.
 */
package lish.frontend;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleEditor;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.QueryPage;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class LisheaneStartPage extends QueryPage {
	
	public static class NewCustomerStartAction extends PersonEditor {
		
		public NewCustomerStartAction() {
			super(person(), PersonForm.PersonFormType.NEW_CUSTOMER);
		}
		
		private static Person person() {
			Person person = new Person();
			// Runs from the constructor, so a customer number is fetched from the backend
			// numbering whenever this action is created.
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			person.isCustomer = true;
			return person;
		}
		
		@Override
		protected void finished(Person person) {
			// After the new customer is saved, its person page is shown.
			Frontend.show(new PersonPage(person));
		}
	}

	public LisheaneStartPage() {
		super(actions());
	}

	public String getTitle() {
		return Resources.getString(LisheaneStartPage.class.getSimpleName());
	}
	
	private static List<Action> actions() {
		List<Action> actions = new ArrayList<>();
		
        if (Subject.currentHasRole("sale")) {
			actions.add(new NewSaleMenu());
			actions.add(new NewCustomerStartAction());
			// After an article is created, the article table is shown.
			actions.add(new NewArticleMenu(a -> Frontend.show(new ArticleTablePage())));
        }
        if (Subject.currentHasRole("accounting")) {	
			BusinessYearCreator businessYearCreator = new BusinessYearCreator();
			// When the business year creator is not enabled, the manual transaction editor takes
			// its place.
			if (businessYearCreator.isEnabled()) {
				actions.add(businessYearCreator);
			} else {
				actions.add(new ManualAccountTransactionEditor());
			}
        }
		
		return actions;
	}

	public static class NewSaleStartAction extends Action {
		@Override
		public void run() {
			Sale sale = new Sale();
			sale.init();
			new SaleEditor().from(sale).run(s -> {
				// The saved sale is shown with a null document list.
				Frontend.show(new BusinessDocumentPage(s, null));
			});
		}
	}
	
}
