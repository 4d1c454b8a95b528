/*
 * Background task that carries out the integration after the user confirms the dialog. It first
 * runs the prepared target-update step to put the working copy on the target branch. It then
 * either rebases the source tip onto the target or merges the source, optionally squashed, and
 * records the result against the pull request items. Finally it stores review data and can delete
 * the remote source branch, with every choice read from the dialog held by the job.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class IntegrationCommitter extends CommentTask {

    final IntegrationJob job;


    IntegrationCommitter( IntegrationJob job,
                                 RepoLocation context,
                                 TaskListener progress )
    {
        super( context, progress );
        this.job = job;
    }

    @Override
    protected void execute( @NotNull Connection repository,
                            @NotNull ItemContext env,
                            @NotNull ResponseBody body,
                            @NotNull ResponseMeta meta,
                            @NotNull RequestOptions requestOptions,
                            @NotNull ResponseHandler userInput,
                            @NotNull TaskListener progress ) throws OperationException
    {
        OperationMonitor monitor = body.getMonitor();
        job.integration.targetUpdate.apply( monitor, repository, userInput );
        ReviewQuery query = repository.getReviewQuery();
        String commitMessage;
        // On the rebase path the message is "Rebase pull request " followed by the first item's
        // details, and it is used only for the review record written below.
        if( job.dialog.isRebase() ) {
            Commit sourceTip = query.find( job.integration.sourceBranch );
            Rebaser.rebase( sourceTip, null, job.integration.targetBranch, false, monitor, repository, requestOptions, userInput );
            commitMessage = "Rebase pull request " + job.integration.preparer.owner.pullRequest.getFirstItemDetails();
        } else {
            // With squash, the user's custom message replaces the generated one and a separate
            // commit follows the merge; without squash, only the merge call runs.
            boolean squash = job.dialog.isSquash();
            commitMessage = squash ? job.dialog.getCustomMessage() : "Merge pull request " + job.integration.preparer.owner.pullRequest.getFirstItemDetails();
            repository.getMerger().merge( job.integration.sourceBranch, true, true, true, squash, commitMessage, monitor );
            if( squash ) {
                repository.getCommitter().commit( commitMessage, false, false, true, false, null, monitor, requestOptions );
            }
        }
        repository.getRefUpdater().update( job.integration.targetBranch, query.getMainBranch(), null, monitor );
        repository.getRefUpdater().update( Branch.NONE, job.integration.targetBranch, null, monitor );
        ReviewDatabase requestBuilder = new ReviewDatabase( repository );
        requestBuilder.merge( job.integration.preparer.owner.pullRequest.getItems(), commitMessage );
        boolean deleteSourceBranch = job.dialog.isDeleteRemote();
        // Review data comes from the source branch itself when it is local. Otherwise a review
        // remote must exist, which the assertion checks, and the remote copy of the source branch
        // is stored only if the query finds it. Deleting that remote branch needs the copy to
        // exist and the review-update option to be on.
        if( job.dialog.isUpdateReview() ) {
            if( job.integration.sourceBranch.isLocal() ) {
                repository.getReviewStore().store( job.integration.sourceBranch, body.getMonitor() );
            } else {
                Checks.assertTrue( job.integration.reviewRemote != null );
            }
            if( job.integration.reviewRemote != null ) {
                Branch remoteBranch
                    = Branch.of( job.integration.reviewRemote.getRemoteName(),
                                               job.integration.sourceBranch.getShortName() );
                if( query.find( remoteBranch ) != null ) {
                    repository.getReviewStore().store( remoteBranch, body.getMonitor() );
                    if( deleteSourceBranch ) {
                        repository.getRemoteUpdater()
                            .update( job.integration.reviewRemote, remoteBranch.getShortName(), monitor, requestOptions );
                    }
                }
            }
        }
        // This second merge on the review database runs only when deletion was chosen and a review
        // remote exists, whether or not the review-update option is on.
        if( deleteSourceBranch && job.integration.reviewRemote != null ) {
            requestBuilder.merge( job.integration.reviewRemote, false, null );
        }
    }
}
