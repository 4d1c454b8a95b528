package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Target step used without a review remote. It checks out the existing local target, with no fetch
 * or merge.
 */
class TargetBranchUpdate implements IntegrationStep {

    final BranchRef targetBranch;
    final PullRequestIntegration owner;


    TargetBranchUpdate( PullRequestIntegration owner,
                        BranchRef targetBranch ) {
        this.owner = owner;
        this.targetBranch = targetBranch;
    }

    @Override
    public void apply( @NotNull CommandMonitor monitor,
                       @NotNull RepositoryHandle repository,
                       @NotNull UserInteraction userInput ) throws OperationException {
        PullRequestIntegration.checkoutBranch( targetBranch, monitor, repository );
    }
}
