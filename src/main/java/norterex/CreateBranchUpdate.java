/*
 * Implements the integration step for a local target branch that does not exist yet. It checks out
 * the remote target branch into a new local branch named with the local target's short name, so
 * the merge or rebase that follows lands on that branch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CreateBranchUpdate implements IntegrationStep {

    final Branch remoteTargetBranch;
    final Branch localTargetBranch;
    final PullRequestIntegration owner;


    CreateBranchUpdate( PullRequestIntegration owner,
                        Branch remoteTargetBranch,
                        Branch localTargetBranch ) {
        this.owner = owner;
        this.remoteTargetBranch = remoteTargetBranch;
        this.localTargetBranch = localTargetBranch;
    }

    @Override
    public void apply( @NotNull OperationMonitor monitor,
                       @NotNull Connection repository,
                       @NotNull ResponseHandler userInput ) throws OperationException {
        repository.getCheckouter()
            .checkout( remoteTargetBranch,
                       localTargetBranch.getShortName(),
                       false,
                       monitor, RequestOptions.DEFAULT );
    }
}
