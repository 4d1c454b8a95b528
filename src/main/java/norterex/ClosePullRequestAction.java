/*
 * Menu action labeled "Close" that opens a ClosePullRequestDialog and hands it a
 * ClosePullRequestTask as the OK callback, which later queues the remote close. The task and
 * ClosePullRequestOperation reach the pull request, its source location and the executor's queue
 * through the package-private fields.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ClosePullRequestAction
extends AbstractAction {
    @NotNull
    final PullRequestRecord pullRequest;
    @NotNull
    final RepoLocation pullRequestSource;
    @NotNull
    final ActionExecutor session;
    @NotNull
    private final PullRequestContext settings;

    @Override
    protected void perform() {
        TaskListener taskListener = this.session.getTaskListener();
        ClosePullRequestDialog closePullRequestDialog = new ClosePullRequestDialog(taskListener);
        // The dialog size is looked up under "review.pullRequestReject", with 400 passed as the
        // default.
        closePullRequestDialog.setSize(this.settings.getApplication().getDialogSizes().get("review.pullRequestReject", 400));
        closePullRequestDialog.open(new ClosePullRequestTask(this, taskListener, closePullRequestDialog));
    }

    /**
     * A null argument is rejected with IllegalArgumentException naming its zero-based position,
     * and this happens before any field is assigned, so a failed construction leaves no partly
     * built action.
     */
    public ClosePullRequestAction(@NotNull PullRequestRecord pullRequest, @NotNull RepoLocation pullRequestSource, @NotNull ActionExecutor session, @NotNull PullRequestContext settings) {
        if (pullRequest == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (pullRequestSource == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (session == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (settings == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        this.pullRequest = pullRequest;
        this.pullRequestSource = pullRequestSource;
        this.session = session;
        this.settings = settings;
        this.setLabel(LabelUtils.withMnemonic("Close"));
    }
}
