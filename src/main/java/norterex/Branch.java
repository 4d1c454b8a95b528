/*
 * Wraps a full ref name and derives its kind, display name, short name and remote from the prefix.
 * Review refs are "refs/review/branches/<root>", optionally followed by "/<commit id>"; such
 * updated refs carry a head commit, and their root is the part between. Equality and hash depend
 * only on the full name, so two instances for the same ref are equal.
 */
package norterex;

import org.eclipse.jgit.lib.Repository;

/** One Git ref by its full name. */
public final class Branch implements RevisionSpec {
    private static final String HEADS = "refs/heads/", REMOTES = "refs/remotes/", TAGS = "refs/tags/";
    private static final String REVIEW = "refs/review/branches/", STASH = "refs/stash";

    public static final Branch HEAD = new Branch("HEAD");
    public static final Branch DEFAULT = new Branch("refs/heads/master");
    /**
     * The empty name describes itself as "no branch".
     */
    public static final Branch NONE = new Branch("");

    private final String fullName;

    private Branch(String fullName) {
        this.fullName = fullName;
    }

    public static Branch of(String remote, String shortName) {
        return new Branch(REMOTES + remote + "/" + shortName);
    }

    public static Branch forLocalName(String shortName) {
        return new Branch(HEADS + shortName);
    }

    public static Branch fromName(String name) {
        // "main" becomes "refs/heads/main"; "HEAD" and names starting with "refs/" are kept as
        // given.
        return name.equals("HEAD") || name.startsWith("refs/") ? new Branch(name) : forLocalName(name);
    }

    public static boolean isValidName(String name) {
        return Repository.isValidRefName(fromName(name).fullName);
    }

    public static Branch forRoot(String root) {
        return new Branch(REVIEW + root);
    }

    public String getSpec() {
        return fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        // The specific prefixes are tried before the bare "refs/", so "refs/heads/x" shows as "x"
        // while "refs/stash" shows as "stash".
        for (String prefix : new String[] {HEADS, REMOTES, TAGS, "refs/"}) {
            if (fullName.startsWith(prefix)) {
                return fullName.substring(prefix.length());
            }
        }
        return fullName;
    }

    public String getName() {
        return getDisplayName();
    }

    public String getShortName() {
        String name = getDisplayName();
        // For "refs/remotes/origin/feature/x" the display name is "origin/feature/x" and the short
        // name "feature/x".
        return isRemote() ? name.substring(name.indexOf('/') + 1) : name;
    }

    public String getRemoteName() {
        // The remote name ends at the first slash after the prefix: "origin" in the example above.
        return isRemote() ? fullName.substring(REMOTES.length(), fullName.indexOf('/', REMOTES.length())) : null;
    }

    public String getDescription() {
        if (isLocal()) {
            return getDisplayName();
        }
        if (isRemote()) {
            return "remote branch '" + getDisplayName() + "'";
        }
        if (isTag()) {
            return "tag '" + getDisplayName() + "'";
        }
        if (isStash()) {
            return "stash";
        }
        if (isHead()) {
            return "HEAD";
        }
        return fullName.isEmpty() ? "no branch" : "ref '" + fullName + "'";
    }

    public boolean isHead() {
        return fullName.equals("HEAD");
    }

    public boolean isLocal() {
        return fullName.startsWith(HEADS);
    }

    public boolean isRemote() {
        // A slash after the remote name is required, so "refs/remotes/origin" alone is not a
        // remote branch.
        return fullName.startsWith(REMOTES) && fullName.indexOf('/', REMOTES.length()) > 0;
    }

    public boolean isTag() {
        return fullName.startsWith(TAGS);
    }

    public boolean isStash() {
        return fullName.equals(STASH);
    }

    public boolean isTrackable() {
        return isHead() || isLocal();
    }

    public boolean isReviewable() {
        return isHead() || isLocal() || isRemote() || isTag();
    }

    public RepositoryRef getRemote() {
        return isRemote() ? new RepositoryRef(getRemoteName()) : null;
    }

    public Branch getTrackedRef() {
        // The tracked ref is taken to be the local branch with the same short name, e.g.
        // "refs/heads/feature/x".
        return isRemote() ? forLocalName(getShortName()) : null;
    }

    public boolean isRoot() {
        return fullName.startsWith(REVIEW) && !isUpdated();
    }

    public boolean isUpdated() {
        return getHeadId() != null;
    }

    public Commit getHeadId() {
        // The head id is the last path segment, and only for review refs where that slash lies
        // after the prefix and BranchNames.isCommitId accepts the segment;
        // "refs/review/branches/abc" has no head id whatever abc is.
        int slash = fullName.lastIndexOf('/');
        String id = fullName.substring(slash + 1);
        return fullName.startsWith(REVIEW) && slash > REVIEW.length() && BranchNames.isCommitId(id) ? new Commit(id) : null;
    }

    public String getRoot() {
        if (!fullName.startsWith(REVIEW)) {
            return null;
        }
        // An updated ref "refs/review/branches/team/<id>" has root "team"; otherwise everything
        // after the prefix is the root.
        return isUpdated() ? fullName.substring(REVIEW.length(), fullName.lastIndexOf('/')) : fullName.substring(REVIEW.length());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Branch && ((Branch) o).fullName.equals(fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }
}
