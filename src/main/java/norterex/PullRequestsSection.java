/*
 * Section header for pull requests in a list, with a fixed name and title, order 1, display mode
 * AS_IS and no icon. Both render methods read the model's total count and the count from
 * countAssigned. render builds a short headline, highlighted when that count is positive.
 * renderDetails builds a full sentence.
 */
package norterex;

import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import java.util.List;

public class PullRequestsSection
    implements ReviewKey {
    @Override
    public String getName() {
        return "Pull Requests";
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public DisplayMode getDisplayMode() {
        return DisplayMode.AS_IS;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public void render(SectionModel model, StyledTextBuilder text, RenderContext context) {
        if (model == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (text == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (context == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        // For example, with 5 entries in total and a count of 2, the text is highlighted and reads
        // "Pull Requests (2/5)"; with a count of 0 it reads "Pull Requests (5)", and with no
        // entries it is "Pull Requests" alone.
        int assigned = PullRequestsSection.countAssigned(model);
        if (assigned > 0) {
            Decorations.highlight(text);
        }
        text.setBold(true);
        text.append("Pull Requests");
        text.setBold(false);
        int total = model.getTotalCount();
        if (total > 0) {
            text.append(" (");
            if (assigned > 0) {
                text.setStyle(TextStyle.EMPHASIS);
                text.append(String.valueOf(assigned));
                // Setting the style to null returns to plain text for the slash and the total that
                // follow.
                text.setStyle((TextStyle)null);
                text.append("/");
            }
            text.append(String.valueOf(total));
            text.append(")");
        }
    }

    @Override
    public void renderDetails(SectionModel model, StyledTextBuilder text, RenderContext context) {
        if (model == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (text == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (context == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        int total = model.getTotalCount();
        // Zero returns early with a fixed sentence, so the count below is computed only for a
        // non-zero total.
        if (total == 0) {
            text.append("No Review pull requests.");
            return;
        }
        if (total > 0) {
            text.append(String.valueOf(total));
            text.append(" pull requests");
        }
        // With 5 entries and a count of 2 the result is "5 pull requests of which 2 are assigned
        // to you."; with a count of 0 it is "5 pull requests."
        int assigned = PullRequestsSection.countAssigned(model);
        if (assigned > 0) {
            text.append(" of which ");
            text.setStyle(TextStyle.EMPHASIS);
            text.append(String.valueOf(assigned));
            text.setStyle((TextStyle)null);
            text.append(" are assigned to you.");
        } else {
            text.append(".");
        }
    }

    @Override
    public String getTitle() {
        return "Pull Requests";
    }

    /**
     * Counts the entries that are PullRequestNode and whose pull request reports isMerged() as
     * true; every other entry is skipped. An empty model gives 0.
     */
    private static int countAssigned(SectionModel model) {
        int count = 0;
        for (ListEntry entry : (List<ListEntry>) model.getEntries()) {
            if (!(entry instanceof PullRequestNode) || !((PullRequestNode)entry).getPullRequest().isMerged()) continue;
            ++count;
        }
        return count;
    }
}
