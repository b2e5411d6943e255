/*
 * Assembles a minimalj web application whose behaviour is largely steered by LisheanePlugin
 * implementations, which the constructor discovers once through ServiceLoader. In most hooks the
 * plugin list is consulted in one of two ways. Either the first plugin that answers wins
 * (repository, print, search), or every plugin extends the built-in result (resource bundles, the
 * HTTP handler chain, navigation groups, file imports). Navigation depends on the current Subject:
 * without one only login-related actions appear, otherwise role-gated groups are built in enum
 * order. Backend start-up initialises plugin backends and, for a single-tenant repository, seeds
 * the first tenant and its users. It then runs data preparation and finally plugin data
 * initialisation.
 */
package lish;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import lish.backend.common.CreateTenantTransaction;
import lish.backend.dev.AccountTrxGeneratorTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.VcardImport;
import lish.backend.sync.finance.Camt53Import;
import lish.frontend.LiquidityInOutPage;
import lish.frontend.LiquiditySaldoPage;
import lish.frontend.LisheaneBeginnerPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.LisheaneStartPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.DocumentPrintFormatEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.common.CodesTablePage;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.finance.AccountReportPage;
import lish.frontend.finance.AccountTrxTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.hr.EmployeeTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.stock.RelocationTablePage;
import lish.frontend.sync.AttachementTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Assortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.document.Document;
import lish.model.document.Email;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.person.Contact;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.stock.Charge;
import lish.model.stock.Relocation;
import lish.model.stock.SerializedArticle;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheanePlugin;
import lish.report.DocumentPdfGenerator;
import lish.report.LisheaneDocumentHttpHandler;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.impl.web.WebApplication;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.MultiResourceBundle;
import org.minimalj.util.resources.Resources;

public class Lisheane extends WebApplication {

	/**
	 * Declaration order fixes the order of the groups in the navigation, because getNavigation
	 * iterates values(). EnumUtils.getText of each constant becomes the group title.
	 */
	public enum NavigationGroup {
		sale, stock, purchase, accounting, hr, data, admin, user;
	}

	/**
	 * Filled once in the constructor in ServiceLoader order. That order decides which plugin wins
	 * in first-match hooks and how HTTP handler wrappers nest.
	 */
	protected final List<LisheanePlugin> plugins = new ArrayList<>();

	public Lisheane() {
		// Sets the default locale for the whole JVM process, not just for this application, before
		// plugins are loaded.
		Locale.setDefault(new Locale("de", "CH"));

		// A registered plugin class that cannot be instantiated makes the ServiceLoader iteration
		// throw ServiceConfigurationError, so construction of the application fails.
		ServiceLoader.load(LisheanePlugin.class).iterator().forEachRemaining(plugins::add);
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		// Plugin bundles for the same locale are appended after the application's own bundles and
		// merged into one MultiResourceBundle.
		List<ResourceBundle> resourceBundles = loadResourceBundles(locale, getClass());
		plugins.forEach(p -> resourceBundles.addAll(p.getResourceBundle(locale)));
		return new MultiResourceBundle(resourceBundles);
	}

	@Override
	public InputStream getIcon() {
		// getResourceAsStream yields null when the icon is not on the classpath.
		return getClass().getResourceAsStream("/lisheane_icon.png");
	}

	@Override
	public Class<?>[] getEntityClasses() {
		// Every class listed here is part of the model that createRepository hands to the
		// repository as `this`. A new persistent entity has to be registered in this array.
		return new Class[] {
				Article.class, 
				BusinessYear.class, 
				AccountTrx.class, AccountStornoTrx.class, AccountTrxText.class, BankAccount.class, AccountConfiguration.class,
				Stock.class, StockQty.class, StockTrx.class, Delivery.class, StockItem.class, Charge.class, SerializedArticle.class,
				Purchase.class, Offer.class,
				Relocation.class, Settings.class, VatValue.class, VatMethod.class, Contact.class,
				TextTemplate.class, PersonRelation.class, PersonRelationType.class, Numbering.class, Assortment.class,
				ExchangeRate.class,
				Sync.class, SyncSimple.class,
				ArticlePriceReduction.class,
				SupplierAssortmentArticle.class, Intake.class, Relocation.class,
				Invoice.class, Bill.class, Employee.class, Reminder.class, Salutation.class, Title.class,
				DocumentPrintFormat.class, Email.class,
				User.Favorite.class
		};
	}

