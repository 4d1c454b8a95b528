package norterex;

/**
 * Gives the review tree's item of a commit.
 */
public interface ReviewListener {

    /**
     * The commit's item; if missing, a new item, added to the tree only when create is set.
     */
    TreeItem forCommit(Commit commit, boolean create);
}
