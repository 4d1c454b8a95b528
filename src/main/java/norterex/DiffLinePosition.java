package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A commit and one of its files (null: the commit as a whole).
 */
public final class DiffLinePosition {

    private final Commit commit;
    private final RepositoryPath file;

    public DiffLinePosition(Commit commit, @Nullable RepositoryPath file) {
        this.commit = commit;
        this.file = file;
    }

    public Commit getCommit() {
        return commit;
    }

    @Nullable
    public RepositoryPath getFile() {
        return file;
    }
}
