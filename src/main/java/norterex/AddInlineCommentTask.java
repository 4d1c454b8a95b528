/*
 * Writes one reply comment through ReviewDatabase on the session queue. The new comment copies the
 * parent record's source, names the parent's owner as its reply target and the current item
 * context as author, and is stored at the parent's commit and line number.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class AddInlineCommentTask extends CommentTask {

    final AddInlineCommentAction parentAction;
    final String text;

    AddInlineCommentTask(AddInlineCommentAction parentAction, RepoLocation context, TaskListener halt, String text) {
        super(context, halt);
        this.parentAction = parentAction;
        this.text = text;
    }

    @Override
    protected void execute(@NotNull Connection connection, @NotNull ItemContext itemContext, @NotNull ResponseBody body, @NotNull ResponseMeta meta, @NotNull RequestOptions options, @NotNull ResponseHandler handler, @NotNull TaskListener halt) throws RemoteException {
        ReviewDatabase builder = new ReviewDatabase(connection);

        CommentBuilder commentBuilder = CommentBuilder.forSource(parentAction.comment.getSource());
        // The parent's owner id becomes the reply target, which ties this comment to the record it
        // answers.
        commentBuilder.setReplyTo(parentAction.comment.getOwner());
        commentBuilder.setAuthor(itemContext);
        // The text is the value captured when the task was created, not re-read from the comment
        // source.
        builder.addComment(parentAction.comment.getSource().getCommitId(), parentAction.comment.getSource().getLineNumber(), text, commentBuilder.build());
    }
}
