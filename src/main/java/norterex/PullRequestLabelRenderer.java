/*
 * Writes the one-line label of a pull request node: "source ⇒ target: " followed by the first
 * item's text collapsed to a single line. It reads node.pullRequest at each render, so a record
 * replaced through setPullRequest appears on the next render.
 */
package norterex;

import com.syntevo.q.gui.StyledTextBuilder;
import org.jetbrains.annotations.NotNull;

class PullRequestLabelRenderer implements ContentWriter {
    final PullRequestNode node;

    PullRequestLabelRenderer(PullRequestNode pullRequestNode) {
        this.node = pullRequestNode;
    }

    @Override
    public void render(@NotNull StyledTextBuilder text) {
        if (text == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        text.append(this.node.pullRequest.getSourceRepo().getShortName() + " " + "\u21d2" + " " + this.node.pullRequest.getTargetRepo().getShortName() + ": ");
        text.append(TextUtils.toSingleLine(this.node.pullRequest.getFirstItem().getContent().getText()));
    }
}
