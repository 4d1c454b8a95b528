package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Target step for an existing local target. It checks the target out and merges the remote target
 * only if the user chose to. This is offered only when the local target is an ancestor of the
 * remote, so the merge is a fast-forward.
 */
class FastForwardUpdate implements IntegrationStep {

    final BranchRef localTarget;
    final boolean fastForward;
    final BranchRef remoteTarget;
    final PullRequestIntegration owner;


    FastForwardUpdate( PullRequestIntegration owner,
                       BranchRef localTarget,
                       boolean fastForward,
                       BranchRef remoteTarget ) {
        this.owner = owner;
        this.localTarget = localTarget;
        this.fastForward = fastForward;
        this.remoteTarget = remoteTarget;
    }

    @Override
    public void apply( @NotNull CommandMonitor monitor,
                       @NotNull RepositoryHandle repository,
                       @NotNull UserInteraction userInput ) throws OperationException {
        PullRequestIntegration.checkoutBranch( localTarget, monitor, repository );
        if( fastForward ) {
            repository.getMerger().merge( remoteTarget, monitor );
        }
    }
}
