/*
 * List entry for one pull request comment, rendered in two forms. render hands the compact line to
 * a CommentHeaderWriter through EntryRenderer. renderDetails writes a sentence-style header, then
 * the comment body rendered as Markdown with the configured style. writeHeader is static and needs
 * only a comment, a builder and the formatting context.
 */
package norterex;

import java.text.DateFormat;

import com.syntevo.q.gui.Detail;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.sc.markdown.MarkdownRenderer;
import com.syntevo.sc.markdown.MarkdownStyle;

import org.jetbrains.annotations.NotNull;

public class CommentRenderer implements ListEntry {

    /**
     * Read directly by CommentHeaderWriter.
     */
    final PullRequestComment comment;
    private final MarkdownStyle markdown;

    public CommentRenderer(
        @NotNull PullRequestComment comment,
        @NotNull MarkdownStyle markdown
    ) {
        this.comment = comment;
        this.markdown = markdown;
    }

    @Override
    public Detail getDetail() {
        return null;
    }

    @Override
    public void render(
        @NotNull SectionModel model,
        @NotNull StyledTextBuilder aText,
        @NotNull RenderContext formatting
    ) {
        ContentWriter renderer = new CommentHeaderWriter(this, formatting);
        EntryRenderer.render(renderer, comment, aText);
    }

    @Override
    public void renderDetails(
        @NotNull SectionModel model,
        @NotNull StyledTextBuilder aText,
        @NotNull RenderContext formatting
    ) {
        writeHeader(comment, aText, formatting);

        // Two line breaks separate the header from the Markdown body.
        aText.newLines(2);
        MarkdownRenderer.render(comment.getText(), aText, markdown);
    }

    public static void writeHeader(
        PullRequestComment comment,
        StyledTextBuilder aText,
        RenderContext formatting
    ) {
        ItemContext date = comment.getAuthor();
        ReviewState kind = comment.getKind();
        boolean headChanged = comment.isHeadChanged();

        aText.appendStrong(ItemContext.getDisplayName(date));
        aText.append(" ");

        // A vote is named only when the comment was made on the current head; a vote on an older
        // head, a NEUTRAL kind or a null kind all read as "commented". For example, an approval
        // made on an earlier head gives "<name> commented on <date>:".
        if (!headChanged  &&  kind == ReviewState.APPROVED) {
            // Bold is switched off right after the word, so the following " on " is not bold.
            aText.setBold(true);
            aText.appendColored("approved", 6);
            aText.setBold(false);
        } else if (!headChanged  &&  kind == ReviewState.REJECTED) {
            aText.setBold(true);
            aText.appendColored("rejected", 4);
            aText.setBold(false);
        } else {
            aText.append("commented");
        }

        aText.append(" on ");
        DateFormat formatter = formatting.getFormats().getDateFormat();
        aText.appendStrong(formatter.format(date.getDate()));
        aText.append(":");
    }

    @Override
    public String getTitle() {
        return null;
    }

    @NotNull
    public PullRequestComment getComment() {
        return comment;
    }

}
