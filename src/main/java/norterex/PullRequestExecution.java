package norterex;

class PullRequestExecution
    implements TaskExecutable {
    final UserList result;
    final PullRequestTaskFactory factory;

    PullRequestExecution(PullRequestTaskFactory factory, UserList result) {
        this.factory = factory;
        this.result = result;
    }

    /**
     * Opens the assignee dialog with the pull request's assignees, the loaded users and the current
     * account user. The task handed to show holds the dialog so the chosen assignees and comment
     * can be read afterwards.
     */
    @Override
    public void show(TaskListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        AssigneeDialog dialog = new AssigneeDialog(this.factory.action.id, this.factory.action.title, this.factory.action.pullRequest.getAssignees(), this.result, this.factory.action.provider.getFrame().getDialogSizes(), listener);
        dialog.open(new PullRequestLoadTask(this, listener, dialog));
    }
}
