/*
 * Holds a review database entry's header: either an owner key wrapped in a CommentOwner, or a type
 * string for a top-level entry. The public factories set only the owner; the package one may set
 * either, both, or neither.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The header of a review database entry: the owner it belongs to, or the type of a top-level entry.
 */
public final class RequestMethod {
    /**
     * Shared header of a top-level pull request entry, which has no owner.
     */
    public static final RequestMethod PULL_REQUEST = new RequestMethod(null, "pull-request");

    private final CommentOwner owner;
    private final String type;

    private RequestMethod(@Nullable CommentOwner owner, @Nullable String type) {
        this.owner = owner;
        this.type = type;
    }

    public static RequestMethod of(String ownerKey) {
        // The owner is built from the key alone, with a null second field.
        return new RequestMethod(new CommentOwner(ownerKey, null), null);
    }

    public static RequestMethod of(CommentOwner owner) {
        return of(owner.getKey());
    }

    static RequestMethod of(@Nullable String ownerKey, @Nullable String type) {
        // A null key gives no owner, so both fields can end up null.
        return new RequestMethod(ownerKey != null ? new CommentOwner(ownerKey, null) : null, type);
    }

    @Nullable
    public CommentOwner getOwner() {
        return owner;
    }

    @Nullable
    public String getType() {
        return type;
    }
}
