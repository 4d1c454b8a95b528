/*
 * Orders refs by kind rank, then by display name ignoring case, then by full name.
 */
package norterex;

import java.util.Comparator;

/** Orders refs: HEAD, local branches, remote branches, tags, others; then by name. */
public final class BranchComparator implements Comparator<Branch> {
    public static final BranchComparator INSTANCE = new BranchComparator();

    public int compare(Branch a, Branch b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result == 0) {
            result = a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
        }
        // The last step separates refs whose display names differ only in case or match, so only
        // equal refs compare as 0.
        return result != 0 ? result : a.getFullName().compareTo(b.getFullName());
    }

    private static int rank(Branch b) {
        return b.isHead() ? 0 : b.isLocal() ? 1 : b.isRemote() ? 2 : b.isTag() ? 3 : 4;
    }
}
