/*
 * Integration step for the case without a review remote. It only switches the working copy to the
 * target branch, with no fetch or fast-forward, and leaves the merge or rebase to the committer.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class TargetBranchUpdate implements IntegrationStep {

    final Branch targetBranch;
    final PullRequestIntegration owner;


    TargetBranchUpdate( PullRequestIntegration owner,
                        Branch targetBranch ) {
        this.owner = owner;
        this.targetBranch = targetBranch;
    }

    @Override
    public void apply( @NotNull OperationMonitor monitor,
                       @NotNull Connection repository,
                       @NotNull ResponseHandler userInput ) throws OperationException {
        PullRequestIntegration.checkoutBranch( targetBranch, monitor, repository );
    }
}
