/*
 * Replaces the text of an existing comment on the session queue. It rebuilds the comment metadata
 * from the record's source, sets the current item context as editor, and passes the new text to
 * ReviewDatabase.updateEntry keyed by that same source.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class EditCommentTask extends CommentTask {

    final EditCommentAction parentAction;
    final String text;

    EditCommentTask(EditCommentAction parentAction, RepoLocation context, TaskListener halt, String text) {
        super(context, halt);
        this.parentAction = parentAction;
        this.text = text;
    }

    @Override
    protected void execute(@NotNull Connection connection, @NotNull ItemContext itemContext, @NotNull ResponseBody body, @NotNull ResponseMeta meta, @NotNull RequestOptions options, @NotNull ResponseHandler handler, @NotNull TaskListener halt) throws RemoteException {
        ReviewDatabase builder = new ReviewDatabase(connection);

        CommentBuilder commentBuilder = CommentBuilder.forSource(parentAction.comment.getSource());
        // Editor, not author, is set, so the original author recorded in the source stays as it
        // was.
        commentBuilder.setEditor(itemContext);
        builder.updateEntry(parentAction.comment.getSource(), null, null, text, commentBuilder.build());
    }
}
