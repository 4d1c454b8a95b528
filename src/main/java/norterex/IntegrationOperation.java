/*
 * Holds everything the preparer computed for one pull request integration: the source and target
 * branches, the step that will update the target, the chosen review remote, the proposed commit
 * message and the merge strategy. When shown, it opens the integration dialog with these values
 * plus the owner's settings. It then runs an IntegrationJob from that dialog, and the job in turn
 * queues the committer.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class IntegrationOperation implements TaskExecutable {

    /**
     * True when the review index listed at least one remote; the dialog receives it to know
     * whether remote options apply.
     */
    final boolean hasRemote;
    final String commitMessage;
    final MergeKind mergeStrategy;
    final IntegrationStep targetUpdate;
    final Connection repository;
    final Branch sourceBranch;
    final Branch targetBranch;
    final RepositoryRef reviewRemote;
    final IntegrationPreparer preparer;


    IntegrationOperation( IntegrationPreparer preparer,
                          boolean hasRemote,
                          String commitMessage,
                          MergeKind mergeStrategy,
                          IntegrationStep targetUpdate,
                          Connection repository,
                          Branch sourceBranch,
                          Branch targetBranch,
                          RepositoryRef reviewRemote ) {
        this.preparer = preparer;
        this.hasRemote = hasRemote;
        this.commitMessage = commitMessage;
        this.mergeStrategy = mergeStrategy;
        this.targetUpdate = targetUpdate;
        this.repository = repository;
        this.sourceBranch = sourceBranch;
        this.targetBranch = targetBranch;
        this.reviewRemote = reviewRemote;
    }

    @Override
    public void show( @NotNull TaskListener progress ) {
        // The dialog starts in rebase mode only when the resolved strategy is REBASE. Merge
        // options and defaults are read from the owner's settings at the moment the dialog is
        // shown.
        IntegrationDialog dialog
            = new IntegrationDialog( preparer.owner.pullRequest,
                                     preparer.owner.remoteConfig,
                                     hasRemote,
                                     commitMessage,
                                     mergeStrategy == MergeKind.REBASE,
                                     preparer.owner.monitor,
                                     preparer.owner.settings.getSettings().getMergeOptions(),
                                     preparer.owner.settings.getSettings().getDefaults(),
                                     progress,
                                     preparer.owner.context );
        dialog.run( new IntegrationJob( this, progress, dialog ) );
    }
}
