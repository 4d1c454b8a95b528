/*
 * Base of the repository list renderers: subclasses give a row's icon, its detail text and its
 * tooltip, and share a helper that picks the ahead or behind overlay.
 */
package norterex;

import com.syntevo.common.gui.IconLayer;
import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;

/** Base of the repository list renderers: icon, detail text and tooltip of one row. */
public abstract class RepositoryRowRenderer {
    protected RepositoryRowRenderer(RepositoryCache cache) {
    }

    public abstract Icon render(RepositoryRow item, Repository key, RenderState renderState);

    public abstract void appendDetails(RepositoryRow item, RenderState renderState, StyledTextBuilder builder);

    public abstract void appendTooltip(RepositoryRow item, StyledTextBuilder builder);

    /**
     * Examples: both flags give overlay-ahead-behind, only behind gives overlay-behind, neither
     * hides the layer.
     */
    protected final void showAheadBehind(boolean ahead, boolean behind, IconLayer layer) {
        if (!ahead && !behind) {
            layer.setVisible(false);
            return;
        }
        layer.setIcon(ReviewImages.get(ahead && behind ? "overlay-ahead-behind" : ahead ? "overlay-ahead" : "overlay-behind"));
        layer.setVisible(true);
    }
}
