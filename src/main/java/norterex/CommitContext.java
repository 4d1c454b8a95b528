package norterex;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * A walk over a repository's commits, through which commits are read.
 */
class CommitContext extends RevWalk {

    CommitContext(Repository repository) {
        super(repository);
    }
}
