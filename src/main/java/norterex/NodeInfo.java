package norterex;

/** The update state of one repository in the list. */
public final class NodeInfo {
    private long lastPoll;
    private long lastFetch;
    private int commitCount;
    private int behindCount;
    private boolean conflicts;
    private boolean active;

    public synchronized long getLastPoll() {
        return lastPoll;
    }

    public synchronized long getLastFetch() {
        return lastFetch;
    }

    /** Commits the upstream lacks. */
    public synchronized int getCommitCount() {
        return commitCount;
    }

    /** Remote branches with new commits. */
    public synchronized int getBehindCount() {
        return behindCount;
    }

    /** The upstream moved while there are own commits. */
    public synchronized boolean hasConflicts() {
        return conflicts;
    }

    public synchronized boolean isActive() {
        return active;
    }

    synchronized void setActive(boolean active) {
        this.active = active;
    }

    synchronized void setFetched(long time) {
        this.lastFetch = time;
    }

    synchronized void setPolled(long time, int commitCount, int behindCount, boolean conflicts) {
        this.lastPoll = time;
        this.commitCount = commitCount;
        this.behindCount = behindCount;
        this.conflicts = conflicts;
    }
}
