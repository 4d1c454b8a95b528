/*
 * Collects start and target commit ids, then run walks the ancestry of all starts through one JGit
 * RevWalk and stops at the first target it meets. isReachable is the one-shot form for a single
 * start and target. Starts and targets accumulate across calls until the walker is discarded.
 */
package norterex;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/** Walks from start commits and tells whether a target commit is met. */
public final class CommitWalker {
    private final ReviewQuery query;
    private final Set<ObjectId> starts = new HashSet<>(), targets = new HashSet<>();

    public CommitWalker(ReviewQuery q) {
        this.query = q;
    }

    public static boolean isReachable(Commit start, Commit target, ReviewQuery q, WalkMode m) {
        CommitWalker walker = new CommitWalker(q);
        walker.addStart(start);
        walker.addTarget(target);
        return walker.run(m);
    }

    public void addStart(Commit c) {
        // ObjectId.fromString needs a full 40-character hex id and throws on anything else.
        starts.add(ObjectId.fromString(c.getId()));
    }

    public void addTarget(Commit c) {
        targets.add(ObjectId.fromString(c.getId()));
    }

    /** True once a target is met walking all parents from the starts (the starts included). */
    public boolean run(WalkMode m) {
        // try-with-resources releases the walk's resources on every exit, including the early
        // return.
        try (RevWalk walk = new RevWalk(query.getRepository())) {
            for (ObjectId start : starts) {
                walk.markStart(walk.parseCommit(start));
            }
            for (RevCommit commit : walk) {
                // RevCommit extends ObjectId and ObjectId equality compares the id bytes, so a
                // walked commit matches a target set built from plain ids.
                if (targets.contains(commit)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
