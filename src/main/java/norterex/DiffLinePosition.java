package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A commit and one of its files (null: the commit as a whole).
 */
public final class DiffLinePosition {

    private final Commit commit;
    private final RepositoryKind kind;

    public DiffLinePosition(Commit commit, @Nullable RepositoryKind kind) {
        this.commit = commit;
        this.kind = kind;
    }

    public Commit getCommit() {
        return commit;
    }

    @Nullable
    public RepositoryKind getKind() {
        return kind;
    }
}
