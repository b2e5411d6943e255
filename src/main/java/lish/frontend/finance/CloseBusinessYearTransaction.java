/*
 * Closes a business year by posting one closing transaction that moves the summed year-end saldos
 * of Account.get(1) and Account.get(2) between the closing account and the proprietor account, and
 * reopens a year by reversing that posting with a storno. Both records load the year through the
 * shared readBusinessYear check and refuse the call when the year's close state does not fit. Each
 * records its change on the year and recalculates saldos afterwards. Reopening is only allowed
 * when no later, non-reversed closing with a positive amount exists.
 */
package lish.frontend.finance;

import java.math.BigDecimal;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.NotNull;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;

public record CloseBusinessYearTransaction(BusinessYear businessYearParameter) implements Transaction<BusinessYear> {

    @Override
    public BusinessYear execute() {
        BusinessYear businessYear = readBusinessYear(repository(), businessYearParameter.id);

        // A year with a close reference is already closed; closing it again would post a second
        // profit/loss transaction.
        if (businessYear.closeTrx != null) {
            throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " wurde bereits abgeschlossen am " + DateUtils.format(businessYear.closeTrx.date));
        }

        Account closingAccount = Account.get().closing;
        Account proprietor = Account.get().proprietor;

        // Recalculate first so the saldo reads below include every posting up to the year end.
        new RecalculateSaldosTransaction().execute();

        BigDecimal active = new AccountSaldoTransaction(Account.get(1), businessYear.end, false).execute();
        BigDecimal passive = new AccountSaldoTransaction(Account.get(2), businessYear.end, false).execute();
        // The sum of both saldos is the result of the year, and its sign picks the posting
        // direction; for example, 1000 and -800 give 200, a profit.
        BigDecimal profitLoss = active.add(passive);

        AccountTrx profitLossAccountTrx = new AccountTrx();
        profitLossAccountTrx.type = AccountTrx.AccountTrxType.closing;
        profitLossAccountTrx.date = businessYear.end;

        // Example: -150 debits the proprietor and credits the closing account with 150 after
        // abs(); a zero result takes the profit branch with amount 0.
        if (profitLoss.signum() < 0) { // Verlust
            profitLossAccountTrx.sollAccount = proprietor;
            profitLossAccountTrx.habenAccount = closingAccount;
        } else { // Gewinn
            profitLossAccountTrx.sollAccount = closingAccount;
            profitLossAccountTrx.habenAccount = proprietor;
        }
        profitLossAccountTrx.amount = profitLoss.abs();
        
        businessYear.closeTrx = new AccountTrx.AccountTrxRef();
        // The posting id is kept on the year so reopening can reverse exactly this transaction.
        businessYear.closeTrx.id = new AccountTransaction(profitLossAccountTrx).execute();
        
        repository().update(businessYear);

        // Recalculate again so the saldos include the new closing posting.
        new RecalculateSaldosTransaction().execute();

        return businessYear;
    }

    /**
     * Shared by both records; a missing id or an id that reads no year raises
     * IllegalArgumentException instead of returning null.
     */
    private static BusinessYear readBusinessYear(@NotNull Repository repository, Integer businessYearId) {
        if (businessYearId == null) {
            throw new IllegalArgumentException("Geschäftsjahr-Id fehlt");
        }
        BusinessYear businessYear = repository.read(BusinessYear.class, businessYearId);

        if (businessYear == null) {
            throw new IllegalArgumentException("Ungültige Geschäftsjahr-Id: " + businessYearId);
        }
        return businessYear;
    }

    public record ReopenBusinessYearTransaction(BusinessYear businessYearParameter) implements Transaction<BusinessYear> {

        @Override
        public BusinessYear execute() {
            BusinessYear businessYear = readBusinessYear(repository(), businessYearParameter.id);

            AccountTrx.AccountTrxRef closeTrx = businessYear.closeTrx;
            if (closeTrx == null) {
                throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " ist nicht abgeschlossen");
            }
            // get count of all later closings which are not storno
            Integer laterClosings = sqlRepository().execute(Integer.class,
                    "SELECT COUNT(id) FROM " + $(AccountTrx.class) + " t WHERE " 
                    + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.closing) 
                    + " AND " + $(AccountTrx.$.date) + " > ? AND " + $(AccountTrx.$.amount) + " > 0"
                    + " AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE t.id = s.id)", businessYear.closeTrx.date
            );
            // The count covers closing transactions dated after this close, with a positive amount
            // and no storno row sharing their id; any such transaction means a later year is still
            // closed.
            if (laterClosings != null && laterClosings > 0) {
                throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " ist nicht das zuletzt abgeschlossene");
            }
            // The year loses its close reference and is saved before the posting is reversed.
            businessYear.closeTrx = null;
            repository().update(businessYear);

            // Reverses the stored closing posting by its id with a fixed storno text.
            new AccountStornoTransaction(closeTrx.id, "Wiedereröffnung Geschäftsjahr").execute();

            new RecalculateSaldosTransaction().execute();
            return businessYear;
        }

    }

}
