package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A commit and one of its files (null: the commit as a whole).
 */
public final class DiffLinePosition {

    private final Commit commit;
    private final RepositoryPath kind;

    public DiffLinePosition(Commit commit, @Nullable RepositoryPath kind) {
        this.commit = commit;
        this.kind = kind;
    }

    public Commit getCommit() {
        return commit;
    }

    @Nullable
    public RepositoryPath getKind() {
        return kind;
    }
}
