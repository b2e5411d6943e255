/*
 * Stores the transitory amount of an AccountTrx under that transaction's own id, linked to a
 * closing and an opening transaction.
 */
package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

public class AccountTrxAccrual {
    
    @AutoIncrement(false)
    @Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen.")
    public Long id;
    
    @NotEmpty
    public BigDecimal transitoryAmount;

    public AccountTrx closingTrx;
    
    public AccountTrx openingTrx;
    
}
