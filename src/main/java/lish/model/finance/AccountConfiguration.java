/*
 * Holds the chart-of-accounts settings: the number length, and the accounts that specific bookings
 * go to. Its helpers derive account lists from Codes.get(Account.class), keeping active accounts
 * that fall in a range from Account.getRange or whose id matches a BankAccount.
 * getNonGroupAccountNumberStart supplies the scale that Account.getRange and expense use for these
 * ranges.
 */
package lish.model.finance;

import java.util.List;
import java.util.Map;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class AccountConfiguration implements Code {

    /**
     * Key object for typed references to the fields below, as isInConfiguration relies on through
     * FlatProperties.
     */
    public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);

    /**
     * Not auto-incremented, so the id has to be set explicitly.
     */
    @Comment("Tenant-Id")
    @AutoIncrement(false)
    public Integer id;
    
    @NotEmpty
    public Integer accountNumberLength = 4;

    @NotEmpty
    @Comment("Flüssige Mittel: Bankkonto falls BankAccount Eintrag vorhanden, sonst Bargeld.")
    public Account liquidGroup;

    @NotEmpty
    @Comment("Gewinn/Verlust")
    public Account profitLoss;

    @NotEmpty
    @Comment("Forderungen. Auf dieses Konto werden offene Rechnungen an Kunden verbucht.")
    public Account debitoren;

    @NotEmpty
    public Account revenueUnspecified;
    
    @NotEmpty
    public Account revenueArticle;

    @NotEmpty
    public Account revenueService;
    
    @NotEmpty
    public Account vatGeschuldet;

    @NotEmpty
    public Account vatVorsteuer;

    @NotEmpty
    @Comment("Verbindlichkeiten. Auf dieses Konto werden offene Lieferantenrechnungen verbucht.")
    public Account creditoren;
    
    @NotEmpty
    public Account expenseArticle;
    
    @NotEmpty
    public Account expenseService;

    
    @NotEmpty
    public Account opening;
    
    @NotEmpty
    public Account closing;
    
    @NotEmpty
    public Account proprietorGroup;
    
    @NotEmpty
    @Comment("Das Eigenkapital des Eigentümers (bei Einzelfirmen)")
    public Account proprietor;
    
    @NotEmpty
    @Comment("Das Privat Konto des Eigentümers (bei Einzelfirmen)")
    public Account privateAccount;
    
   
    // HELPER
    
    public int getNonGroupAccountNumberStart() {
        // The smallest number with accountNumberLength digits: 4 → 1000, 5 → 10000.
        return switch (accountNumberLength) {
        case 4 -> 1000;
        case 5 -> 10000;
        default -> throw new IllegalArgumentException("Anzahl Stellen für Konten ungültig: " + accountNumberLength);
        };
        
    }
    
    public List<Account> liquide(){
        Account.AccountRange range = Account.getRange(liquidGroup.number);
        // Active accounts inside the liquid group's range, both bank and cash.
        return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a)).toList();
    }
    
    public List<Account> cashAccounts() {
        Account.AccountRange range = Account.getRange(liquidGroup.number);
        // A BankAccount is matched to an account by equal id, so cash accounts are the liquid ones
        // with no BankAccount of that id.
        List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
        return Codes.get(Account.class).stream()
                .filter(a -> a.isActive() && range.contains(a) && bankAccounts.stream().noneMatch(ba -> ba.id.equals(a.id))).toList();
    }
    
    public List<Account> bankAccounts() {
        List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
        // Not limited to the liquid range: any active account with a matching BankAccount id
        // qualifies.
        return Codes.get(Account.class).stream().filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> ba.id.equals(a.id))).toList();
    }
    
    public List<Account> invoiceBankAccounts() {
        List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
        // Like bankAccounts, but only those whose BankAccount has invoiceAccount set.
        return Codes.get(Account.class).stream().filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> ba.id.equals(a.id) && ba.invoiceAccount)).toList();
    }

    public List<Account> revenue(){
        // With 4 digits, group 3 gives [3000, 4000).
        Account.AccountRange range = Account.getRange(3);
        return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a)).toList();
    }
    
    public List<Account> expense() {
        // Spans first digits 4 to 8: with 4 digits this is [4000, 9000).
        Account.AccountRange range = new Account.AccountRange(4 * Account.get().getNonGroupAccountNumberStart(), 9 * Account.get().getNonGroupAccountNumberStart());
        return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a)).toList();
    }
    
    public boolean isFirstBusinessYearRelevant(Account account) {
        // liquidGroup.contains throws unless liquidGroup is a group account.
        if (liquidGroup.contains(account) || EqualsHelper.equalsById(account, proprietor)) {
            return true;
        }
        return false;
    }

    public static boolean isInConfiguration(Account account) {
        Map<String, Property> properties = FlatProperties.getProperties(AccountConfiguration.class);
        // Reads every Account-typed property of the current configuration and compares ids, so a
        // new Account field is included without changing this method.
        return properties.values().stream().filter(p -> p.getClazz() == Account.class).map(p -> (Account)p.getValue(Account.get()))
                .anyMatch(a -> EqualsHelper.equalsById(a, account));
    }
}
