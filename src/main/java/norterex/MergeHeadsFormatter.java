package norterex;

import java.util.function.Function;

/** Shows a merge head as its abbreviated id. */
final class MergeHeadsFormatter implements Function<Commit, String> {
    MergeHeadsFormatter(RepositoryNodeRenderer renderer, RepositoryState state) {
    }

    @Override
    public String apply(Commit commit) {
        return CommitFormat.format(commit);
    }
}
