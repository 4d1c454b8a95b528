package norterex;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Checks of states the code relies on, and the JGit id of a commit.
 */
public final class Checks {

    private Checks() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Unexpected null value");
        }
        return value;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Unexpected state");
        }
    }

    public static ObjectId toObjectId(Commit commit) {
        return ObjectId.fromString(commit.getId());
    }
}
