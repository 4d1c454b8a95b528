/*
 * When performed, reads the comment text from its source and queues an AddInlineCommentTask, which
 * posts that text as a reply to the stored comment record. The action only gathers inputs and the
 * task does the remote write.
 */
package norterex;

class AddInlineCommentAction extends AbstractAction {

    final CommentSource commentSource;
    final CommentRecord comment;
    final RepoLocation context;
    final TaskListener halt;
    
    final ReviewCommentProvider owner;

    AddInlineCommentAction(ReviewCommentProvider owner, CommentSource commentSource, RepoLocation context, TaskListener halt, CommentRecord comment) {
        this.owner = owner;
        this.commentSource = commentSource;
        this.context = context;
        this.halt = halt;
        this.comment = comment;
    }

    @Override
    protected void perform() {
        // Text is read at perform time, not at construction, so it is whatever the source holds
        // when the action runs.
        String text = commentSource.getText();

        AddInlineCommentTask task = new AddInlineCommentTask(this, context, halt, text);
        owner.session.getQueue().submit(task, new ActionLabel("Add Comment"));
    }
}
