/*
 * Entry action for integrating a pull request, and home of the checks that decide how to do it.
 * Performing it queues an IntegrationPreparer, which calls findReviewRemote to choose a review
 * remote and prepareIntegration to validate branches and pick an IntegrationStep. Later stages
 * reach the shared pull request, location, executor and settings through their owner reference.
 * checkoutBranch is the helper that FastForwardUpdate and TargetBranchUpdate use to switch
 * branches.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PullRequestIntegration extends AbstractAction {

    final PullRequestRecord pullRequest;
    final RepoLocation context;
    final ActionExecutor executor;
    final PullRequestContext settings;
    final ActionList remoteConfig;
    /**
     * Passed on to the integration dialog by IntegrationOperation.
     */
    final SettingsStore monitor;


    /**
     * All six references are stored as given and read later by the preparer, operation, job and
     * committer through their owner links; the action label is set once here.
     */
    public PullRequestIntegration( @NotNull PullRequestRecord pullRequest, @NotNull RepoLocation context,
                                   @NotNull ActionExecutor executor, @NotNull PullRequestContext settings,
                                   @NotNull ActionList remoteConfig,
                                   @NotNull SettingsStore monitor ) {
        this.pullRequest = pullRequest;
        this.context = context;
        this.executor = executor;
        this.settings = settings;
        this.remoteConfig = remoteConfig;
        this.monitor = monitor;
        setLabel( LabelUtils.getLabel( "Integrate" ) );
    }

    @Override
    protected void perform() {
        // Only queues the preparer; all repository access and user prompts happen in that
        // background task.
        executor.getQueue().submit( new IntegrationPreparer( this ) );
    }

    /**
     * Returns the source branch to integrate together with the IntegrationStep that readies the
     * target. It throws OperationException for missing or diverged branches and
     * OperationCancelledException when the user declines a dialog. Without a review remote, the
     * branches are used as given and the target is only checked out. With one, the remote copies
     * of both branches decide whether the local target is created, fast-forwarded or kept.
     */
    @NotNull
    RefPair prepareIntegration( @NotNull Branch sourceBranch,
                                @NotNull Branch targetBranch,
                                @Nullable RepositoryRef reviewRemote,
                                @NotNull Connection repository,
                                @NotNull ResponseHandler userInput,
                                @NotNull TaskListener progress ) throws OperationException {
        ReviewQuery reviewQuery = repository.getReviewQuery();
        // Local-only case: both branches must resolve to commits, and the resulting step just
        // checks out the target.
        if( reviewRemote == null ) {
            if( reviewQuery.find( sourceBranch ) == null ) {
                throw new OperationException( "Source branch '" + sourceBranch.getDisplayName() + "' does not exist.",
                                    "The Pull Request refers to an invalid source branch." );
            }
            if( reviewQuery.find( targetBranch ) == null ) {
                throw new OperationException( "Target branch '" + targetBranch.getDisplayName() + "' does not exist.",
                                    "The Pull Request refers to an invalid target branch." );
            }
            return new RefPair( sourceBranch,
                                new TargetBranchUpdate( this, targetBranch ) );
        }
        // The remote source is the source's short name under the review remote; for example,
        // remote origin with source feature gives branch feature on remote origin.
        Branch remoteSourceBranch = Branch.of( reviewRemote.getRemoteName(), sourceBranch.getShortName() );
        // An untracked local source is accepted, but a local source tracking any branch other than
        // the remote source is rejected.
        Branch trackedBranch = TrackingInfo.find( sourceBranch, repository );
        if( trackedBranch != null && !ObjectUtils.areEqual( trackedBranch, remoteSourceBranch ) ) {
            throw new OperationException( "Local source branch '" + sourceBranch.getDisplayName()
                                + "' does not track '" + remoteSourceBranch.getDisplayName() + "'.",
                                "The local branch '" + sourceBranch.getDisplayName()
                                    + "' must be tracking '" + remoteSourceBranch.getDisplayName()
                                    + "' in order to integrate the Pull Request." );
        }
        // Checked after the tracking test, so a wrong tracking setup is reported before a missing
        // remote branch; the message suggests fetching first.
        if( reviewQuery.find( remoteSourceBranch ) == null ) {
            throw new OperationException( "Remote source branch '" + remoteSourceBranch.getDisplayName() + "' does not exist.",
                                "Try to fetch from remote '" + reviewRemote.getRemoteName()
                                    + "' before. If the branch still won't show up, the Pull Request might be obsolete.");
        }
        Branch integratedSourceBranch;
        // A local source is used only if it is reachable from the remote source; otherwise the two
        // count as diverged and integration stops. Without a local source, the remote source
        // branch is integrated directly.
        if( reviewQuery.find( sourceBranch ) != null ) {
            if( !Ancestry.isAncestor( remoteSourceBranch, sourceBranch, reviewQuery, userInput ) ) {
                throw new OperationException( "Local and remote source branches have diverged.",
                                    "Your local source branch '" + sourceBranch.getDisplayName()
                                        + "' has diverged from remote source branch '"
                                        + remoteSourceBranch.getDisplayName() + "'.\n\n"
                                        + "Most likely you will want to integrate the changes from the remote branch."
                                        + " However to be sure, go to the Log, check the content of both branches"
                                        + " and fix your local branch '" + sourceBranch.getDisplayName()
                                        + "' to be an ancestor of the remote branch '"
                                        + remoteSourceBranch.getDisplayName() + "'." );
            }
            integratedSourceBranch = sourceBranch;
        } else {
            integratedSourceBranch = remoteSourceBranch;
        }
        // The remote target must exist, and its head commit is also needed for the staleness check
        // that follows.
        Branch remoteTargetBranch = Branch.of( reviewRemote.getRemoteName(), targetBranch.getShortName() );
        Commit remoteTargetHead = reviewQuery.find( remoteTargetBranch );
        if( remoteTargetHead == null ) {
            throw new OperationException( "Remote target branch '" + remoteTargetBranch.getDisplayName() + "' does not exist.",
                                "Try to fetch from remote '" + reviewRemote.getRemoteName()
                                    + "' before. If the branch still won't show up, the Pull Request might be obsolete." );
        }
        Commit prHeadCommit = pullRequest.getTargetHead();
        // Warn when the commit the pull request was created for is reachable neither from the remote nor the local target
        if( !Ancestry.isAncestor( remoteTargetHead, prHeadCommit, reviewQuery, userInput )
            && !Ancestry.isAncestor( targetBranch, prHeadCommit, reviewQuery, userInput ) )
        {
            // Declining this warning cancels the whole integration; accepting it continues with
            // the branches as they are.
            if( !Dialogs.confirm( Windows.current(),
                                         "Do you want to integrate with possibly outdated information?",
                                         "The Pull Request has been created for target commit '"
                                             + CommitFormat.format( prHeadCommit )
                                             + "', however this"
                                             + " commit is not reachable from '"
                                             + remoteTargetBranch.getDisplayName() + "'.\n\n"
                                             + "This may have different reasons:\n\n"
                                             + "- branch '" + remoteTargetBranch.getDisplayName()
                                             + "' is not up-to-date: try to fetch again before integrating the"
                                             + " Pull Request\n\n"
                                             + "- branch '" + remoteTargetBranch.getDisplayName()
                                             + "' has been rebased or reset since the pull request had been created:"
                                             + " this may result in (unexpected) conflicts when trying to integrate; maybe the"
                                             + " Pull Request is obsolete already (but maybe it's fine as well)",
                                         "Integrate",
                                         false,
                                         progress ) )
            {
                throw new OperationCancelledException();
            }
        }
        // When the local target is missing, the user is asked to create it from the remote target.
        // The fast-forward question below then does not arise.
        if( reviewQuery.find( targetBranch ) == null ) {
            boolean doIt = Dialogs.confirm( Windows.current(),
                                                    "Do you want to create branch '" + targetBranch.getDisplayName() + "'?",
                                                    "To integrate the Pull Request, it's necessary to create target branch '"
                                                        + targetBranch.getDisplayName() + "' from '"
                                                        + remoteTargetBranch.getDisplayName() + "'.",
                                                    "Create Branch",
                                                    false,
                                                    progress );
            if( !doIt ) {
                throw new OperationCancelledException();
            }
            return new RefPair( integratedSourceBranch,
                                new CreateBranchUpdate( this, remoteTargetBranch, targetBranch ) );
        }
        // For an existing local target: if the remote target is reachable from it, nothing is
        // asked and the flag stays false. If the local target is reachable from the remote one,
        // the user chooses between fast-forward and keeping it. If neither holds, the branches
        // have diverged and integration stops.
        boolean forceFastForward = false;
        if( !Ancestry.isAncestor( targetBranch, remoteTargetBranch, reviewQuery, userInput ) ) {
            if( !Ancestry.isAncestor( remoteTargetBranch, targetBranch, reviewQuery, userInput ) ) {
                throw new OperationException( "Local target branch '" + targetBranch.getDisplayName()
                                    + "' has diverged from remote target branch '"
                                    + remoteTargetBranch.getDisplayName() + "'.",
                                    "To integrate the Pull Request you have to first make sure that the local branch '"
                                        + targetBranch.getDisplayName() + "' is ahead of '"
                                        + remoteTargetBranch.getDisplayName() + "', either by merging, rebasing or resetting." );
            }
            int selection
                = Dialogs.choose( Windows.current(),
                                        "Do you want to fast-forward branch '" + targetBranch.getDisplayName()
                                            + "' to '" + remoteTargetBranch.getDisplayName() + "'?",
                                        "The Pull Request refers to the remote target '"
                                            + remoteTargetBranch.getDisplayName()
                                            + "'. It's recommended to fast-forward merge your local '"
                                            + targetBranch.getDisplayName() + "' branch, so the"
                                            + " integrated result is what the Pull Request's author has intended.",
                                        "Fast-forward Merge",
                                        "Keep as is",
                                        true,
                                        true,
                                        progress );
            // A selection of -1 cancels, only a selection of 8 turns on the fast-forward, and any
            // other value keeps the branch as is.
            if( selection == -1 ) {
                throw new OperationCancelledException();
            }
            forceFastForward = selection == 8;
        }
        return new RefPair( integratedSourceBranch,
                            new FastForwardUpdate( this, targetBranch, forceFastForward, remoteTargetBranch ) );
    }

    /**
     * Checks out the branch only when it is not already current, so repeated calls for the same
     * branch do nothing. No new local branch name is passed.
     */
    static void checkoutBranch( @NotNull Branch branch,
                                @NotNull OperationMonitor monitor,
                                @NotNull Connection repository ) throws OperationException {
        Branch currentBranch = repository.getReviewQuery().getCurrentBranch();
        if( !ObjectUtils.areEqual( branch, currentBranch ) ) {
            repository.getCheckouter().checkout( branch, null, false, monitor, RequestOptions.DEFAULT );
        }
    }

    // Picks the review remote containing both branches; asks the user if several remotes qualify
    @Nullable
    static RepositoryRef findReviewRemote( @NotNull Branch sourceBranch,
                                          @NotNull Branch targetBranch,
                                          @NotNull ReviewIndex reviewRemotes,
                                          @NotNull ReviewQuery query,
                                          @NotNull TaskListener progress ) throws OperationException {
        // An empty index yields null, and a single remote is taken without checking its branches.
        // With several remotes, one qualifies when the remote-branch list holds both the source
        // and target short names under its name. If none qualifies it is an error, exactly one is
        // returned, and more than one goes to a selection dialog, where a null dialog means the
        // user cancelled.
        Set<RepositoryRef> remotes = reviewRemotes.getRemotes();
        if( remotes.isEmpty() ) {
            return null;
        }
        if( remotes.size() == 1 ) {
            return remotes.iterator().next();
        }
        // Copied into a HashSet so each contains check in the loop is a hash lookup.
        Set<Branch> remoteBranches = new HashSet<Branch>( RefLists.collectRemoteBranches( query ) );
        Set<RepositoryRef> applicableRemotes = new HashSet<RepositoryRef>();
        for( RepositoryRef reviewRemote : remotes ) {
            if( remoteBranches.contains( Branch.of( reviewRemote.getRemoteName(), sourceBranch.getShortName() ) ) 
                && remoteBranches.contains( Branch.of( reviewRemote.getRemoteName(), targetBranch.getShortName() ) ) )
            {
                applicableRemotes.add( reviewRemote );
            }
        }
        if( applicableRemotes.isEmpty() ) {
            throw new OperationException( "No applicable review-remote.",
                                "There is no review-remote which contains source branch '"
                                    + sourceBranch.getDisplayName()
                                    + "' as well as target branch '"
                                    + targetBranch.getDisplayName() + "'." );
        }
        if( applicableRemotes.size() == 1 ) {
            return applicableRemotes.iterator().next();
        }
        RemoteSelectionDialog dialog
            = (RemoteSelectionDialog) new RemoteSelectionTask( applicableRemotes, progress ).compute();
        if( dialog == null ) {
            throw new OperationCancelledException();
        }
        return dialog.getSelected();
    }
}
