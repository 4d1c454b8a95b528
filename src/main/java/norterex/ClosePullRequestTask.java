/*
 * OK callback of the close dialog. perform submits a ClosePullRequestOperation, built with this
 * task so it can read the action and the dialog, to the session's queue under the label "Reject
 * Pull Request".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ClosePullRequestTask
extends AbstractAction {
    @NotNull
    final TaskListener listener;
    @NotNull
    final ClosePullRequestDialog dialog;
    @NotNull
    final ClosePullRequestAction action;

    @Override
    protected void perform() {
        ActionLabel actionLabel = new ActionLabel("Reject Pull Request");
        this.action.session.getQueue().submit(new ClosePullRequestOperation(this, this.action.pullRequestSource, this.listener), actionLabel);
    }

    ClosePullRequestTask(ClosePullRequestAction action, TaskListener listener, ClosePullRequestDialog dialog) {
        this.action = action;
        this.listener = listener;
        this.dialog = dialog;
    }
}
