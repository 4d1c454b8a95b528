/*
 * Leaf tree node for one pull request record. render writes a one-line summary: review counts
 * taken from the record's comments, at most one status marker, then the label that
 * PullRequestLabelRenderer produces through EntryRenderer. renderDetails writes the source and
 * target, the author, the date, and the first item's text rendered as Markdown in the given style.
 * setPullRequest can swap the record, and every method reads the current one.
 */
package norterex;

import java.util.Date;
import java.util.Iterator;

import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.sc.markdown.MarkdownRenderer;
import com.syntevo.sc.markdown.MarkdownStyle;
import org.jetbrains.annotations.NotNull;

public final class PullRequestNode extends AbstractTreeNode implements TreeNode {
    /**
     * Markdown style, used only by renderDetails.
     */
    @NotNull
    private final MarkdownStyle document;
    @NotNull
    PullRequestRecord pullRequest;

    @Override
    public Object getValue() {
        return this.pullRequest.getFirstItemDetails();
    }

    @Override
    public String getName() {
        return this.pullRequest.getFirstItemDetails().getTitle();
    }

    @Override
    public void render(@NotNull SectionModel sectionModel, @NotNull StyledTextBuilder text, @NotNull RenderContext renderContext) {
        PullRequestComment comment;
        if (sectionModel == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (text == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (renderContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        int approved = 0;
        int rejected = 0;
        int neutral = 0;
        int headChanged = 0;
        // A head-changed comment is counted only in headChanged, and its kind is ignored. Every
        // other comment adds to the counter that matches its kind, and a kind other than the three
        // tested here is counted nowhere.
        Iterator iterator = this.pullRequest.getComments().iterator();
        while (iterator.hasNext()) {
            comment = (PullRequestComment)iterator.next();
            if (comment.isHeadChanged()) {
                headChanged += 1;
                continue;
            }
            ReviewState reviewState = comment.getKind();
            approved += reviewState == ReviewState.APPROVED ? 1 : 0;
            rejected += reviewState == ReviewState.REJECTED ? 1 : 0;
            neutral += reviewState == ReviewState.NEUTRAL ? 1 : 0;
        }
        // The parenthesized group appears only when some count is positive. Only positive counts
        // are written, with one space before each count except the first. Two approvals, one
        // rejection and one head change give "(+2 -1 ?1) ".
        if (approved + rejected + neutral + headChanged > 0) {
            boolean separate = false;
            text.append("(");
            if (approved > 0) {
                text.appendColored("+" + approved, 6);
                separate = true;
            }
            if (rejected > 0) {
                if (separate) {
                    text.append(" ");
                }
                separate = true;
                text.appendColored("-" + rejected, 4);
            }
            if (neutral > 0) {
                if (separate) {
                    text.append(" ");
                }
                separate = true;
                text.appendColored("~" + neutral, 2);
            }
            if (headChanged > 0) {
                if (separate) {
                    text.append(" ");
                }
                text.appendColored("?" + headChanged, 16);
            }
            text.append(") ");
        }
        // The else-if writes at most one marker, and isMergeable is tested first.
        if (this.pullRequest.isMergeable()) {
            text.appendColored("(missing) ", 4);
        } else if (this.pullRequest.isRebaseable()) {
            text.appendColored("(outdated) ", 8);
        }
        // The label text comes last, after the counts and the marker.
        EntryRenderer.render(new PullRequestLabelRenderer(this), this.pullRequest, text);
    }

    /**
     * A leaf node: it is not expandable, has no children and shows no icon.
     */
    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Joins the name and the source repository's full name with a NUL character, so title "ab"
     * with repo "c" and title "a" with repo "bc" give different keys.
     */
    @Override
    public String getKey() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.getName());
        stringBuilder.append("\0");
        stringBuilder.append(this.pullRequest.getSourceRepo().getFullName());
        return stringBuilder.toString();
    }

    /**
     * The context date is required here; Checks.notNull is applied before the date is turned into
     * milliseconds.
     */
    @Override
    public long getTimestamp() {
        Date date = (Date)Checks.notNull(this.pullRequest.getContext().getDate());
        return date.getTime();
    }

    /**
     * The date line uses the render context's date-time format, and two line breaks separate the
     * header blocks from the Markdown body.
     */
    @Override
    public void renderDetails(@NotNull SectionModel sectionModel, @NotNull StyledTextBuilder text, @NotNull RenderContext renderContext) {
        if (sectionModel == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (text == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (renderContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        text.append("Pull from ");
        text.appendBold(this.pullRequest.getSourceRepo().getShortName());
        text.append(" to ");
        text.appendBold(this.pullRequest.getTargetRepo().getShortName());
        text.newLines(2);
        ItemContext itemContext = this.pullRequest.getContext();
        text.appendBold("Author: ");
        text.append(itemContext.getAuthor());
        text.newLines(1);
        text.appendBold("Date: ");
        text.append(renderContext.getFormats().getDateTimeFormat().format(itemContext.getDate()));
        text.newLines(2);
        MarkdownRenderer.render(this.pullRequest.getFirstItem().getContent().getText(), text, this.document);
    }

    /**
     * Null arguments are rejected by position before either field is set.
     */
    public PullRequestNode(@NotNull PullRequestRecord pullRequest, @NotNull MarkdownStyle document) {
        if (pullRequest == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (document == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        this.pullRequest = pullRequest;
        this.document = document;
    }

    @NotNull
    public PullRequestRecord getPullRequest() {
        PullRequestRecord pullRequestRecord = this.pullRequest;
        if (pullRequestRecord == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return pullRequestRecord;
    }

    /**
     * Replaces the record in place, so later calls to render, getKey and getTimestamp use the new
     * one.
     */
    public void setPullRequest(@NotNull PullRequestRecord pullRequest) {
        if (pullRequest == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        this.pullRequest = pullRequest;
    }
}
