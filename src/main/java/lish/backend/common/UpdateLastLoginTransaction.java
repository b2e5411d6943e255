/*
 * Sets a user's last login to the current local time. On an SQL repository only that column is
 * updated by id. Otherwise the user is read again, changed and saved back as a whole.
 */
package lish.backend.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record UpdateLastLoginTransaction(User user) implements Transaction<Void> {

	@Override
	public Void execute() {
		LocalDateTime now = LocalDateTime.now();
		// The direct UPDATE touches only the lastLogin column, so other fields of the passed user
		// object are not written back.
		if (repository() instanceof SqlRepository) {
            SqlRepository sqlRepository = (SqlRepository) repository();
            StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append($(User.class)).append(" SET ").append($(User.$.lastLogin)).append(" = ? WHERE id = ?");
			sqlRepository.execute(sql.toString(), now, user.id);
		} else {
			// The user is read again rather than saving the passed object, so only lastLogin
			// differs from the stored state.
			User usr = read(User.class, user);
			usr.lastLogin = now;
			repository().update(usr);
		}
		return null;
	}
}
