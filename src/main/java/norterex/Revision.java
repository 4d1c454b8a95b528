package norterex;

/**
 * The commit a line matrix belongs to.
 */
final class Revision {

    private final Commit commit;

    Revision(Commit commit) {
        this.commit = commit;
    }

    Commit getCommit() {
        return commit;
    }
}
