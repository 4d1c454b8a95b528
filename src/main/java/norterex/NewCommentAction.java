/*
 * Holds the commit, line number and file path for a comment that does not exist yet. When
 * performed it reads the text from the comment source and queues a NewComment task carrying those
 * values under the label Add Comment.
 */
package norterex;

class NewCommentAction extends AbstractAction {

    final Commit commitId;
    /**
     * Boxed, so it can hold null; it is handed to NewComment unchanged.
     */
    final Integer lineNumber;
    final CommentSource commentSource;
    final RepositoryPath fileKey;
    final RepoLocation context;
    final TaskListener halt;
    
    final ReviewCommentProvider owner;

    NewCommentAction(ReviewCommentProvider owner, CommentSource commentSource, Commit commitId, Integer lineNumber, RepositoryPath fileKey, RepoLocation context, TaskListener halt) {
        this.owner = owner;
        this.commentSource = commentSource;
        this.commitId = commitId;
        this.lineNumber = lineNumber;
        this.fileKey = fileKey;
        this.context = context;
        this.halt = halt;
    }

    @Override
    protected void perform() {
        String text = commentSource.getText();
        NewComment task = new NewComment(commitId, lineNumber, fileKey, text, context, halt);

        owner.session.getQueue().submit(task, new ActionLabel("Add Comment"));
    }
}
