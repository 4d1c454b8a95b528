package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A commit comment: a review-database entry whose owner key is a commit id. Carries the commented
 * file and line (none for a whole-commit comment), the answered comment, author and editor.
 */
public final class CommentRecord {

    private final PullRequestEntry source;
    private final DiffLinePosition target;
    private final Integer line;
    private final CommentOwner replyTo;
    private final ItemContext updated;

    private CommentRecord(PullRequestEntry source, DiffLinePosition target, Integer line, CommentOwner replyTo, ItemContext updated) {
        this.source = source;
        this.target = target;
        this.line = line;
        this.replyTo = replyTo;
        this.updated = updated;
    }

    @Nullable
    public static CommentRecord fromEntry(PullRequestEntry e) {
        Commit commit = e.getCommitId();
        if (commit == null || e.getDetails() == null) {
            return null;
        }
        CommentContent content = e.getContent();
        String replyTo = content.get("reply-to");
        return new CommentRecord(e, new DiffLinePosition(commit, e.getFile()), e.getLineNumber(),
                replyTo == null ? null : new CommentOwner(replyTo, null), PullRequestEntry.parseIdent(content.get("editor")));
    }

    public PullRequestEntry getSource() {
        return source;
    }

    public CommentOwner getOwner() {
        return source.getOwner();
    }

    @Nullable
    public CommentOwner getReplyTo() {
        return replyTo;
    }

    public DiffLinePosition getTarget() {
        return target;
    }

    /**
     * The commented file; null for a comment on the whole commit.
     */
    @Nullable
    public RepositoryPath getFile() {
        return target.getFile();
    }

    /**
     * The commented line, 1-based; null for a comment on the whole commit.
     */
    @Nullable
    public Integer getPosition() {
        return line;
    }

    public String getText() {
        return source.getContent().getText();
    }

    public ItemContext getAuthor() {
        return source.getDetails();
    }

    /**
     * The last editor and the date of the edit; null when never edited.
     */
    @Nullable
    public ItemContext getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        return "comment " + source.getId() + " on " + CommitFormat.format(target.getCommit());
    }
}
