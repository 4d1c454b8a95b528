package norterex;

import java.util.List;

/**
 * A comment on a commit as a whole.
 */
public final class CommitComment extends AbstractComment {

    public CommitComment(CommentRecord source, List lines, boolean editable, boolean visible, boolean hidden, MarkdownOptions options) {
        super(source, lines, editable, visible, hidden, options);
    }
}
