/*
 * Creates a tenant and fills it with its starting data, returning the tenant id. Each registered
 * plugin may replace the id in turn; if none is left, the next free id is taken from the Settings
 * table. Work then runs inside the tenant's scope. If Settings already exist for that id, nothing
 * is written. Otherwise the settings are completed and inserted, and base records follow in a
 * fixed order: stock, department, exchange rates, salutations, titles, print format, discount,
 * numberings and accounts.
 */
package lish.backend.common;

import com.formdev.flatlaf.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import lish.Lisheane;
import lish.backend.dev.DevDataCreator;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.backend.sync.common.ImportExampleExchangeRatesTransaction;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.common.Numbering.NumberType;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Discount.CreatePresetDiscountTransaction;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;
import lish.repository.LisheaneRepository;

import lombok.SneakyThrows;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public record CreateTenantTransaction(Settings settings) implements Transaction<Integer> {
    private static final Logger LOG = Logger.getLogger(CreateTenantTransaction.class.getName());

    /**
     * Every construction path ends here, so a transaction never holds null settings.
     */
    public CreateTenantTransaction {
        Objects.requireNonNull(settings);
    }

    public CreateTenantTransaction(int id, String name) {
        this(settings(id, name));
    }

    /**
     * A null id leaves the choice of id to the plugins or to the fallback in execute.
     */
    public CreateTenantTransaction(String name) {
        this(settings(null, name));
    }

    /**
     * Builds fresh Settings with the given id and name; in dev mode a sample Zürich postal address
     * is filled in so the tenant has a complete address.
     */
    private static Settings settings(Integer id, String name) {
        Settings settings = new Settings();
        settings.id = id;
        settings.name = name;
        if (Configuration.isDevModeActive()) {
            settings.postal.street = "Strasse 10";
            settings.postal.zip = "8000";
            settings.postal.city = "Zürich";
        }
        return settings;
    }

    @Override
    public Integer execute() {
        Integer id = settings.id;

        // Plugins are chained: each receives the id returned by the one before it, so the last
        // plugin's result wins, and any of them may turn null into an id or back.
        for (LisheanePlugin plugin : ((Lisheane) Application.getInstance()).getPlugins()) {
            id = plugin.createTenant(id);
        }

        if (id == null) {
            // MAX(id) + 1 is NULL on an empty table, which the next check turns into 1001; for
            // example, a highest existing id of 1005 gives 1006.
            id = sqlRepository().execute(Integer.class, "SELECT MAX(id) + 1 FROM " + $(Settings.class));
            if (id == null) {
                id = 1001;
            }
        }

        // A final copy is needed because the lambda below cannot capture the reassigned id
        // variable.
        final int tenant = id;
        ((LisheaneRepository) repository()).executeAsTenant(() -> {
            // An existing Settings row means the tenant already exists, which makes repeating the
            // transaction with the same id harmless.
            Settings result = read(Settings.class, tenant);
            if (result != null) {
                LOG.finest("Settings schon vorhanden: " + result.id + ", Name: " + result.name);
            } else {
                LOG.fine("Erstelle Settings: " + tenant + ", Name: " + settings.name);
                // The chosen id is written back before insert, so the settings row and the print
                // format created later share the tenant id.
                settings.id = tenant;
                initSettings();
                if (LisheaneRepository.isMultiTenant()) {
                    repository().insert(settings);
                    createBaseData();
                } else {
                    repository().insert(settings);
                    createBaseData();
                }
            }
        }, tenant);
        return tenant;
    }

    /**
     * If either the postal names or the postal country is empty, both are overwritten from the
     * settings name and country.
     */
    private void initSettings() {
        if (StringUtils.isEmpty(settings.postal.names)) {
            settings.postal.names = settings.name;
            settings.postal.country = settings.country;
        }
        if (StringUtils.isEmpty(settings.postal.country)) {
            settings.postal.names = settings.name;
            settings.postal.country = settings.country;
        }
    }

    /**
     * The order matters: the stock is inserted first because settings.rootStock must point to a
     * stored stock before the settings are updated.
     */
    @SneakyThrows
    private Void createBaseData() {
        LOG.finest("Erstelle Lagerplatz");
        settings.rootStock = Stock.StockRef.of(createStock());
        update(settings);

        LOG.finest("Erstelle Departmentent");
        createDepartment();

        LOG.finest("Erstelle Wechselkurse");
        new ImportExampleExchangeRatesTransaction().execute();

        createSalutations();
        createTitles();

        LOG.finest("Erstelle DocumentPrintFormat");
        DocumentPrintFormat documentPrintFormat = new DocumentPrintFormat();
        documentPrintFormat.id = settings.id;
        documentPrintFormat.footerType = DocumentPrintFormat.FooterType.centered;
        // The footer line is the postal address rendered as a single line, so it depends on
        // initSettings having filled in names and country.
        documentPrintFormat.footerLine1 = documentPrintFormat.footerLine1 = settings.postal.renderAsLine(settings);
        if (Configuration.isDevModeActive()) {
            // The logo is only loaded in dev mode; otherwise the print format has no logo.
            try (InputStream in = DevDataCreator.class.getClassLoader().getResourceAsStream("logo_mj.png")) {
                documentPrintFormat.logo = in.readAllBytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        repository().insert(documentPrintFormat);

        createDiscount();

        LOG.fine("Erstelle NumberPrefixes");
        createNumbers();
        // The stored count must equal the number of NumberType constants, so adding an enum value
        // without a matching createNumber call makes tenant creation fail.
        if (repository().count(Numbering.class, By.ALL) != Numbering.NumberType.values().length) {
            throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt");
        }

        long n = repository().count(Numbering.class, By.ALL);
        if (n != Numbering.NumberType.values().length) {
            throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt (" + n + " anstatt " + Numbering.NumberType.values().length + ")");
        }

        LOG.fine("Importiere Basis-Konten");
        // Accounts are imported last, after the settings carry their final id.
        new InitializeAccountsTransaction(settings.id).execute();

        return null;
    }

    /**
     * The department is stored as the main one; the id returned by insert is copied back onto the
     * object.
     */
    private Department createDepartment() {
        Department department = new Department();
        department.name = "Hauptsitz";
        department.main = true;
        department.id = (Integer) repository().insert(department);
        return department;
    }


    private Stock createStock() {
        Stock stock = new Stock();
        stock.name = Resources.getString("stock");
        stock.type = Stock.StockType.stock;
        stock.id = (Integer) repository().insert(stock);
        return stock;
    }

    /**
     * Four salutations are stored, the third covering both the male and the female type under a
     * combined resource key.
     */
    private void createSalutations() {
        createSalutation(Salutation.SalutationType.male);
        createSalutation(Salutation.SalutationType.female);
        createSalutation("Salutation.maleAndFemale", Set.of(Salutation.SalutationType.male, Salutation.SalutationType.female));
        createSalutation(Salutation.SalutationType.familiy);
    }

    private void createSalutation(Salutation.SalutationType salutationType) {
        createSalutation("Salutation." + salutationType.name(), Set.of(salutationType));
    }

    /**
     * The display name comes from the resource bundle, so the stored text depends on the active
     * locale's resources.
     */
    private void createSalutation(String resourceKey, Set<Salutation.SalutationType> salutations) {
        Salutation salutation = new Salutation();
        salutation.name = Resources.getString(resourceKey);
        salutation.salutationTypes.addAll(salutations);
        repository().insert(salutation);
    }

    /**
     * Title.values is a comma-separated resource; each entry is trimmed, so "Dr., Prof." yields
     * the titles "Dr." and "Prof.".
     */
    private void createTitles() {
        String titlesAsString = Resources.getString("Title.values");
        String[] titles = titlesAsString.split(",");
        for (String title : titles) {
            createTitle(title.trim());
        }
    }

    private void createTitle(String titleName) {
        Title title = new Title();
        title.name = titleName;
        repository().insert(title);
    }

    private void createDiscount() {
        // The preset discounts are created through Backend rather than by calling execute
        // directly.
        Backend.execute(new CreatePresetDiscountTransaction(), true);
    }

    /**
     * Exactly one Numbering is created per call listed here; only article numbers allow custom
     * numbers, and person and employee numbers have an empty prefix.
     */
    private void createNumbers() {
        createNumber(NumberType.article, "ART-", true);
        createNumber(NumberType.delivery, "LI-", false);
        createNumber(NumberType.invoice, "RG-", false);
        createNumber(NumberType.offer, "OF-", false);
        createNumber(NumberType.person, "", false);
        createNumber(NumberType.purchase, "EK-", false);
        createNumber(NumberType.sale, "AT-", false);
        createNumber(NumberType.intake, "AN-", false);
        createNumber(NumberType.reminder, "MN-", false);
        createNumber(NumberType.relocation, "RL-", false);
        createNumber(NumberType.bill, "LR-", false);
        createNumber(NumberType.employee, "", false);
    }

    private Numbering createNumber(NumberType type, String prefixString, boolean customNumbers) {
        Numbering numberPrefix = new Numbering();
        numberPrefix.type = type;
        numberPrefix.prefix = prefixString;
        numberPrefix.customNumbers = customNumbers;
        numberPrefix.id = (Integer) repository().insert(numberPrefix);
        return numberPrefix;
    }
}
