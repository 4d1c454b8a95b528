/*
 * Opens a comment editor filled with a pull request's current text. When the editor's action runs,
 * it queues a task that writes the edited text back to the review database.
 */
package norterex;

/**
 * Edits the message of a pull request; enabled for its author only.
 */
public final class PullRequestEditAction extends AbstractAction {

    private final PullRequestRecord pullRequest;
    private final RepoLocation location;
    private final ActionExecutor actions;

    public PullRequestEditAction(PullRequestRecord pullRequest, RepoLocation location, ActionExecutor actions, ItemContext user) {
        super(LabelUtils.getLabel("Edit"));
        this.pullRequest = pullRequest;
        this.location = location;
        this.actions = actions;
        // Enabled only when the user's email equals the email of the pull request's context;
        // through ObjectUtils.areEqual two null emails also count as equal.
        setEnabled(ObjectUtils.areEqual(user.getEmail(), pullRequest.getContext().getEmail()));
    }

    @Override
    protected void perform() {
        TaskListener listener = actions.getTaskListener();
        CommentSource source = CommentSource.forPullRequest(listener.getShell(), listener);
        source.setText(pullRequest.getFirstItem().getContent().getText());
        source.open(new AbstractAction() {
            @Override
            protected void perform() {
                // The text is read once, when the editor's action runs, so the queued task writes
                // that snapshot even if the editor changes later.
                String text = source.getText();
                actions.getQueue().submit(new CommentTask(location, listener) {
                    @Override
                    protected void execute(Connection connection, ItemContext user, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler, TaskListener l) throws OperationException {
                        new ReviewDatabase(connection).updateEntry(pullRequest.getFirstItem(), null, null, text, null);
                    }
                }, new ActionLabel("Edit Pull Request"));
            }
        });
    }
}
