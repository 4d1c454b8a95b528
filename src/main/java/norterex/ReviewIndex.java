package norterex;

import java.util.Collections;
import java.util.Set;

/**
 * What a load of the review database starts from: the remotes it is shared with and the commits of
 * all refs under refs/review/.
 */
public final class ReviewIndex {
    private final Set<RepositoryRef> remotes;
    private final Set<Commit> knownHeads;

    ReviewIndex(Set<RepositoryRef> remotes, Set<Commit> knownHeads) {
        this.remotes = Collections.unmodifiableSet(remotes);
        this.knownHeads = Collections.unmodifiableSet(knownHeads);
    }

    public Set<RepositoryRef> getRemotes() {
        return remotes;
    }

    public Set<Commit> getKnownHeads() {
        return knownHeads;
    }
}
