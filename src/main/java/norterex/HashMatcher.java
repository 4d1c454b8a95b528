package norterex;

import java.util.Locale;

/** The filter is the (abbreviated, 4 to 40 digits) hash of the tested commit. */
public final class HashMatcher {
    private HashMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        String filter = options.getFilter().trim().toLowerCase(Locale.ROOT);
        Commit commit = options.getCommit();
        return commit != null && filter.matches("[0-9a-f]{4,40}") && commit.getId().startsWith(filter);
    }
}
