/*
 * Prepares the review dialog step. On the given session it opens a connection to the action's
 * repository location, loads the existing review for the action's thread through
 * PullRequestSender, and wraps the result, which may be null, in a ReviewDialogRunner.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ReviewLoader implements TaskFactoryBase<SessionHandle> {

    final ReviewCommentAction parent;

    ReviewLoader(ReviewCommentAction parent) {
        this.parent = parent;
    }

    @Override
    public TaskExecutable create(
        @NotNull SessionHandle session,
        @NotNull RequestOptions taskContext,
        @NotNull ResponseHandler awtContext,
        @NotNull TaskListener progress
    ) {
        Connection connection = session.open(parent.context);

        PullRequestComment comment;
        try {
            PullRequestSender provider = new PullRequestSender(connection);
            comment = provider.loadReview(parent.thread);
        } finally {
            // The connection is closed whether or not loading throws; the runner returned
            // afterwards needs no connection.
            connection.close();
        }

        return new ReviewDialogRunner(this, comment);
    }

}
