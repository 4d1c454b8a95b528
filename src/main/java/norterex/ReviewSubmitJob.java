/*
 * Background job that sends the review after the dialog is confirmed. It reads the chosen vote and
 * comment from the dialog and submits them for the action's thread through PullRequestSender, over
 * the connection supplied by CommentTask.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ReviewSubmitJob extends CommentTask {

    final ReviewSubmitTask task;

    ReviewSubmitJob(ReviewSubmitTask task, RepoLocation context, TaskListener description) {
        super(context, description);
        this.task = task;
    }

    @Override
    protected void execute(
        @NotNull Connection connection,
        @NotNull ItemContext taskDescription,
        @NotNull ResponseBody connectionDescription,
        @NotNull ResponseMeta taskContext,
        @NotNull RequestOptions awtContext,
        @NotNull ResponseHandler listener,
        @NotNull TaskListener progress
    ) throws RemoteException {
        // A null outcome, which the dialog produces for withdraw, is passed to submitReview
        // unchanged.
        ReviewState reviewState = task.dialog.getOutcome();
        String comment = task.dialog.getCommentText();

        PullRequestSender provider = new PullRequestSender(connection);
        provider.submitReview(task.opener.loader.parent.thread, reviewState, comment);
    }

}
