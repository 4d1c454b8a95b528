/*
 * Holds shared predicates over repository entries; ENABLED keeps the entries marked for background
 * updates.
 */
package norterex;

import java.util.function.Predicate;

public final class RepoPredicates {
    public static final Predicate<Repository> ENABLED = Repository::isEnabled;

    private RepoPredicates() {
    }
}
