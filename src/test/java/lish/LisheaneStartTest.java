/*
 * Checks start-up behaviour against the single in-memory application from LisheaneTestSupport:
 * password login, the navigation a dev user gets, routing from paths to pages, and remembered
 * logins. Logins go through LisheaneTestSupport.retrieveUser, which clears the current subject and
 * runs RetrieveUserTransaction. A test that needs a logged-in user therefore has to log in after
 * such a check.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import lish.backend.dev.AccountTrxGeneratorTransaction;
import lish.frontend.person.PersonTablePage;
import lish.model.admin.User;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.model.EnumUtils;
import org.minimalj.security.RememberMeAuthentication;
import org.minimalj.security.Subject;

public class LisheaneStartTest {

	@Test
	public void adminLogsInAndWrongPasswordIsRefused() {
		// The password is checked inside the backend transaction; the cast expects the
		// authentication to return lish User objects.
		User admin = (User) LisheaneTestSupport.retrieveUser(LisheaneAuthentication.ADMIN_LOGIN, "123456");
		assertNotNull(admin);
		assertTrue(admin.getRoleNames().contains(LisheaneAuthentication.ROLE_ADMIN));
		// Reads the stored user rather than using the returned object, so the assertion proves
		// that lastLogin reached the repository.
		assertNotNull(Backend.read(User.class, admin.id).lastLogin, "Anmeldung wird festgehalten");

		// A wrong password and an unknown login must both yield null rather than an exception.
		assertNull(LisheaneTestSupport.retrieveUser(LisheaneAuthentication.ADMIN_LOGIN, "654321"));
		assertNull(LisheaneTestSupport.retrieveUser("Niemand", "123456"));
	}

	@Test
	public void devUserSeesEveryGroup() {
		Lisheane application = LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		// Only ActionGroup entries count as groups; their names are compared below with the enum
		// texts from EnumUtils.getText.
		List<String> groups = application.getNavigation().stream().filter(ActionGroup.class::isInstance).map(Action::getName).collect(Collectors.toList());
		for (Lisheane.NavigationGroup group : List.of(Lisheane.NavigationGroup.sale, Lisheane.NavigationGroup.stock, Lisheane.NavigationGroup.purchase, Lisheane.NavigationGroup.accounting, Lisheane.NavigationGroup.hr, Lisheane.NavigationGroup.admin)) {
			assertTrue(groups.contains(EnumUtils.getText(group)), group + " fehlt in " + groups);
		}
		// Seiten erscheinen mit ihrer Klasse, andere Aktionen mit ihrem Namen
		List<String> entries = application.getNavigation().stream().filter(ActionGroup.class::isInstance).flatMap(g -> ((ActionGroup) g).getItems().stream())
				.map(a -> a instanceof PageAction ? ((PageAction) a).getPage().getClass().getSimpleName() : a.getName()).collect(Collectors.toList());
		// The expected list mixes page class names with the job key of
		// AccountTrxGeneratorTransaction, following the mapping just above.
		assertTrue(entries.containsAll(List.of("SaleReportPage", "SaleAbcReportPage", "StockAbcReportPage", "RelocationTablePage", "LiquidityInOutPage", "LiquiditySaldoPage",
				"EmployeeTablePage", AccountTrxGeneratorTransaction.JOB_KEY)), entries.toString());
		// Clears the subject so that the dev login does not carry over to later tests on this
		// thread.
		Subject.setCurrent(null);
	}

	@Test
	public void routesOpenTheirPages() {
		LisheaneTestSupport.start();
		LisheaneRouting routing = new LisheaneRouting();
		// The expected pairs cover both cases: a trailing y becomes ies ("delivery" to
		// "deliveries"), and otherwise an s is appended.
		assertEquals("deliveries", LisheaneRouting.plural("delivery"));
		assertEquals("offers", LisheaneRouting.plural("offer"));
		assertTrue(routing.createPage("/customers") instanceof PersonTablePage);
		assertTrue(routing.createPage("/offers") instanceof lish.frontend.sale.OfferTablePage);
		// A route to an article id that does not exist must give no page instead of failing.
		assertNull(routing.createPage("/article/999999"));
	}

	@Test
	public void rememberedLoginReadsTheUserOutsideOfATransaction() {
		LisheaneTestSupport.start();
		// The cast requires the configured authentication to support remembered logins. The token
		// is built from the Dev login, the current time and a signature that does not match, and
		// remember runs outside any transaction, which is the case UserAuthentication.retrieveUser
		// handles by opening its own transaction.
		RememberMeAuthentication authentication = (RememberMeAuthentication) Backend.getInstance().getAuthentication();
		// falsche Signatur: abgelehnt, aber der Benutzer wird ohne Fehler gelesen
		assertNull(authentication.remember("Dev:" + System.currentTimeMillis() + ":falsch"));
	}
}