	/**
	 * Each plugin wraps the handler returned by the previous one. With plugins A then B, the chain
	 * is B around A around LisheaneDocumentHttpHandler, so the last loaded plugin sees requests
	 * first.
	 */
	protected MjHttpHandler createHttpHandler() {
		MjHttpHandler httpHandler = new LisheaneDocumentHttpHandler();

		for (LisheanePlugin plugin : plugins) {
			httpHandler = plugin.createHttpHandler(httpHandler);
		}
		return httpHandler;
	}

	@Override
	public void transactionCompleted(Transaction<?> transaction) {
		// Every plugin is notified of each completed transaction, in load order.
		plugins.forEach(p -> p.transactionCompleted(transaction));
	}

	@Override
	public AuthenticatonMode getAuthenticatonMode() {
		return AuthenticatonMode.REQUIRED;
	}

	@Override
	public Authentication createAuthentication() {
		// Authentication is required, so startup cannot continue without one: if no plugin
		// supplies an Authentication, this throws IllegalStateException.
		return LisheaneAuthenticationPlugin.getAuthentication(plugins).orElseThrow(() -> new IllegalStateException("Keine Authentication konfiguriert"));
	}

	@Override
	public Page createDefaultPage() {
		// Also used for the Start entry in the navigation, so the landing page and that entry stay
		// consistent.
		return LisheaneBeginnerPage.showBeginnerPage() ? new LisheaneBeginnerPage() : new LisheaneStartPage();
	}

	@Override
	public boolean hasSearch() {
		// Search is offered only while a user is logged in.
		if (Subject.getCurrent() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void search(String query) {
		// The first plugin whose search returns true consumes the query and stops the loop. Only
		// if none does, the generic LisheaneSearchPage handles it.
		for (LisheanePlugin plugin : plugins) {
			if (plugin.search(query)) {
				return;
			}
		}

		new LisheaneSearchPage(query).showTableOrDetail(true);
	}

	@Override
	public List<Action> getNavigation() {
		ActionGroup actions = new ActionGroup(null);
		// Anonymous visitors get login-related actions only. In single-tenant mode the returned
		// list is empty.
		if (Subject.getCurrent() == null) {

			if (LisheaneRepository.isMultiTenant()) {
				actions.add(Backend.getInstance().getAuthentication().getLoginAction());
				LisheaneAuthenticationPlugin.getTenantCreator(plugins).ifPresent(actions::add);
				actions.add(new ForgotPasswordAction());

				// The cast requires the configured Authentication to implement
				// LisheaneAuthentication, otherwise a ClassCastException follows. The interface
				// default returns null, so the separator and demo entry appear only when an
				// implementation overrides it.
				Action demoLoginAction = ((LisheaneAuthentication) Backend.getInstance().getAuthentication()).getDemoLoginAction();
				if (demoLoginAction != null) {
					actions.addSeparator();
					actions.add(demoLoginAction);
				}
			}

			return actions.getItems();
		} else {
			// The article table is added for every logged-in user, independent of roles.
			actions.add(new PageAction(createDefaultPage(), Resources.getString("Start")));
			actions.add(new lish.frontend.article.ArticleTablePage());

			for (NavigationGroup navigationGroup : NavigationGroup.values()) {
				createNavigationGroup(actions, navigationGroup);
			}

			return actions.getItems();
		}
	}

	/**
	 * Fills one group with built-in actions for the constant, then lets each plugin extend or
	 * replace it. The group is dropped when it ends up empty, e.g. stock for a user without
	 * ROLE_STOCK when no plugin adds anything.
	 */
	private void createNavigationGroup(ActionGroup navigation, NavigationGroup navigationGroup) {
		String actionGroupName = EnumUtils.getText(navigationGroup);
		ActionGroup actions = new ActionGroup(actionGroupName);

		// The data and user groups start empty here (user's method adds nothing) and only show up
		// if a plugin fills them.
		switch (navigationGroup) {
		case sale:    addNavigationSaleActions(actions);       break;
		case stock:   addNavigationStockActions(actions);      break;
		case purchase:addNavigationPurchaseActions(actions);   break;
		case accounting: addNavigationAccountingActions(actions); break;
		case hr:      addNavigationHrActions(actions);         break;
		case admin:   addNavigationAdminActions(actions);      break;
		case user:    addNavigationUserActions(actions);       break;
		}

		for (LisheanePlugin plugin : plugins) {
			// The plugin's return value becomes the group, so a plugin may hand back a different
			// ActionGroup rather than only adding items.
			actions = plugin.addNavigationActions(navigationGroup, actions);
		}

		if (!actions.getItems().isEmpty()) {
			navigation.add(actions);
		}
	}

	protected void addNavigationSaleActions(ActionGroup actions) {
		// One role check gates the whole built-in sale group; the other role-based groups follow
		// the same pattern.
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_SALE)) {
			actions.add(new lish.frontend.person.PersonTablePage(PersonTablePage.PagePersonType.customers));
			actions.add(new lish.frontend.sale.OfferTablePage());
			actions.add(new lish.frontend.sale.SaleTablePage());
			actions.add(new SaleReportPage());
			actions.add(new SaleAbcReportPage());
		}
	}

