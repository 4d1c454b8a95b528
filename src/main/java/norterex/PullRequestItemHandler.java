/*
 * Repository action that opens PullRequestViewer for the current branch of the selected
 * repository. The Object overloads cast to RepoLocation and delegate to the typed methods.
 * isApplicable and isEnabled both return false without a review session. handleItem repeats the
 * lookups with required getters and Checks.notNull, which fail rather than return false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class PullRequestItemHandler
extends AbstractRepositoryAction {
    @NotNull
    private final ReviewController pullRequestSet;
    @NotNull
    private final PullRequestContext settings;

    /**
     * Applicable only when each link resolves: a session, a selected repository, a current branch
     * row, and a Branch resolved from that row in that repository.
     */
    protected boolean isApplicable(@NotNull RepoLocation item) {
        if (item == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (!this.pullRequestSet.hasSession()) {
            return false;
        }
        RepositoryState repositoryState = item.getSelectedRepository();
        if (repositoryState == null) {
            return false;
        }
        BranchRow currentBranch = item.getBranches().getCurrentBranch();
        if (currentBranch == null) {
            return false;
        }
        Branch branch = BranchRow.resolveBranch(currentBranch, repositoryState);
        return branch != null;
    }

    /**
     * A lighter check than isApplicable: it only asks whether a current branch exists, without
     * resolving it to a Branch.
     */
    protected boolean isEnabled(@NotNull RepoLocation item) {
        if (item == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (!this.pullRequestSet.hasSession()) {
            return false;
        }
        BranchModel branchItem = item.getBranches();
        boolean bl = branchItem.hasCurrentBranch();
        return bl;
    }

    /**
     * Resolves the same chain as isApplicable and opens the viewer with the handler's actions and
     * settings.
     */
    protected void handleItem(@NotNull RepoLocation item) {
        if (item == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        RepositoryState repositoryState = item.getRequiredRepository();
        BranchModel branchItem = item.getBranches();
        BranchRow currentBranch = branchItem.getRequiredCurrentBranch();
        Branch branch = Checks.notNull(BranchRow.resolveBranch(currentBranch, repositoryState));
        PullRequestViewer.open(repositoryState, branch, this.actions, this.settings);
    }

    /**
     * The cast throws ClassCastException for items that are not RepoLocation instances, and the
     * same holds for the two overloads below.
     */
    @Override
    protected boolean isApplicable(Object item) {
        return this.isApplicable((RepoLocation)item);
    }

    @Override
    protected boolean isEnabled(Object item) {
        return this.isEnabled((RepoLocation)item);
    }

    @Override
    protected void handleItem(Object item) {
        this.handleItem((RepoLocation)item);
    }

    /**
     * The superclass is constructed before these null checks run. Registering as a listener comes
     * last, after both fields have been assigned.
     */
    public PullRequestItemHandler(@NotNull ReviewController reviewController, @NotNull RepoLocation repositoryContext, @NotNull ActionExecutor actions, @NotNull PullRequestContext modelContext) {
        super(repositoryContext, actions);
        if (reviewController == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (repositoryContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (actions == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (modelContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        this.pullRequestSet = reviewController;
        this.settings = modelContext;
        repositoryContext.addListener(this);
    }

}
