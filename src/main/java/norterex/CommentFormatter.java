/*
 * Gathers comment text helpers. Markdown is parsed with commonmark and rendered as plain text.
 * Header writing saves the writer's style, adds the indent gap, switches to the header font and
 * later restores the saved style. Deletion builds a question from the comments and opens a
 * confirmation dialog that runs the action.
 */
package norterex;

import java.util.List;

import com.syntevo.common.gui.FontStyle;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.text.TextContentRenderer;

/**
 * Comment text helpers: plain text of markdown, comment headers, the delete confirmation.
 */
public final class CommentFormatter {

    private CommentFormatter() {
    }

    public static String toPlainText(String markdown) {
        // A new parser and renderer are built on each call, and whitespace around the rendered
        // text is trimmed.
        return TextContentRenderer.builder().build().render(Parser.builder().build().parse(markdown)).trim();
    }

    /**
     * Returns the style in effect before the header so that endHeader can restore it; the two
     * calls must be paired around the header text.
     */
    public static TextStyle beginHeader(StyledTextBuilder writer, int indent, int iconPadding) {
        TextStyle previous = writer.getStyle();
        writer.addGap(indent + iconPadding);
        writer.setStyle(new TextStyle(FontStyle.HEADER));
        return previous;
    }

    public static void endHeader(StyledTextBuilder writer, TextStyle previous) {
        writer.setStyle(previous);
    }

    public static boolean writeHeader(AbstractComment comment, StyledTextBuilder writer, DateFormatter formatter, int indent, int iconPadding) {
        TextStyle previous = beginHeader(writer, indent, iconPadding);
        comment.writeSummary(writer, formatter);
        endHeader(writer, previous);
        // Always returns true, whatever writeSummary reported.
        return true;
    }

    public static void confirmDelete(List comments, Formats dates, AbstractAction onConfirm, TaskListener listener) {
        String summary;
        // A single comment is named by its author and date, and it must be a CommentItem for the
        // cast; any other count, including zero, is written as a number.
        if (comments.size() == 1) {
            CommentItem comment = (CommentItem) comments.get(0);
            summary = "Do you really want to delete the comment from '" + comment.getAuthorName() + "' of " + new DateFormatter(dates).format(comment.getDate()) + "?";
        } else {
            summary = "Do you really want to delete " + comments.size() + " comments?";
        }
        new ConfirmDialog("Delete Comment", summary, "Comments can't be restored after deletion.", "Delete Comment", true, null, listener).open(onConfirm);
    }
}
