/*
 * Background job that removes the confirmed comments on the server. It collects each comment's
 * underlying PullRequestEntry, in list order, and deletes them all in one
 * ReviewDatabase.deleteEntries call over the connection supplied by CommentTask.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class DeleteCommentsJob extends CommentTask {

    final DeleteCommentsTask task;

    DeleteCommentsJob(DeleteCommentsTask task, RepoLocation context, TaskListener description) {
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
        List infos = new ArrayList();
        for (Iterator iterator = task.comments.iterator(); iterator.hasNext(); ) {
            PullRequestComment comment = (PullRequestComment)iterator.next();
            infos.add(comment.getPullRequestInfo());
        }

        ReviewDatabase requestFactory = new ReviewDatabase(connection);
        // All entries go in a single call rather than one request per comment; the second argument
        // is null.
        requestFactory.deleteEntries(infos, null);
    }

}
