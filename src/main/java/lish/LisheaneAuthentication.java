/*
 * Holds the login names, the role strings checked by the navigation, and static helpers that read
 * the current Subject's User and departments. Two optional hooks default to null for
 * implementations that offer no demo login or user table.
 */
package lish;

import java.util.List;
import java.util.logging.Logger;

import lish.model.admin.Department;
import lish.model.admin.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;

public interface LisheaneAuthentication {
    Logger LOG = Logger.getLogger(LisheaneAuthentication.class.getName());

    String ADMIN_LOGIN = "Admin";
    String ANONYMOUS_LOGIN = "User";
    char[] ANONYMOUS_PASSWORD = "123456".toCharArray();

    String ROLE_ADMIN = "admin";
    String ROLE_SALE = "sale";
    String ROLE_STOCK = "stock";
    String ROLE_PURCHASE = "purchase";
    String ROLE_HR = "hr";
    String ROLE_ACCOUNTING = "accounting";

    List<String> ALL_ROLES = List.of(ROLE_SALE, ROLE_STOCK, ROLE_PURCHASE, ROLE_HR, ROLE_ACCOUNTING, ROLE_ADMIN);
    /**
     * Stream.toList yields an unmodifiable list; it is the same instance that createDevUser
     * assigns as a user's roles.
     */
    List<UserRole> ALL_USER_ROLES = ALL_ROLES.stream().map(r -> new UserRole(r)).toList();

    @Nullable
    default Action getDemoLoginAction() {
        return null;
    }

    @Nullable
    default Page getUserTablePage() {
        return null;
    }

    @Nullable
    public static User getUser() {
        Subject subject = Subject.getCurrent();
        // The cast assumes the Subject's user object is a lish User.
        return subject != null ? (User) subject.getUser() : null;
    }

    @NotNull
    public static List<Department> getDepartments() {
        User user = getUser();
        // Never returns null: an empty list is returned when nobody is logged in or the user has
        // no departments.
        return user != null && user.departments != null ? user.departments : List.of();
    }

    /**
     * Returns the user's first department. It falls back to Department.getMainDepartment when
     * there is no Subject, the user is not a User, or the list is empty; only the empty-list case
     * logs a warning.
     */
    public static Department getDepartment() {
        if (Subject.getCurrent() != null) {
            UserData user = Subject.getCurrent().getUser();
            if (user instanceof User) {
                User user1 = (User) user;
                if (!user1.departments.isEmpty()) {
                    return user1.departments.get(0);
                } else {
                    LOG.warning("Benutzer " + Subject.getCurrent().getName() + " ist keiner Abteilung zugeornet");
                }
            }
        }
        return Department.getMainDepartment();
    }
}
