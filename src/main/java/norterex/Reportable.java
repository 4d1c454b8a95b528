package norterex;

/**
 * The state flags a list renders for a pull request or one of its comments.
 */
public interface Reportable {
    default boolean isResolved() {
        return false;
    }

    default boolean isOutdated() {
        return false;
    }

    default boolean isEdited() {
        return false;
    }

    default boolean isDeleted() {
        return false;
    }

    default boolean isLocked() {
        return false;
    }

    default boolean isMerged() {
        return false;
    }

    default boolean isClosed() {
        return false;
    }

    default boolean isDraft() {
        return false;
    }
}
