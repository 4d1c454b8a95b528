/*
 * Background step that applies the assignee dialog's result on an open connection. First it sends
 * the dialog's chosen assignees for the action's pull request through a PullRequestSender. Then,
 * only when the dialog has comment text, it creates a review entry owned by the pull request's
 * first item. That entry carries properties built from the item context and the pull request's
 * source head. The dialog and the pull request are reached through parent, its execution and the
 * execution's factory.
 */
package norterex;

class PullRequestRefreshTask
    extends CommentTask {
    final PullRequestLoadTask parent;

    PullRequestRefreshTask(PullRequestLoadTask parent, RepoLocation location, TaskListener listener) {
        super(location, listener);
        this.parent = parent;
    }

    @Override
    protected void execute(Connection connection, ItemContext context, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler, TaskListener listener)
    throws RemoteException {
        if (connection == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (context == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (body == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (meta == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        if (options == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
        }
        if (handler == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
        }
        if (listener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
        }
        // Runs before the comment so the assignment is sent even when no comment follows; a
        // RemoteException here stops the comment from being posted.
        new PullRequestSender(connection).assign(this.parent.parent.factory.action.pullRequest, this.parent.dialog.getAssignees());
        String commentText = this.parent.dialog.getCommentText();
        // an optional comment is posted after the assignees were updated
        if (commentText != null) {
            ReviewDatabase request = new ReviewDatabase(connection);
            // The third argument is passed as null; the properties come only from the context and
            // the source head commit.
            PullRequestCommentParser response = PullRequestCommentParser.fromComment(context, this.parent.parent.factory.action.pullRequest.getSourceHead(), null);
            // getFirstItem requires the pull request to have at least one item; the second
            // argument of createEntry is left null.
            request.createEntry(RequestMethod.of(this.parent.parent.factory.action.pullRequest.getFirstItem().getOwner()), null, commentText, response.toProperties());
        }
    }
}
