/*
 * Remote step that closes the pull request over the given connection. It builds the log message
 * from the pull request reached through task.action and from the comment held by task.dialog, then
 * passes both to PullRequestSender.close. The comment is read when this step runs, so it is
 * included only if the dialog has saved its state by then.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ClosePullRequestOperation
extends CommentTask {
    @NotNull
    final ClosePullRequestTask task;

    @Override
    protected void execute(@NotNull Connection connection, @NotNull ItemContext itemContext, @NotNull ResponseBody responseBody, @NotNull ResponseMeta responseMeta, @NotNull RequestOptions requestOptions, @NotNull ResponseHandler responseHandler, @NotNull TaskListener listener) throws RemoteException {
        // The seven parameters are checked in order, and a null one raises
        // IllegalArgumentException with its zero-based index; after the checks only connection is
        // used.
        if (connection == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (itemContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (responseBody == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (responseMeta == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        if (requestOptions == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
        }
        if (responseHandler == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
        }
        if (listener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Close pull request ");
        stringBuilder.append(this.task.action.pullRequest.getSourceRepo().getFullName());
        stringBuilder.append(" -> ");
        stringBuilder.append(this.task.action.pullRequest.getTargetRepo().getFullName());
        String comment = this.task.dialog.getComment();
        // Only null drops the suffix, so an empty comment still ends the message with ": ". Source
        // "a/x", target "b/y" and comment "dup" give "Close pull request a/x -> b/y: dup".
        if (comment != null) {
            stringBuilder.append(": ");
            stringBuilder.append(comment);
        }
        new PullRequestSender(connection).close(this.task.action.pullRequest, stringBuilder.toString());
    }

    ClosePullRequestOperation(ClosePullRequestTask task, RepoLocation repoLocation, TaskListener listener) {
        super(repoLocation, listener);
        this.task = task;
    }
}
