/*
 * Action handed to the assignee dialog. When performed, it queues a PullRequestRefreshTask for the
 * action's location, labelled with the action's title, keeping the dialog so the chosen assignees
 * can be read later.
 */
package norterex;

class PullRequestLoadTask
    extends AbstractAction {
    final TaskListener listener;
    final AssigneeDialog dialog;
    final PullRequestExecution parent;

    PullRequestLoadTask(PullRequestExecution parent, TaskListener listener, AssigneeDialog dialog) {
        this.parent = parent;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    protected void perform() {
        ActionLabel label = new ActionLabel(this.parent.factory.action.title);
        this.parent.factory.action.repoContext.getQueue().submit(new PullRequestRefreshTask(this, this.parent.factory.action.session, this.listener), label);
    }
}
