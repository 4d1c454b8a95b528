package norterex;

/** One stash entry: its name ({@code stash@{n}}) and commit. */
public final class StashRef {
    private final String name;
    private final Commit commit;

    public StashRef(String name, Commit commit) {
        this.name = name;
        this.commit = commit;
    }

    public String getName() {
        return name;
    }

    public Commit getCommit() {
        return commit;
    }
}
