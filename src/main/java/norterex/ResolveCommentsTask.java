/*
 * Deletes a batch of comments with one database call. It gathers the underlying source id of each
 * comment into a set and hands that set to ReviewDatabase.deleteEntries.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

class ResolveCommentsTask extends CommentTask {

    final ReviewCommentProvider owner;
    
    /**
     * Raw list whose elements must be AbstractComment, or the cast in execute throws
     * ClassCastException.
     */
    final List comments;

    ResolveCommentsTask(ReviewCommentProvider owner, RepoLocation context, TaskListener halt, List comments) {
        super(context, halt);
        this.owner = owner;
        this.comments = comments;
    }

    @Override
    protected void execute(@NotNull Connection connection, @NotNull ItemContext itemContext, @NotNull ResponseBody body, @NotNull ResponseMeta meta, @NotNull RequestOptions options, @NotNull ResponseHandler handler, @NotNull TaskListener halt) throws RemoteException {
        // A set, so comments that share one source id collapse to a single entry in the delete
        // call.
        Set ids = new HashSet<>();
        for (AbstractComment comment : (List<AbstractComment>) comments)
            ids.add(comment.getSource().getSource());
        ReviewDatabase builder = new ReviewDatabase(connection);
        builder.deleteEntries(ids, null);
    }
}
