/*
 * Implements the integration step for an existing local target branch. It switches to that branch
 * and then, only when the user chose fast-forward during preparation, merges the remote target
 * into it so the local target catches up before the pull request is integrated.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class FastForwardUpdate implements IntegrationStep {

    final Branch localTarget;
    final boolean fastForward;
    final Branch remoteTarget;
    final PullRequestIntegration owner;


    FastForwardUpdate( PullRequestIntegration owner,
                       Branch localTarget,
                       boolean fastForward,
                       Branch remoteTarget ) {
        this.owner = owner;
        this.localTarget = localTarget;
        this.fastForward = fastForward;
        this.remoteTarget = remoteTarget;
    }

    @Override
    public void apply( @NotNull OperationMonitor monitor,
                       @NotNull Connection repository,
                       @NotNull ResponseHandler userInput ) throws OperationException {
        PullRequestIntegration.checkoutBranch( localTarget, monitor, repository );
        if( fastForward ) {
            repository.getMerger().merge( remoteTarget, monitor );
        }
    }
}
