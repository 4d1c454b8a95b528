package norterex;

/** The tracking configuration of a local branch. */
public final class TrackingInfo {
    private final Branch trackedBranch;
    private final boolean present;

    TrackingInfo(Branch trackedBranch, boolean present) {
        this.trackedBranch = trackedBranch;
        this.present = present;
    }

    public static Branch find(Branch b, Connection c) {
        TrackingInfo info = RemoteSet.of(c.getReviewQuery(), RemoteScope.ALL).getTracking(b);
        return info == null ? null : info.trackedBranch;
    }

    /** The tracked branch while its ref exists here; a gone upstream (deleted, pruned) gives null. */
    public Branch getTrackedBranch() {
        return present ? trackedBranch : null;
    }
}
