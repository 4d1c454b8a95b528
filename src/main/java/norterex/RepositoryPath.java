/*
 * Splits a slash path into its non-empty segments and compares paths by those segments. A path can
 * name its last segment and give its parent, and the root has no segments.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A slash path in the review database: a user's email, a pull request's source branch, a commented
 * file. The root is the empty path.
 */
public final class RepositoryPath {
    private final List<String> segments;

    private RepositoryPath(List<String> segments) {
        this.segments = segments;
    }

    public static RepositoryPath of(String path) {
        List<String> segments = new ArrayList<>();
        // Empty segments are dropped: "/a//b/" gives [a, b], and "" or "/" gives the root.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new RepositoryPath(segments);
    }

    public String getName() {
        return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
    }

    @Nullable
    public RepositoryPath getParent() {
        // The parent shares a subList view of this path's segments; the root has no parent.
        return segments.isEmpty() ? null : new RepositoryPath(segments.subList(0, segments.size() - 1));
    }

    public boolean isRoot() {
        return segments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepositoryPath && segments.equals(((RepositoryPath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        // No leading or trailing slash: "/a/b/" prints as "a/b", and the root prints as "".
        return String.join("/", segments);
    }
}
