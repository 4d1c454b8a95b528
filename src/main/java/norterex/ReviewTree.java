/*
 * Builds, through read, one item per commit reachable from the repository's head and remote branch
 * refs, walking by commit time with the newest first, and keeps the items in that order. As a
 * ReviewListener, forCommit serves later lookups and can create items on demand.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.jetbrains.annotations.Nullable;

/**
 * The commits reachable from the local and remote branches, newest first, one item each.
 */
public final class ReviewTree implements ReviewListener {

    private final RepoLocation location;
    private final Set<ReviewEntry> refs = new LinkedHashSet<>();
    private final Map<Commit, TreeItem> items = new LinkedHashMap<>();

    public ReviewTree(RepoLocation location) {
        this.location = location;
    }

    public static ReviewTree read(RepoLocation location, Connection connection) throws RemoteException {
        ReviewTree tree = new ReviewTree(location);
        Repository repository = connection.getReviewQuery().getRepository();
        List<ReviewEntry> heads = new ArrayList<>();
        List<ReviewEntry> remotes = new ArrayList<>();
        RefLists.collect(null, heads, remotes, repository);
        // Heads go in before remotes, and the set drops an entry equal to one already present.
        tree.refs.addAll(heads);
        tree.refs.addAll(remotes);
        try (CommitContext walk = new CommitContext(repository)) {
            // Commit-time descending order makes getItems newest first.
            walk.sort(RevSort.COMMIT_TIME_DESC);
            for (ReviewEntry entry : tree.refs) {
                // Every ref tip is a start, so shared history is walked once; each entry needs a
                // non-null revision.
                walk.markStart(walk.parseCommit(ObjectId.fromString(entry.getRevision().getId())));
            }
            for (RevCommit commit : walk) {
                // create is true so each walked commit is stored, once each because the walk
                // yields every commit once.
                tree.forCommit(Commit.from(commit, walk), true);
            }
        } catch (IOException e) {
            throw new RemoteException(e);
        }
        return tree;
    }

    @Override
    public TreeItem forCommit(Commit commit, boolean create) {
        TreeItem item = items.get(commit);
        if (item == null) {
            item = new TreeItem(commit);
            // Without create the new item is returned but not stored, so a later call builds
            // another one.
            if (create) {
                items.put(commit, item);
            }
        }
        return item;
    }

    /**
     * The head and remote branch entries the tree was read from.
     */
    public Set<ReviewEntry> getRefs() {
        return refs;
    }

    public List getItems() {
        // A copy in walk order; changing it leaves the tree unchanged.
        return new ArrayList<>(items.values());
    }

    @Nullable
    public TreeItem findItem(Commit commit) {
        return items.get(commit);
    }

    public RepoLocation getRepoLocation() {
        return location;
    }
}
