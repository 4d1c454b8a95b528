/*
 * Holds the record to edit, its text source and the queue context. When performed it reads the
 * current text and queues an EditCommentTask labelled Edit Comment, leaving the remote update to
 * that task.
 */
package norterex;

class EditCommentAction extends AbstractAction {

    final CommentSource commentSource;
    final CommentRecord comment;
    final RepoLocation context;
    final TaskListener halt;
    
    final ReviewCommentProvider owner;

    EditCommentAction(ReviewCommentProvider owner, CommentSource commentSource,  RepoLocation context, TaskListener halt, CommentRecord comment) {
        this.owner = owner;
        this.commentSource = commentSource;
        this.context = context;
        this.halt = halt;
        this.comment = comment;
    }

    @Override
    protected void perform() {
        // Read at perform time, so later changes to the source before this call are included.
        String text = commentSource.getText();

        EditCommentTask task = new EditCommentTask(this, context, halt, text);
        owner.session.getQueue().submit(task, new ActionLabel("Edit Comment"));
    }
}