	protected void addNavigationStockActions(ActionGroup actions) {
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_STOCK)) {
			actions.add(new lish.frontend.article.StockQtyTablePage());
			actions.add(new lish.frontend.sale.DeliveryTablePage());
			actions.add(new lish.frontend.purchase.IntakeTablePage());
			actions.add(new RelocationTablePage());
			actions.add(new StockAbcReportPage());
		}
	}

	protected void addNavigationPurchaseActions(ActionGroup actions) {
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_PURCHASE)) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.suppliers));
			actions.add(new lish.frontend.purchase.PurchaseTablePage());
		}
	}

	protected void addNavigationAccountingActions(ActionGroup actions) {
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_ACCOUNTING)) {
			actions.add(new InvoiceTablePage());
			// The reminder table appears only in dev mode.
			if (Configuration.isDevModeActive()) {
				actions.add(new ReminderTablePage());
			}
			// The bill page is labelled from the resource key "BillTablePage.action" instead of
			// its default title.
			actions.add(new BillTablePage(), Resources.getString(BillTablePage.class.getSimpleName() + ".action"));

			// Balance and profit/loss reports are wrapped in
			// AccountReportPage.BusinessYearMandatoryAction instead of being added as plain pages.
			actions.add(new AccountReportPage.BusinessYearMandatoryAction(new BalanceReportPage()));
			actions.add(new AccountReportPage.BusinessYearMandatoryAction(new ProfitLossReportPage(false)));

			actions.add(new AccountTrxTablePage());
			actions.add(new LiquidityInOutPage());
			actions.add(new LiquiditySaldoPage());
		}
	}

	protected void addNavigationHrActions(ActionGroup actions) {
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_HR)) {
			actions.add(new EmployeeTablePage());
		}
	}

	/**
	 * Unlike the other groups, nothing here checks a role, so every logged-in user gets these
	 * entries unless the pages restrict themselves.
	 */
	protected void addNavigationAdminActions(ActionGroup actions) {
		actions.add(new SettingsEditor());
		actions.add(new DocumentPrintFormatEditor());

		actions.add(new CodesTablePage());
		actions.add(new AttachementTablePage());
		actions.add(new FileTablePage());

		actions.add(new AboutAction());

		// In dev mode, two extra entries run transactions on the backend: the demo data creator
		// and the account transaction generator, labelled by its JOB_KEY.
		if (Configuration.isDevModeActive()) {
			actions.add(new Action("Demo Daten") {
				@Override
				public void run() {
					Backend.execute(new TanzshopDataCreator());
				}
			});
			actions.add(new Action(AccountTrxGeneratorTransaction.JOB_KEY) {
				@Override
				public void run() {
					Backend.execute(new AccountTrxGeneratorTransaction());
				}
			});
		}
	}

	/**
	 * Empty hook for subclasses; the user group stays empty unless a subclass or plugin fills it.
	 */
	protected void addNavigationUserActions(ActionGroup actions) {
	}


	@Override
	public Routing createRouting() {
		return new LisheaneRouting();
	}

	@Override
	public void initFrontend() {
		// Set before the plugins' initFrontend runs, so they already see this configuration value.
		Configuration.set("MjDateLocale", "DE");
		plugins.forEach(LisheanePlugin::initFrontend);
	}

	@Override
	public Repository createRepository() {
		// The first plugin returning a non-null repository wins.
		for (LisheanePlugin plugin : plugins) {
			Repository repository = plugin.createRepository(this);
			if (repository != null) return repository;
		}

		try {
			// Loaded by name via reflection: when the in-memory repository class is on the
			// classpath it is built with this model, when it is absent LisheaneRepository is used.
			// Any other reflective failure is wrapped in a RuntimeException.
			@SuppressWarnings("unchecked")
			Class<? extends DataSource> clazz = (Class<? extends DataSource>) Class.forName("org.minimalj.repository.memory.InMemoryRepository");
			return (Repository) clazz.getConstructor(Model.class).newInstance(this);            
		} catch (ClassNotFoundException e) {
			return new LisheaneRepository(this);
		} catch (Exception e) {
			throw new RuntimeException("Memory DB konnte nicht erzeugt werden", e);
		}
	}

	@Override
	public void initBackend() {
		if (!LisheaneRepository.isMultiTenant() && Configuration.isDevModeActive()) {
		}

		// Plugin backends are initialised before tenant creation and data preparation, and
		// initData runs last after PrepareDataTransaction.
		plugins.forEach(LisheanePlugin::initBackend);

		// The intersection cast turns the method reference into a Transaction that is also
		// Serializable, so Backend.execute can run createTheTenant.
		if (!LisheaneRepository.isMultiTenant()) {
			// Kein Multituenantcy: Tenant bereits beim Start vorbereiten
			Backend.execute((Transaction<Void> & Serializable) this::createTheTenant);
		}

		// Immer, egal ob MultiTenant oder nicht: DataTransactions ausführen
		Backend.execute(new LisheaneRepository.PrepareDataTransaction());

		plugins.forEach(LisheanePlugin::initData);
	}

	/**
	 * Acts only when no Settings exist, i.e. on an empty repository, so later starts do nothing.
	 * The users are created inside executeAsTenant so they belong to the new tenant id. Returns
	 * null because the transaction type is Void.
	 */
	private Void createTheTenant() {
		if (Backend.getInstance().getRepository().count(Settings.class, By.ALL)== 0){
			Integer tenant = new CreateTenantTransaction(Settings.DEFAULT_TENANT, "Firma").execute();
			((LisheaneRepository) Backend.getInstance().getRepository()).executeAsTenant(() -> {
				createTheUser();
				createDevUser();
			}, tenant);
		}
		return null;
	}

	/**
	 * The admin password comes from the configuration key "adminPassword", with a fallback. The
	 * user gets the admin role, all Department codes and passwordChanged set to true, and the id
	 * returned by insert is stored back on the object.
	 */
	protected void createTheUser() {
		User user = new User();
		user.login = LisheaneAuthentication.ADMIN_LOGIN;
		user.password.setPassword(Configuration.get("adminPassword", "123456").toCharArray());
		user.roles.add(new UserRole(LisheaneAuthentication.ROLE_ADMIN));
		user.departments = Codes.get(Department.class);
		user.passwordChanged = true;
		user.id = (Integer) Backend.getInstance().getRepository().insert(user);
	}

	/**
	 * Only in dev mode; this user receives every role from ALL_USER_ROLES.
	 */
	protected void createDevUser() {
		if (Configuration.isDevModeActive()) {
			User user = new User();
			user.login = "Dev";
			user.password.setPassword("1234".toCharArray());
			user.roles = LisheaneAuthentication.ALL_USER_ROLES;
			user.departments = Codes.get(Department.class);
			user.passwordChanged = true;
			user.id = (Integer) Backend.getInstance().getRepository().insert(user);
		}
	}

	/**
	 * The first plugin returning non-null bytes wins; otherwise the built-in DocumentPdfGenerator
	 * renders the document.
	 */
	public byte[] print(Document<?, ?> document) {
		for (LisheanePlugin plugin : plugins) {
			byte[] result = plugin.print(document);
			if (result != null) return result;
		}

		return new DocumentPdfGenerator().print(document);
	}

	/**
	 * Builds a fresh list on each call: built-in importers first, then those of each plugin in
	 * load order.
	 */
	public List<FileImport> getFileImports() {
		List<FileImport> fileImports = new ArrayList<>();
		fileImports.add(new PersonImport());
		fileImports.add(new VcardImport());
		fileImports.add(new ArticleXlsxImport());
		fileImports.add(new ArticleImport());
		fileImports.add(new Camt53Import());
		fileImports.add(new ExpenseImport());
		plugins.forEach(p -> fileImports.addAll(p.getFileImports()));
		return fileImports;
	}

	/**
	 * Read-only view, so callers cannot alter the plugin list the application relies on.
	 */
	public List<LisheanePlugin> getPlugins() {
		return Collections.unmodifiableList(plugins);
	}

	/**
	 * Starts the web server with a new application instance, which triggers plugin discovery in
	 * the constructor.
	 */
	public static void main(String[] args) {
		WebServer.start(new Lisheane());
	}

}
