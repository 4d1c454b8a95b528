package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * One commit of the review tree, with the pull request it belongs to, if any.
 */
public final class TreeItem {

    private final Commit commit;
    private ReviewSource data;

    public TreeItem(Commit commit) {
        this.commit = commit;
    }

    public Commit getCommit() {
        return commit;
    }

    @Nullable
    public ReviewSource getData() {
        return data;
    }

    public void setData(ReviewSource data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return CommitFormat.format(commit);
    }
}
