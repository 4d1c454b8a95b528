/*
 * Builds styled text for one positioned comment and puts it in the panel: the summary, a gray
 * suffix naming the file and line, two line breaks, then the body.
 */
package norterex;

import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.q.gui.StyledTextBuilder;
import org.eclipse.swt.SWT;

/**
 * Shows one line comment in the details panel.
 */
final class CommentDetailsRenderer {

    private CommentDetailsRenderer() {
    }

    static void render(PositionedComment comment, DetailsPanel panel, DateFormatter formatter) {
        StyledTextBuilder builder = new StyledTextBuilder();
        comment.writeSummary(builder, formatter);
        builder.appendColored(" on " + comment.getFileKey() + ", line " + comment.getPosition(), SWT.COLOR_DARK_GRAY);
        builder.newLines(2);
        comment.writeBody(builder);
        panel.setContent(builder);
    }
}
