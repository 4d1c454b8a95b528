package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/** The filter names a path in HEAD's tree. */
public final class PathMatcher {
    private PathMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        String filter = options.getFilter().trim();
        if (filter.isEmpty()) {
            return false;
        }
        try (Git git = Git.open(location.getDirectory())) {
            Repository repo = git.getRepository();
            ObjectId head = repo.resolve("HEAD");
            if (head == null) {
                return false;
            }
            try (RevWalk walk = new RevWalk(repo); TreeWalk tree = TreeWalk.forPath(repo, filter, walk.parseCommit(head).getTree())) {
                return tree != null;
            }
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
