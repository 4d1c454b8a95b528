package norterex;

import java.util.List;

/**
 * A commit's line comments shown as one item of its comment list.
 */
public final class ListAdapterEntry {

    private final List comments;

    public ListAdapterEntry(List comments) {
        this.comments = comments;
    }

    public List getComments() {
        return comments;
    }
}
