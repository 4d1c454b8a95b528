/*
 * Tests whether a commit changes the filter's path by walking the commit's tree against its first
 * parent's tree with JGit. The repository and both walks are opened on each call and closed on
 * return.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/** The tested commit changes the filter's path (a file, or anything in a folder) against its first parent. */
public final class PathMatcher {
    private PathMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        // Slashes are stripped at both ends, so "/src/main/" becomes "src/main", which PathFilter
        // matches as that file or anything below it.
        String filter = options.getFilter().trim().replaceAll("^/+|/+$", "");
        Commit commit = options.getCommit();
        if (commit == null || filter.isEmpty()) {
            return false;
        }
        try (Git git = Git.open(location.getDirectory()); RevWalk walk = new RevWalk(git.getRepository());
             TreeWalk tree = new TreeWalk(git.getRepository())) {
            RevCommit revCommit = walk.parseCommit(ObjectId.fromString(commit.getId()));
            if (revCommit.getParentCount() > 0) {
                tree.addTree(walk.parseCommit(revCommit.getParent(0)).getTree());
            } else {
                // A root commit is compared with an empty tree, so each file it contains counts as
                // changed.
                tree.addTree(new EmptyTreeIterator());
            }
            tree.addTree(revCommit.getTree());
            tree.setRecursive(true);
            // ANY_DIFF drops entries that are the same in both trees, and recursion lets a folder
            // filter reach files, so any entry left is a change.
            tree.setFilter(AndTreeFilter.create(PathFilter.create(filter), TreeFilter.ANY_DIFF));
            return tree.next();
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
