package norterex;

import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.q.gui.StyledTextBuilder;

/**
 * Shows one line comment in the details panel.
 */
final class CommentDetailsRenderer {

    private CommentDetailsRenderer() {
    }

    static void render(PositionedComment comment, DetailsPanel panel, DateFormatter formatter) {
        StyledTextBuilder builder = new StyledTextBuilder();
        comment.writeSummary(builder, formatter);
        builder.appendColored(" on " + comment.getFileKey() + ", line " + comment.getPosition(), 16);
        builder.newLines(2);
        comment.writeBody(builder);
        panel.setContent(builder);
    }
}
