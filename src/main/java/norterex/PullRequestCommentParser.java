/*
 * Reads and writes a comment's review metadata, the source head commit and the vote kind, on top
 * of what PullRequestBase handles. fromInfo parses an entry's CommentContent and returns null for
 * entries that have no owner or fail isValid; only the isValid failure is logged. fromInfoFiltered
 * also drops entries whose owner is not in a given set. fromComment builds a parser for a new
 * comment with no content, and toProperties then turns its fields into the "source-head" and
 * "kind" keys.
 */
package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullRequestCommentParser extends PullRequestBase {

    private Commit sourceHead;
    private ReviewState kind;

    public static PullRequestCommentParser fromComment(
        @NotNull ItemContext date,
        @NotNull Commit sourceHead,
        @Nullable ReviewState kind
    ) {
        // No content is passed, so load is skipped and the fields come only from the arguments.
        PullRequestCommentParser parser = new PullRequestCommentParser(null);
        parser.setAuthor(date);
        parser.sourceHead = sourceHead;
        parser.kind = kind;
        return parser;
    }

    @Nullable
    public static PullRequestCommentParser fromInfoFiltered(
        @NotNull PullRequestEntry pullRequestInfo,
        @NotNull Set relevantUserNames
    ) {
        PullRequestCommentParser parser = fromInfo(pullRequestInfo);
        // Example: an entry whose owner is not in relevantUserNames yields null even when it
        // parses correctly.
        return parser != null  &&  relevantUserNames.contains(pullRequestInfo.getHeader().getOwner())  ?  parser  :  null;
    }

    @Nullable
    public static PullRequestCommentParser fromInfo(@NotNull PullRequestEntry pullRequestInfo) {
        // Checked before parsing, so ownerless entries are dropped without the illegal-entry
        // warning.
        if (pullRequestInfo.getHeader().getOwner() == null) {
            return null;
        }
        CommentContent commentInfo = pullRequestInfo.getContent();
        PullRequestCommentParser info = new PullRequestCommentParser(commentInfo);
        if (!info.isValid()) {
            LOGGER.warn("Illegal pull request: " + pullRequestInfo.getId());
            return null;
        }
        return info;
    }

    private PullRequestCommentParser(@Nullable CommentContent commentInfo) {
        super(commentInfo);
        // Needed for the fromComment path, which has no content to load.
        if (commentInfo != null) {
            load(commentInfo);
        }
    }

    @NotNull
    @Override
    public Map toProperties() {
        Map result = super.toProperties();
        // Null fields are put as null values under their keys, not left out.
        result.put("source-head", sourceHead != null  ?  sourceHead.getId() : null);
        result.put("kind", kind != null  ?  kind.getName() : null);
        return result;
    }

    public Commit getSourceHead() {
        return sourceHead;
    }

    public ReviewState getKind() {
        return kind;
    }

    private void load(@NotNull CommentContent commentInfo) {
        String sourceHead = commentInfo.get("source-head");
        // A missing source head, or one that fails BranchNames.isCommitId, becomes null instead of an
        // error.
        this.sourceHead = sourceHead != null  &&  BranchNames.isCommitId(sourceHead)  ?  BranchNames.parseCommit(sourceHead) : null;

        String kind = commentInfo.get("kind");
        // A missing kind stays null; a present value is looked up by name among the ReviewState
        // constants, such as "approved".
        this.kind = kind != null  ?  (ReviewState)NamedConstant.valueOf(kind, ReviewState.class) : null;
    }

}
