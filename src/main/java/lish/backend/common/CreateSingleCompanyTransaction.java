/*
 * Carries a tenant's Settings and an email address as a backend transaction whose result type is
 * Settings; the explicit constructor rejects null settings but accepts a null email.
 */
package lish.backend.common;

import java.util.Objects;
import java.util.logging.Logger;

import lish.model.admin.Settings;

import org.minimalj.transaction.Transaction;

public record CreateSingleCompanyTransaction(Settings settings, String email) implements Transaction<Settings> {
    private static final Logger LOG = Logger.getLogger(CreateSingleCompanyTransaction.class.getName());

    public CreateSingleCompanyTransaction(Settings settings, String email) {
        this.email = email;
        this.settings = Objects.requireNonNull(settings);
    }

    @Override
    public Settings execute() {
        return null;
    }
}
