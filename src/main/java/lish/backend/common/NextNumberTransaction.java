/*
 * Hands out the next document number for one numbering type, combining the stored prefix with the
 * counter value and then incrementing the stored counter. It runs with serializable isolation, so
 * concurrent calls should not receive the same number. On PostgreSQL a single UPDATE ... RETURNING
 * does the work. On other repositories the Numbering row is read, incremented and written back.
 */
package lish.backend.common;

import java.util.List;
import java.util.Objects;

import lish.model.common.Numbering;

import org.jetbrains.annotations.NotNull;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlDialect;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

@Isolation(Isolation.Level.SERIALIZABLE)
public record NextNumberTransaction(@NotNull Numbering.NumberType type) implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	public NextNumberTransaction {
		Objects.requireNonNull(type);
	}

	@Override
	public String execute() {
		int nextNumber;

		// On PostgreSQL the increment and read happen in one UPDATE ... RETURNING statement; the
		// returned value is prefix plus the counter as it was before the increment.
		if (repository() instanceof SqlRepository && ((SqlRepository) repository()).getSqlDialect() instanceof SqlDialect.PostgresqlDialect) {
			final String $nextNumber = $(Numbering.$.nextNumber);
			SqlRepository sqlRepository = (SqlRepository) repository();
			return sqlRepository.execute(String.class, "UPDATE " + $(Numbering.class) + " SET " + $nextNumber + " = " + $nextNumber + " + 1 WHERE "
					+ $(Numbering.$.type) + " = ? RETURNING COALESCE(" + $(Numbering.$.prefix) + ", '') || (" + $nextNumber + " - 1)", type);
		}

		List<Numbering> list = find(Numbering.class, By.field(Numbering.$.type, type));
		if (list.isEmpty()) {
			// A type without a stored Numbering row cannot produce a number.
			throw new IllegalStateException();
		}
		Numbering numbering = list.get(0);
		// With nextNumber stored as 42 and prefix "RG-", the row is saved with 43 and "RG-42" is
		// returned, which matches the PostgreSQL branch.
		nextNumber = numbering.nextNumber;
		numbering.nextNumber = ++nextNumber;
		nextNumber--;
		repository().update(numbering);
		return (numbering.prefix != null ? numbering.prefix : "") + Integer.toString(nextNumber);
	}
}
