/*
 * Extends the SQL repository with H2 and PostgreSQL specifics: it maps entity and field names to
 * SQL identifiers, and migrates legacy tables, columns and enum types in the before-schema hook.
 * It then adds unique, regex and foreign-key constraints in the after-schema hook. Each new H2
 * connection gets SET NON_KEYWORDS VALUE so the unquoted column name value produced by
 * LisheaneIdentifier stays usable. The database kind is detected once from the DataSource class
 * and cached per instance, while the multi-tenant flag is cached statically for the whole JVM.
 * Static and instance sum helpers and a raw query-to-JSON method serve callers that bypass the
 * entity API.
 */
package lish.repository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.LisheaneAuthentication;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.frontend.document.Calculation;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.AssortmentArticle;
import lish.model.common.Numbering;
import lish.model.common.TextTemplate;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.document.Email;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.stock.Charge;
import lish.model.stock.SerializedArticle;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrx;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.h2.tools.TriggerAdapter;
import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.SchemaPreparation;
import org.minimalj.repository.sql.SqlIdentifier;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.UnclosingConnection;
import org.postgresql.ds.common.BaseDataSource;

public class LisheaneRepository extends SqlRepository {
	
	/**
	 * Runs prepareData inside a backend transaction; the cast fails with a ClassCastException if
	 * the active repository is not a LisheaneRepository.
	 */
	public static class PrepareDataTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			((LisheaneRepository) Backend.getInstance().getRepository()).prepareData();
			return null;
		}
	}
	
	protected static final Logger LOG = Logger.getLogger(LisheaneRepository.class.getName());
	
	/**
	 * Shared by every instance and computed at most once; null means not yet determined.
	 */
	private static Boolean multiTenant;

	public LisheaneRepository(Model model) {
		this(DataSourceFactory.create(), model.getEntityClasses());
	}
	
	public LisheaneRepository(DataSource dataSource, Class<?>... classes) {
		super(dataSource, classes);
		startH2Server();
	}
	
	/**
	 * Outside a transaction the method re-invokes itself through Backend.execute, so the nested
	 * call takes the in-transaction branch and reads the repository directly. The intersection
	 * cast makes the lambda serializable for Backend.execute. A non-Lisheane repository yields
	 * false.
	 */
	public static boolean isMultiTenant() {
		if (multiTenant == null) {
			if (Backend.getInstance().isInTransaction()) {
				Repository repository = Backend.getInstance().getRepository();
				multiTenant = repository instanceof LisheaneRepository && ((LisheaneRepository) repository).multiTenant();
			} else {
				multiTenant = (Boolean) Backend.execute((Transaction & Serializable) () -> isMultiTenant());
			}
		}
		return multiTenant;
	}
	
	/**
	 * Base answer for isMultiTenant; subclasses may return true.
	 */
	protected boolean multiTenant() {
		return false;
	}
	
	public static interface SqlExceptionSupplier<T> {
		public T run() throws SQLException;
	}

	public static interface SqlExceptionRunnable {
		public void run() throws SQLException;
	}

	/**
	 * In this class the tenant argument is not used: the supplier runs as is and any SQLException
	 * is rethrown unchecked.
	 */
	public <T> T executeAsTenant(SqlExceptionSupplier<T> runnable, int tenant) {
		try {
			return runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	public void executeAsTenant(SqlExceptionRunnable runnable, int tenant) {
		try {
			runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	
	/**
	 * Runs the statement on every allocated H2 connection, because identifier() turns value_ into
	 * the reserved word value, which H2 would otherwise reject.
	 */
	@Override
	protected UnclosingConnection allocateConnection(int transactionIsolationLevel) {
		UnclosingConnection connection = super.allocateConnection(transactionIsolationLevel); 
		if (isH2()) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET NON_KEYWORDS VALUE");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return connection;
	}
	
	@Override
	public void closeAllConnections() {
		super.closeAllConnections();
		// Only the web server is referenced in a field, so it is the one stopped here.
		if (isH2() && h2WebServer != null) {
			((Server) h2WebServer).stop();
		}
	}
	
	private Boolean isH2;
	private Boolean isPostgres;
	/**
	 * Set by startH2Server when the web server starts, otherwise null; cast to Server only where
	 * H2 is confirmed.
	 */
	private Object h2WebServer;
	
    /**
     * Starts servers only for H2 and only in dev mode or with the h2Server setting equal to
     * "true". SQLException is printed, not thrown, so the constructor still completes.
     */
    private void startH2Server() {
    	try {
			if (isH2() && (Configuration.isDevModeActive() || "true".equals(Configuration.get("h2Server", "false")))) {
				 Server server = Server.createTcpServer().start();
				 LOG.fine("TCP H2 Server started on " + server.getURL());
				 // The web server is started and kept so
				 // closeAllConnections can stop it.
				 server = Server.createWebServer().start();
				 LOG.fine("Web H2 Server started on " + server.getURL());
				 h2WebServer = server;
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The Error catch turns a missing H2 driver class, which makes instanceof fail at class
     * loading, into false; the result is cached after the first call.
     */
    protected boolean isH2() {
    	if (isH2 == null) {
    		try {
    			isH2 = this.dataSource instanceof JdbcDataSource;
    		} catch (Error x) {
    			isH2 = false;
    		}
    	}
    	return isH2;
    }
    
    /**
     * Same lazy detection as isH2, using the PostgreSQL driver's data source base class.
     */
    protected boolean isPostgres() {
    	if (isPostgres == null) {
    		try {
    			isPostgres = this.dataSource instanceof BaseDataSource;
    		} catch (Error x) {
    			isPostgres = false;
    		}
    	}
    	return isPostgres;
    }
    
    /**
     * Brings an existing schema to current names before tables are created or updated. Renames
     * come first so the later column renames and migration updates address the new table names.
     */
    @Override
	protected void beforeSchemaPreparation(SchemaPreparation schemaPreparation) {
    	// Case sensitive!!
    	// Läuft mit Update und mit Create
    	renameTable("Mandant", Settings.class);
		// If only the old table exists it becomes the AccountConfiguration table; if both exist,
		// the leftover old table is dropped.
		if (!existsTable(name(AccountConfiguration.class))) {
			renameTable("settings__accountconfiguration", AccountConfiguration.class);
		} else if (existsTable("settings__accountconfiguration")) {
			dropTable("settings__accountconfiguration");
		}
		
		dropTable("Expense");
		dropTable("ExpensePosition");
		dropTable("AccountVatTrx");

		dropTable("article__descriptions");
		
		renameTable("OrderPrintFormat", DocumentPrintFormat.class);
		
		renameTable("ArticleCharge", StockItem.class);
		
		dropTable("Audt");
		
		// H2 only: removes every trigger whose name starts with CHANGETRIGGER, reading at most
		// 10000 names.
		if (isH2()) {
			List<String> triggerNames = find(String.class, "SELECT DISTINCT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_NAME LIKE 'CHANGETRIGGER%'", 10000);
			triggerNames.forEach(tn -> execute("DROP TRIGGER " + tn));
		}
		
		renameColumn(AccountConfiguration.class, "cashGroup", "liquidGroup");
		
		renameColumn(DocumentPrintFormat.class, "mandant", "sender");
		renameColumn(DocumentPrintFormat.class, "mandantLogo", "senderLogo");
		renameColumn(DocumentPrintFormat.class, "mandantOverRecipient", "senderOverRecipient");
		
		renameColumn(Article.class, "vp", "price");
		renameColumn(Article.class, "ekp", "purchasePrice");
		
		renameColumn(AssortmentArticle.class, "vp", "price");
		
		// Enum labels change only on update of a non-H2 database; renameEnumValue also returns
		// early on H2.
		if (!isH2() && schemaPreparation == SchemaPreparation.update) {
			renameEnumValue("tariffbase", "vp", "price");
			renameEnumValue("tariffbase", "ekp", "purchasePrice");
		}
		
		// Target names go through name(), so they follow the LisheaneIdentifier mapping instead of
		// being spelled out.
		renameColumn(AccountTrx.class, "order_", name(AccountTrx.$.document));
		renameColumn(Email.class, "orderId", name(Email.$.document));
		renameColumn(Email.class, "orderType", name(Email.$.documentType));
		renameColumn(StockTrx.class, "orderPosition", name(StockTrx.$.documentPosition));
		renameColumn(TextTemplate.class, "orderType", name(TextTemplate.$.documentType));
		
		renameEnum("OrderCreateStatus", "DocumentCreateStatus");
		renameEnum("OrderType", "DocumentType");

		// Dropped here because afterSchemaPreparation enforces article number and variant
		// uniqueness with addUniqueConstraintWithNullable.
		dropConstraint(Article.class, "article_nr_variant_key");
		
		// migration	
		if (schemaPreparation == SchemaPreparation.update) {
			if (existsTable(name(Article.class))) {
				execute("UPDATE " + name(Article.class) + " SET " + name(Article.$.price) + " = 0 WHERE " + name(Article.$.price) + " IS NULL");
			}
			if (existsTable(name(AccountConfiguration.class))) {
				String liquidGroup = name(AccountConfiguration.$.liquidGroup);
				execute("UPDATE " + name(AccountConfiguration.class) + " SET " + liquidGroup + " = (SELECT id FROM " + name(Account.class) + " WHERE " + name(Account.$.number) + " = 10) WHERE " + liquidGroup + " IS NULL");
			}
		}
    }

	/**
	 * The name is fk_ plus the table name plus _id, matched with ilike because PostgreSQL stores
	 * it lower case. The constraint is added only when absent, so repeated schema preparation is a
	 * no-op.
	 */
	public void addForeignIdConstraint(Class<?> clazz, Class<?> referencedClass) {
		//postgres fk names are all lower case
		String constraintName = "fk_" + name(clazz) + "_id";
		int count = (int) execute(Integer.class,  "SELECT COUNT(*) FROM information_schema.table_constraints WHERE table_schema = current_schema AND constraint_name ilike ?", constraintName);
		if (count < 1) {
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " FOREIGN KEY (id) REFERENCES " + name(referencedClass) + "(id)");
		}
	}
	
	/**
	 * A plain unique constraint lets rows with equal notNullable values through whenever the
	 * nullable column is NULL, since NULLs compare as distinct. This method adds the plain
	 * constraint and then a second guard for the NULL case.
	 */
	public void addUniqueConstraintWithNullable(Class<?> clazz, Object notNullableColumn, Object nullableColumn) {
		addUniqueConstraint(clazz, notNullableColumn, nullableColumn);
		String name = name(clazz) + "_" + name(notNullableColumn) + "_" + name(nullableColumn);
		if (isPostgres()) {
			//postgres index ist all lower case
			String indexName = "index_" + name + "_null";
			int count = (int) execute(Integer.class,  "SELECT COUNT(*) FROM pg_indexes WHERE schemaname = current_schema AND indexname ilike ?", indexName);
			if (count < 1) {
				execute("CREATE UNIQUE INDEX " + indexName + " ON " + name(clazz) + "(" + name(notNullableColumn) + ") WHERE " + name(nullableColumn) + " IS NULL");
			}
		} else {
			// The trigger name carries table and column names for the trigger to parse. For table
			// t and columns a and b it is trigger_t_a_b, which splits into parts 2 = a and 3 = b.
			// This only holds when none of these names contains an underscore.
			String triggerName = "trigger_" + name;
			int count = (int) execute(Integer.class,  "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", triggerName);
			if (count < 1) {
				execute("CREATE TRIGGER " + triggerName + " BEFORE INSERT, UPDATE ON " + name(clazz) + " FOR EACH ROW CALL '" + UniqueConstraintWithNullableTrigger.class.getName() + "'");
			}
		}
	}
	
	/**
	 * H2 creates this class by name for each trigger; triggerName and tableName come from
	 * TriggerAdapter.
	 */
	public static class UniqueConstraintWithNullableTrigger extends TriggerAdapter {
		@Override
		public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
			String[] nameParts = triggerName.split("_");
			String notNullableColumn = nameParts[2];
			String nullableColumn = nameParts[3];
			// The new-row result set must be advanced to its single row before its columns can be
			// read.
			newRow.next();
			String notNullableValue = newRow.getString(notNullableColumn);
			String nullableValue = newRow.getString(nullableColumn);
			// With a non-null nullable value, the ordinary unique constraint already applies.
			if (nullableValue != null) {
				return;
			}
			String query = "SELECT 1 FROM " + tableName + " WHERE " + notNullableColumn + " = ? AND " + nullableColumn + " IS NULL";
			// On update, oldRow is present and the row itself is excluded by id, so re-saving an
			// unchanged row does not conflict with itself.
			if (oldRow != null) {
				query += " AND id != ?";
			}
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, notNullableValue);
			if (oldRow != null) {
				ps.setObject(2, oldRow.getObject("id"));
			}
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// SQLState 23505 is the standard unique-violation code, so callers see the same
				// error class as for a real constraint.
				throw new SQLException("Unique constraint violation: A row with " + notNullableColumn + " = " + notNullableValue + " and "
						+ nullableColumn + " = NULL already exists.", "23505");
			}
		}
	}
	
	/**
	 * Besides the table, PostgreSQL also gets its id sequence renamed: for Mandant that is
	 * Mandant_id_seq to the new table name plus _id_seq. A constraint named like the old table is
	 * renamed as well.
	 */
	@Override
	public void renameTable(String oldName, Class<?> clazz) {
		super.renameTable(oldName, clazz);
		String newName = name(clazz);
		if (!isH2()) {
			execute("ALTER SEQUENCE IF EXISTS " + oldName + "_id_seq RENAME TO " + newName + "_id_seq");
		}
		renameConstraint(clazz, oldName, newName);
	}
	
	public void renameConstraint(Class<?> clazz, String oldName, String newName) {
		if (isH2()) {
			return;
		}
		// ilike makes the match case-insensitive, because PostgreSQL folds unquoted constraint
		// names to lower case.
		int count = (int) execute(Integer.class, "SELECT count(*) FROM pg_constraint c JOIN pg_namespace n ON n.oid = c.connamespace WHERE n.nspname = current_schema AND c.conname ilike ?", oldName);
		if (count > 0) {
			LOG.info("ALTER TABLE " + name(clazz) + " RENAME CONSTRAINT " + oldName + " TO " + newName);
			execute("ALTER TABLE " + name(clazz) + " RENAME CONSTRAINT " + oldName + " TO " + newName);
		}
	}	

	/**
	 * PostgreSQL names the array type of a type with a leading underscore, so OrderType also
	 * renames _OrderType. The prefix check stops the recursion after one level.
	 */
	private void renameEnum(String oldName, String newName) {
		if (isH2()) {
			return;
		}
		if (existsEnum(oldName)) {
			LOG.info("Alter type " + oldName + " rename to " + newName);
			execute("ALTER TYPE " + oldName + " RENAME TO " + newName);
		}
		if (!oldName.startsWith("_")) {
			renameEnum("_" + oldName, "_" + newName);
		}
	}

	private void renameEnumValue(String enumName, String oldName, String newName) {
		if (isH2()) {
			return;
		}
		if (existsEnum(enumName)) {
			// Reads at most 1000 labels of the enum to check whether the old label is present.
			List<String> existingValues = find(String.class, "SELECT unnest(enum_range(NULL::" + enumName + "))", 1000);
			if (existingValues.contains(oldName)) {
				LOG.info("Alter type " + enumName + " rename value " + oldName + " to " + newName);
				execute("ALTER TYPE " + enumName + " RENAME VALUE '" + oldName + "' TO '" + newName + "'");
			}
		}
	}

	private void dropEnum(String name) {
		if (isH2()) {
			return;
		}
		if (existsEnum(name)) {
			LOG.info("Drop type " + name);
			execute("DROP TYPE " + name);
		}
	}

	/**
	 * Counts only enum types (typtype 'e') in the current schema with exactly this name,
	 * case-sensitive.
	 */
	private boolean existsEnum(String name) {
		int count = (int) execute(Integer.class, "SELECT count(*) FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE t.typtype = 'e' AND n.nspname = current_schema AND t.typname = ?", name);
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Runs after tables exist, because the constraints below refer to their tables and columns.
	 */
	@Override
	protected void afterSchemaPreparation(SchemaPreparation schemaPreparation, Collection<AbstractTable<?>> tables) throws SQLException {
		new ConstraintBusinessYear(this);
		
		addUniqueConstraint(Account.class, Account.$.number);
		// Each document type that has an entity class gets a unique document number.
		for (DocumentView.DocumentType documentType : DocumentView.DocumentType.values()) {
			if (documentType.getClazz() != null) {
				addUniqueConstraint(documentType.getClazz(), ((Document) Keys.of(documentType.getClazz())).getKeys().number);
			}
		}
		addUniqueConstraintWithNullable(Article.class, Article.$.number, Article.$.variant);
		addUniqueConstraint(Numbering.class, Numbering.$.type);
		// The prefix must be empty or one to three capital letters plus a hyphen, e.g. "RE-";
		// "re-" and "ABCD-" are rejected.
		addRegexConstraint(Numbering.class, Numbering.$.prefix, "^([A-Z]{1,3}-)?$");
		addUniqueConstraint(User.class, User.$.login);
		addUniqueConstraint(SerializedArticle.class, SerializedArticle.$.article, SerializedArticle.$.serialNumber);

		addForeignIdConstraint(Charge.class, StockItem.class);
		addForeignIdConstraint(SerializedArticle.class, StockItem.class);
		addForeignIdConstraint(AccountTrxCcy.class, AccountTrx.class);
		addForeignIdConstraint(AccountTrxText.class, AccountTrx.class);
	}
	
	/**
	 * Takes the logged-in user's tenant, otherwise the id of the first Settings row; with no user
	 * and no Settings rows, get(0) throws.
	 */
	public void prepareData() {
		int tenant = LisheaneAuthentication.getUser() != null ? LisheaneAuthentication.getUser().tenant : find(Settings.class, By.ALL).get(0).id;
		new InitializeAccountsTransaction(tenant).execute();
	}
	
	@Override
    protected SqlIdentifier createSqlIdentifier() {
		// The identifier is created when no connection from allocateConnection may exist yet, so
		// the H2 keyword setting is also applied here.
		if (isH2()) {
			execute("SET NON_KEYWORDS VALUE");
		}
    	return new LisheaneIdentifier();
    }

    /**
     * The length limit of 63 matches PostgreSQL's identifier limit.
     */
    public static class LisheaneIdentifier extends SqlIdentifier {
    	public LisheaneIdentifier() {
    		super(63);
    	}
    	
		@Override
		public String table(String name, Collection<String> existingNames) {
			// The base class appends an underscore to reserved names, and the two such names seen
			// here are replaced with short non-reserved ones.
			name = super.table(name, existingNames);
			// prüfen ob auch für postgres
			if ("user_".equals(name)) {
				name = "usr";
			} else if ("audit_".equals(name)) {
				name = "audt";
			}
			return name;
		}
		
		@Override
		protected String identifier(String name, Collection<String> existingNames) {
			// value_ is returned unchanged in case as value, relying on the H2 NON_KEYWORDS
			// setting. Every other result is lower-cased, e.g. number_ becomes nr and lastName
			// becomes lastname.
			name = super.identifier(name, existingNames);
			// prüfen ob auch für postgres
			if ("value_".equals(name)) {
				return "value";
			} else if ("date_".equals(name)) {
				name = "date";
			} else if ("number_".equals(name)) {
				name = "nr";
			} else if ("user_".equals(name)) {
				name = "usr";
			}
			return name.toLowerCase();
		}
    }

    public <T> T readDontLoadReferences(java.lang.Class<T> clazz, Object id) {
    	return getTable(clazz).readDontLoadReferences(id);
    }
    
    /**
     * Executes any SQL text and returns its rows as a JSON array of column-to-value maps; on
     * SQLException the error message is returned instead. A column whose name cannot be read is
     * keyed "?".
     */
    public String plainExecute(String query) {
    	try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
    		statement.execute();
    		try (ResultSet resultSet = statement.getResultSet()) {
    		    ResultSetMetaData md = resultSet.getMetaData();
    		    int numCols = md.getColumnCount();
    		    List<String> colNames = IntStream.range(0, numCols).mapToObj(i -> {
    		        try {
						return md.getColumnName(i + 1);
					} catch (SQLException e) {
						e.printStackTrace();
						return "?";
					}
    		    }).toList();

    		    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    		    while (resultSet.next()) {
    		        HashMap<String, Object> row = new HashMap<>();
    		        for (String colName : colNames) {
    		            Object val = resultSet.getObject(colName);
    		            row.put(colName, val);
    		        }
    		        list.add(row);
    		    }

    		    return new JsonWriter().write(list);
    		}
    	} catch (SQLException x) {
    		return x.getMessage();
    	}
    }

	/**
	 * Returns the table's columns comma-joined, leaving out the four bookkeeping columns
	 * regardless of case. The lookup matches table_name exactly and reads at most 1000 names.
	 */
	public String getColumnNames(Class<?> clazz) {
		Table<?> table = getTable(clazz);
		List<String> lst = find(String.class, "SELECT column_name FROM information_schema.columns WHERE table_name = ?", 1000, table.getName());
	    List<String> copy = new ArrayList<>(lst);
	    copy.removeIf(
	    		s -> {
	    			return StringUtils.equals(s.toUpperCase(),"CREATEDATE","LASTUPDATE","DELETEDATE","LASTCHANGEUSER");
	    		});
		return String.join(",", copy);
	}

	/**
	 * SUM over no matching rows yields NULL, which is returned as zero.
	 */
	public BigDecimal sum(String query, Serializable... values) {
		BigDecimal result = execute(BigDecimal.class, query, values);
		return result != null ? result : BigDecimal.ZERO;
	}

	public static <T> BigDecimal sum(Stream<T> stream, Function<? super T, BigDecimal> mapper) {
		return stream
				.map(mapper)
				.reduce(BigDecimal.ZERO, (a, b) -> Calculation.add(a, b));
	}
	
	/**
	 * With an SQL repository the sum is computed in the database: SELECT SUM(column) FROM table
	 * plus the where clause and bind values built from the query. Any other repository loads the
	 * matching objects and adds the field values in memory. Zero is returned when nothing matches.
	 */
	@NotNull
	public static BigDecimal sum(Object fieldkey, Query query) {
		Repository repository = Backend.getInstance().getRepository();

		Property property = Keys.getProperty(fieldkey);
		Class<?> clazz = property.getDeclaringClass();
		
		if (repository instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository;
		    String sql = "SELECT SUM(" + sqlRepository.name(fieldkey) + ") FROM " + sqlRepository.name(clazz);
		    Table<?> table = sqlRepository.getTable(clazz);
		    WhereClause<?> wc = new WhereClause(table, query);
		    sql += wc.getClause();
		    List<Object> values = wc.getValues();
		    BigDecimal sum = sqlRepository.execute(BigDecimal.class, sql, values.toArray(new Serializable[0]));
		    return sum != null ? sum : BigDecimal.ZERO;
	    } else {
	        List<?> objects = repository.find(clazz, query);
	        BigDecimal sum = objects.stream()
	        		.map(o -> (BigDecimal) property.getValue(o))
	        		.reduce(BigDecimal.ZERO, BigDecimal::add);
	        return sum;
	    }
	}

}
