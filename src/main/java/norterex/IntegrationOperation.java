package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Carries the values fixed during preparation into the integration dialog. They are not rechecked
 * here.
 */
class IntegrationOperation implements TaskExecutable {

    final boolean hasRemote;
    final String commitMessage;
    final MergeKind mergeStrategy;
    final IntegrationStep targetUpdate;
    final RepositoryHandle repository;
    final BranchRef sourceBranch;
    final BranchRef targetBranch;
    final ReviewRemote reviewRemote;
    final IntegrationPreparer preparer;


    IntegrationOperation( IntegrationPreparer preparer,
                          boolean hasRemote,
                          String commitMessage,
                          MergeKind mergeStrategy,
                          IntegrationStep targetUpdate,
                          RepositoryHandle repository,
                          BranchRef sourceBranch,
                          BranchRef targetBranch,
                          ReviewRemote reviewRemote ) {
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
    public void run( @NotNull ProgressContext progress ) {
        // Rebase is preselected only when the resolved merge kind is REBASE. The committer reads
        // the final choice back from the dialog.
        IntegrationDialog dialog
            = new IntegrationDialog( preparer.owner.pullRequest,
                                     preparer.owner.remoteConfig,
                                     hasRemote,
                                     commitMessage,
                                     mergeStrategy == MergeKind.REBASE,
                                     preparer.owner.monitor,
                                     preparer.owner.settings.getConfig().getMergeOptions(),
                                     preparer.owner.settings.getConfig().getDefaults(),
                                     progress,
                                     preparer.owner.context );
        // The dialog receives the job that queues the commit stage.
        dialog.run( new IntegrationJob( this, progress, dialog ) );
    }
}
