/*
 * First background stage of integrating a pull request. On a freshly opened connection it picks
 * the review remote and has the owner's prepareIntegration validate the branches and decide how
 * the target must be updated. It then resolves the merge strategy, builds a commit message and
 * packs everything into an IntegrationOperation, whose show step opens the dialog.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class IntegrationPreparer implements TaskFactoryBase<SessionHandle> {

    final PullRequestIntegration owner;


    IntegrationPreparer( PullRequestIntegration owner ) {
        this.owner = owner;
    }

    public TaskExecutable create( @NotNull SessionHandle session,
                                  @NotNull RequestOptions requestOptions,
                                  @NotNull ResponseHandler userInput,
                                  @NotNull TaskListener progress ) throws OperationException {
        // Closed in the finally block on every path, including failures and cancellation. The
        // committer later works on a connection of its own.
        Connection connectionHandle = session.open( owner.context );
        Branch targetBranch = owner.pullRequest.getTargetRepo();
        try {
            ReviewIndex reviewRemotes
                = new ReviewDatabase( connectionHandle ).getIndex();
            RepositoryRef remote
                = PullRequestIntegration.findReviewRemote( owner.pullRequest.getSourceRepo(),
                                    targetBranch,
                                    reviewRemotes,
                                    connectionHandle.getReviewQuery(),
                                    progress );
            RefPair refPair = owner.prepareIntegration( owner.pullRequest.getSourceRepo(),
                                                        targetBranch,
                                                        remote,
                                                        connectionHandle,
                                                        userInput,
                                                        progress );
            // The pair holds the branch to integrate from, either the local source or its remote
            // copy, and the step that readies the target. Both casts rely on prepareIntegration
            // putting them in that order.
            Branch sourceBranch = (Branch) refPair.getFirst();
            IntegrationStep targetUpdate = (IntegrationStep) refPair.getSecond();
            // The strategy is resolved first for the project and the repository's remote, then for
            // this particular source and target pair.
            MergeKind mergeStrategy = MergeFactory.resolve( owner.context.getProject(), connectionHandle.getRepository().getRemote() )
                                                  .resolve( sourceBranch, targetBranch );
            String message = CommitMessages.build( sourceBranch,
                                                   targetBranch,
                                                   connectionHandle,
                                                   owner.settings.getCommitTemplate(),
                                                   userInput );
            // True when the index lists at least one review remote; with none, findReviewRemote
            // returned null and prepareIntegration took the local-only path.
            boolean hasRemotes = reviewRemotes.getRemotes().size() > 0;
            return new IntegrationOperation( this,
                                             hasRemotes,
                                             message,
                                             mergeStrategy,
                                             targetUpdate,
                                             connectionHandle,
                                             sourceBranch,
                                             targetBranch,
                                             remote );
        } finally {
            connectionHandle.close();
        }
    }
}
