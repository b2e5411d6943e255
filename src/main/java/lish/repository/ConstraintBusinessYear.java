/*
 * Sets up a database check on the business year table that runs after each insert or update. It
 * allows at most one year whose closeTrx is null and no two years whose date ranges overlap. On
 * PostgreSQL it installs a plpgsql function that raises an exception, plus a trigger that calls
 * it. On any other dialect it uses an H2 trigger class: the constructor stores both check queries
 * in that class's static fields, and it creates the trigger only if none with that name exists
 * yet. The H2 trigger runs both queries and throws IllegalArgumentException with the matching
 * message.
 */
package lish.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lish.model.finance.BusinessYear;

import org.h2.api.Trigger;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlDialect;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;

public class ConstraintBusinessYear {

	public static final String TRIGGER_NAME = "trigger_OnlyOneOpenBusinessYear";
	public static final String MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS = "Nur ein offenes Gesch\u00e4ftsjahr erlaubt";
	public static final String MESSAGE_OVERLAPPING_BUSINESS_YEARS = "Gesch\u00e4ftsjahre d\u00fcrfen sich nicht \u00fcberschneiden";

	public ConstraintBusinessYear(SqlRepository sqlRepository) {
		String businessYearTableName = sqlRepository.name(BusinessYear.class);
		// Both the function and the trigger use CREATE OR REPLACE, so running this again replaces
		// them instead of failing.
		if (sqlRepository.getSqlDialect() instanceof SqlDialect.PostgresqlDialect) {
			addConstraintOnlyOneOpenBusinessYear(sqlRepository);
			sqlRepository.execute(
			        "CREATE OR REPLACE TRIGGER " + TRIGGER_NAME + " AFTER INSERT OR UPDATE ON " + businessYearTableName
			                + " FOR EACH ROW EXECUTE PROCEDURE constraintOnlyOneOpenBusinessYear();");
		} else {
			// H2 creates the trigger object from its class name, so the queries are passed through
			// static fields. They are set on every construction, before any insert or update on
			// this table, because the trigger stays in the database while these fields are empty
			// in a new JVM.
			ConstraintBusinessYearH2Trigger.queryOpenBusinessYears = queryOpenBusinessYears(sqlRepository);
			ConstraintBusinessYearH2Trigger.queryOverlappingBusinessYears = queryOverlappingBusinessYears(sqlRepository);
			// The match is case-insensitive because the unquoted trigger name may be stored in a
			// different case.
			int triggerCount = sqlRepository.execute(Integer.class,
			        "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", TRIGGER_NAME);
			if (triggerCount == 0) {
				sqlRepository.execute("CREATE TRIGGER " + TRIGGER_NAME + " AFTER INSERT, UPDATE ON "
				        + businessYearTableName + " FOR EACH ROW CALL \""
				        + ConstraintBusinessYearH2Trigger.class.getName() + "\"");
			}
		}
	}

	private static String queryOpenBusinessYears(SqlRepository sqlRepository) {
		String businessYearTableName = sqlRepository.name(BusinessYear.class);
		Table<BusinessYear> businessYearTable = sqlRepository.getTable(BusinessYear.class);
		// Counts every business year whose closeTrx matches null, which means every year that is
		// still open.
		String queryOpenBusinessYears = "SELECT COUNT(*) FROM " + businessYearTableName + " " + new WhereClause(
		        businessYearTable,
		        By.field(BusinessYear.$.closeTrx, null)).getClause();
		return queryOpenBusinessYears;
	}

	/**
	 * The self-join counts each overlapping pair from both sides. The <= and >= make shared
	 * boundary days overlap: a year ending on a given day and another starting on that same day
	 * are counted. A year with a null end is treated as open-ended when it is b1.
	 */
	private static String queryOverlappingBusinessYears(SqlRepository sqlRepository) {
		String businessYearTableName = sqlRepository.name(BusinessYear.class);
		String startFieldName = sqlRepository.name(BusinessYear.$.start);
		String endFieldName = sqlRepository.name(BusinessYear.$.end);
		// checks if start and end date ranges overlap
		String queryOverlappingBusinessYears = "SELECT COUNT(*) FROM "
		        + businessYearTableName + " b1, "
		        + businessYearTableName + " b2 "
		        + "WHERE b1.id != b2.id "
		        + "AND b1." + startFieldName + " <= b2." + endFieldName
		        + " AND (b1." + endFieldName + " IS NULL OR b1." + endFieldName + " >= b2." + startFieldName + ")";
		return queryOverlappingBusinessYears;
	}

	protected void addConstraintOnlyOneOpenBusinessYear(SqlRepository sqlRepository) {
		String queryOpenBusinessYears = queryOpenBusinessYears(sqlRepository);
		String queryOverlappingBusinessYears = queryOverlappingBusinessYears(sqlRepository);
		// The trigger runs after the row is written, so the new row is already counted, and a
		// count above 1 means a second open year.
		String addFunctionToDatabaseCommand = "CREATE OR REPLACE FUNCTION constraintOnlyOneOpenBusinessYear() RETURNS trigger AS $$\n"
		        + "BEGIN\n"
		        + "\tIF (" + queryOpenBusinessYears + ") > 1 THEN\n"
		        + "\t RAISE EXCEPTION '" + MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS + "';\n"
		        + " END IF;\n"
		        + "\tIF (" + queryOverlappingBusinessYears + ") > 0 THEN\n"
		        + "\t RAISE EXCEPTION '" + MESSAGE_OVERLAPPING_BUSINESS_YEARS + "';\n"
		        + " END IF;\n"
		        + " RETURN NEW;\n"
		        + "END;\n"
		        + "$$ LANGUAGE plpgsql;";

		sqlRepository.execute(addFunctionToDatabaseCommand);
	}

	public static class ConstraintBusinessYearH2Trigger implements Trigger {

		private static String queryOpenBusinessYears;
		private static String queryOverlappingBusinessYears;

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			// One statement runs both queries in turn, and each result set is closed before the
			// next query. oldRow and newRow are not read: each firing checks the whole table.
			try (Statement stmt = conn.createStatement()) {
				try (ResultSet resultSet = stmt.executeQuery(queryOpenBusinessYears)) {
					assertZeroOrOne(resultSet, MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS);
				}
				try (ResultSet resultSet = stmt.executeQuery(queryOverlappingBusinessYears)) {
					assertZero(resultSet, MESSAGE_OVERLAPPING_BUSINESS_YEARS);
				}
			}
		}

	}

	/**
	 * An empty result set passes. The error is raised as IllegalArgumentException, not as
	 * SQLException.
	 */
	private static void assertZeroOrOne(ResultSet resultSet, String errorMessage) throws SQLException {
		if (resultSet.next()) {
			int result = resultSet.getInt(1);
			if (result > 1) {
				throw new IllegalArgumentException(errorMessage);
			}
		}
	}

	private static void assertZero(ResultSet resultSet, String errorMessage) throws SQLException {
		if (resultSet.next()) {
			int result = resultSet.getInt(1);
			if (result > 0) {
				throw new IllegalArgumentException(errorMessage);
			}
		}
	}

}
