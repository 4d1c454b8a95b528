/*
 * Applies an entry's text style and appends its fixed detail rows, ignoring the render context; it
 * also offers a background highlight.
 */
package norterex;

import java.util.List;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import org.eclipse.swt.SWT;

/** Extra style and detail rows of a list entry. */
final class Decorations {
    private final TextStyle style;
    private final List<RowLine> rows;

    Decorations(TextStyle style, List<RowLine> rows) {
        this.style = style;
        this.rows = rows;
    }

    void decorate(StyledTextBuilder out) {
        out.setStyle(style);
    }

    void addRows(List<RowLine> out, RenderContext context) {
        out.addAll(rows);
    }

    /**
     * The info-background system colour marks highlighted text.
     */
    static void highlight(StyledTextBuilder out) {
        out.setBackground(SWT.COLOR_INFO_BACKGROUND);
    }
}
