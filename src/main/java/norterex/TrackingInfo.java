package norterex;

/** The tracking configuration of a local branch. */
public final class TrackingInfo {
    private final Branch trackedBranch;

    TrackingInfo(Branch trackedBranch) {
        this.trackedBranch = trackedBranch;
    }

    public static Branch find(Branch b, Connection c) {
        TrackingInfo info = RemoteSet.of(c.getReviewQuery(), RemoteScope.ALL).getTracking(b);
        return info == null ? null : info.trackedBranch;
    }

    public Branch getTrackedBranch() {
        return trackedBranch;
    }
}
