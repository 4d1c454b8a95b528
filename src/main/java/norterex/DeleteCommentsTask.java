/*
 * Runs when deletion is confirmed: it submits a DeleteCommentsJob for the filtered comments to the
 * owning executor's queue under the label "Delete Comment", using the action's repository location
 * and the dialog's task listener.
 */
package norterex;

import java.util.List;

class DeleteCommentsTask extends AbstractAction {

    final DeleteCommentsAction action;
    final TaskListener progress;
    final List comments;

    DeleteCommentsTask(
        DeleteCommentsAction action,
        TaskListener progress,
        List comments
    ) {
        this.action = action;
        this.progress = progress;
        this.comments = comments;
    }

    @Override
    protected void perform() {
        action.owner.getQueue().submit(
            new DeleteCommentsJob(this, action.context, progress),
            new ActionLabel("Delete Comment")
        );
    }

}
