package norterex;

import org.eclipse.jgit.lib.ObjectId;

/** Checks and parses commit ids given as text. */
public final class BranchNames {
    private BranchNames() {
    }

    public static boolean isCommitId(String s) {
        return ObjectId.isId(s);
    }

    public static Commit parseCommit(String s) {
        return new Commit(s);
    }
}
