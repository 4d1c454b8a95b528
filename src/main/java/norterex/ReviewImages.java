/*
 * Caches one Icon per name in a static map; the accessors look up fixed names.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import com.syntevo.q.gui.Icon;

/** The program's icons by name (blank placeholders). */
final class ReviewImages {
    private static final Map<String, Icon> ICONS = new HashMap<>();
    /**
     * Must stay below ICONS, because static fields initialize in order and get would otherwise see
     * a null map.
     */
    static final Icon TAG = get("tag");

    private ReviewImages() {
    }

    static synchronized Icon get(String name) {
        return ICONS.computeIfAbsent(name, Icon::new);
    }

    static Icon getClosePullRequestImage() {
        return get("pull-request-close");
    }

    static Icon getCreatePullRequestImage() {
        return get("pull-request-create");
    }
}
