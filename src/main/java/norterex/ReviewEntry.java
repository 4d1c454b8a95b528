/*
 * Holds a ref's branch, the commit it points to, and an optional target as an immutable value,
 * with equality over all three fields so entries can be kept in sets. toBranches maps a list of
 * entries to their branches, keeping order and duplicates.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A ref, the commit it points to, and (for HEAD) the ref it resolves to. */
public final class ReviewEntry {
    private final Commit revision;
    private final Branch branch, target;

    public ReviewEntry(Commit revision, Branch branch, Branch target) {
        this.revision = revision;
        this.branch = branch;
        this.target = target;
    }

    public static List<Branch> toBranches(List<ReviewEntry> entries) {
        List<Branch> branches = new ArrayList<>();
        for (ReviewEntry entry : entries) {
            branches.add(entry.branch);
        }
        return branches;
    }

    public Branch getBranch() {
        return branch;
    }

    public Commit getRevision() {
        return revision;
    }

    public Branch getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReviewEntry)) {
            return false;
        }
        ReviewEntry other = (ReviewEntry) o;
        // Revision and target may be null and compare null-safely, but branch is dereferenced, so
        // every entry compared needs a non-null branch.
        return Objects.equals(revision, other.revision) && branch.equals(other.branch) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(revision, branch, target);
    }

    @Override
    public String toString() {
        // A null revision prints as the full branch name plus a trailing space.
        return branch.getFullName() + " " + (revision == null ? "" : CommitFormat.format(revision));
    }
}
