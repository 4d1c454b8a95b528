package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A review database entry as owner of other entries or as the target of a reply: its key (entry id,
 * "users" or a commit id) and, when known, a title.
 */
public final class CommentOwner {
    private final String key;
    private final String title;

    public CommentOwner(String key, @Nullable String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title != null ? title : key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommentOwner && key.equals(((CommentOwner) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
