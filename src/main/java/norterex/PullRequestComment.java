/*
 * Immutable view of one pull request comment, built from a raw PullRequestEntry. fromInfo first
 * lets PullRequestCommentParser extract the source head, vote kind and author. It returns null
 * when the entry has no owner or the parser rejects it, and only otherwise constructs the object.
 * Text and owner come from the entry itself. headChanged is computed once, by comparing the parsed
 * source head with the pull request's current head.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullRequestComment implements Reportable {

    private final PullRequestEntry pullRequestInfo;
    private final Commit sourceHead;
    private final ReviewState kind;
    private final String text;
    private final CommentOwner owner;
    private final ItemContext author;
    private final boolean headChanged;

    @Nullable
    public static PullRequestComment fromInfo(
        @NotNull PullRequestEntry pullRequestInfo,
        @Nullable Commit headCommit
    ) {
        PullRequestCommentParser parser = PullRequestCommentParser.fromInfo(pullRequestInfo);
        if (parser == null)
            return null;

        return new PullRequestComment(pullRequestInfo, parser, headCommit);
    }

    private PullRequestComment(
        @NotNull PullRequestEntry pullRequestInfo,
        @NotNull PullRequestCommentParser aParser,
        @Nullable Commit headCommit
    ) {
        // Most fields are copied once here, while isEdited and isDeleted read the entry again on
        // each call.
        this.pullRequestInfo = pullRequestInfo;
        sourceHead = aParser.getSourceHead();
        kind = aParser.getKind();
        text = pullRequestInfo.getContent().getText();
        owner = pullRequestInfo.getHeader().getOwner();
        author = aParser.getAuthor();

        // the comment was made on a source head other than the current one
        headChanged =
            headCommit != null  &&
            !ObjectUtils.areEqual(aParser.getSourceHead(), headCommit);
    }

    @Override
    public boolean isResolved() {
        // Always false for these comments; the separate isHeadChanged flag records a comment made
        // on another source head.
        return false;
    }

    @Override
    public boolean isOutdated() {
        return false;
    }

    @Override
    public boolean isEdited() {
        // Edited and deleted states come from the entry's edit and delete dates; for example, a
        // non-null delete date makes DeleteCommentsAction skip the comment.
        return pullRequestInfo.getEditDate() != null;
    }

    @Override
    public boolean isDeleted() {
        return pullRequestInfo.getDeleteDate() != null;
    }

    public Commit getSourceHead() {
        return sourceHead;
    }

    public ReviewState getKind() {
        return kind;
    }

    @NotNull
    public CommentOwner getOwner() {
        return owner;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public ItemContext getAuthor() {
        return author;
    }

    @NotNull
    public PullRequestEntry getPullRequestInfo() {
        return pullRequestInfo;
    }

    public boolean isHeadChanged() {
        return headChanged;
    }

}
