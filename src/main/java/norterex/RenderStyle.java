/*
 * Maps a repository's row type and change state to a display style, and each style to its list
 * icon, looked up by a key built from the lowercased constant name.
 */
package norterex;

import java.util.Locale;

import com.syntevo.q.gui.Icon;

public enum RenderStyle {
    DEFAULT, MODIFIED, CONFLICTED, DISABLED, MISSING, UNREADABLE, CLEAN, OPERATION, SEQUENCER, SEVERE_OPERATION;

    /** For DEFAULT the state 0, 1, 2 picks DEFAULT, MODIFIED, CONFLICTED; other types have their own style. */
    public static RenderStyle forType(RepositoryType type, int state) {
        switch (type) {
            case DISABLED: return DISABLED;
            case MISSING: return MISSING;
            case UNREADABLE: return UNREADABLE;
            // Any other state value, negative ones included, falls to DEFAULT.
            default: return state == 2 ? CONFLICTED : state == 1 ? MODIFIED : DEFAULT;
        }
    }

    public Icon toIcon(boolean selected, boolean local) {
        // Key examples: MODIFIED, not local, selected gives repo-modified-bare-selected; DEFAULT,
        // local, unselected gives repo-default.
        return ReviewImages.get("repo-" + name().toLowerCase(Locale.ROOT) + (local ? "" : "-bare") + (selected ? "-selected" : ""));
    }
}
