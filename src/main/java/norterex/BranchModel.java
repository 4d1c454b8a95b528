/*
 * Holds the branch rows of one repository location and reports each replacement through the
 * location's change event, to which listeners such as repository actions respond. The current
 * branch is the first row flagged current. findUpstream reads a local branch's tracking
 * configuration.
 */
package norterex;

import org.eclipse.jgit.lib.BranchConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The branch rows of a repository location, set on the UI thread.
 */
public final class BranchModel {

    private final RepoLocation location;
    private List<BranchRow> items = new ArrayList<>();

    BranchModel(RepoLocation location) {
        this.location = location;
    }

    public void setItems(List<BranchRow> items) {
        // Copied so later changes to the caller's list do not alter the model.
        this.items = new ArrayList<>(items);
        location.fireChanged();
    }

    public BranchRow getCurrentBranch() {
        for (BranchRow item : items) {
            if (item.isCurrent()) {
                return item;
            }
        }
        return null;
    }

    public boolean hasCurrentBranch() {
        return getCurrentBranch() != null;
    }

    public BranchRow getRequiredCurrentBranch() {
        BranchRow item = getCurrentBranch();
        if (item == null) {
            throw new IllegalStateException("No current branch");
        }
        return item;
    }

    /** The configured upstream of a local branch, else null. */
    public Branch findUpstream(Branch local) {
        if (!local.isLocal()) {
            return null;
        }
        // JGit's BranchConfig combines the branch's remote and merge settings into a tracking ref
        // name, or gives null when none is configured.
        String tracking = new BranchConfig(location.getProject(), local.getShortName()).getTrackingBranch();
        return tracking == null ? null : Branch.fromName(tracking);
    }
}
