package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Target step for a missing local target. It checks out the remote target into a new local branch
 * with the same short name, for example origin/main into main.
 */
class CreateBranchUpdate implements IntegrationStep {

    final BranchRef remoteTargetBranch;
    final BranchRef localTargetBranch;
    final PullRequestIntegration owner;


    CreateBranchUpdate( PullRequestIntegration owner,
                        BranchRef remoteTargetBranch,
                        BranchRef localTargetBranch ) {
        this.owner = owner;
        this.remoteTargetBranch = remoteTargetBranch;
        this.localTargetBranch = localTargetBranch;
    }

    @Override
    public void apply( @NotNull CommandMonitor monitor,
                       @NotNull RepositoryHandle repository,
                       @NotNull UserInteraction userInput ) throws OperationException {
        repository.getCheckouter()
            .checkout( remoteTargetBranch,
                       localTargetBranch.getShortName(),
                       false,
                       monitor, RequestOptions.DEFAULT );
    }
}
