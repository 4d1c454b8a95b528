/*
 * Writes the one-line list form of a comment: a vote marker, the author's display name, the
 * comment as plain text and the date in parentheses. It reads the comment through the owning
 * CommentRenderer and takes the date format from the RenderContext.
 */
package norterex;

import java.text.DateFormat;

import com.syntevo.common.gui.TextColor;
import com.syntevo.q.gui.StyledTextBuilder;

import org.jetbrains.annotations.NotNull;

class CommentHeaderWriter implements ContentWriter {

    final CommentRenderer renderer;
    final RenderContext formats;

    CommentHeaderWriter(CommentRenderer renderer, RenderContext formats) {
        this.renderer = renderer;
        this.formats = formats;
    }

    @Override
    public void render(@NotNull StyledTextBuilder aText) {
        boolean headChanged = renderer.comment.isHeadChanged();

        // When the comment was made on another source head, the base color becomes 16 and every
        // vote marker also uses 16, so its vote gets no color of its own.
        if (headChanged) {
            aText.setColor(new TextColor(16));
        }

        ReviewState kind = renderer.comment.getKind();
        if (kind == ReviewState.APPROVED) {
            // Each vote kind has its own prefix, e.g. APPROVED gives "+1 "; a null kind gets no
            // prefix at all.
            aText.appendColored("+1 ", headChanged  ?  16 : 6);
        } else if (kind == ReviewState.REJECTED) {
            aText.appendColored("-1 ", headChanged  ?  16 : 4);
        } else if (kind == ReviewState.NEUTRAL) {
            aText.appendColored("~0 ", headChanged  ?  16 : 2);
        }

        ItemContext date = renderer.comment.getAuthor();
        aText.append(ItemContext.getDisplayName(date));
        aText.appendColored(": ", 16);

        // The body is converted with CommentFormatter.toPlainText before it is appended, so no
        // Markdown styling is applied in this line.
        aText.append(CommentFormatter.toPlainText(renderer.comment.getText()));

        aText.appendColored(" (on ", 16);
        DateFormat formatter = formats.getFormats().getDateFormat();
        aText.appendColored(formatter.format(date.getDate()), 16);
        aText.appendColored(")", 16);
    }

}
