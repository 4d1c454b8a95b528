package norterex;

import java.io.IOException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/** Ancestor checks that can be cancelled. */
public final class Ancestry {
    private Ancestry() {
    }

    /**
     * True when ancestor is reachable from descendant; an unknown commit gives false. The callers
     * name the later commit first: isAncestor(localTarget, remoteTarget) means the local contains it.
     */
    public static boolean isAncestor(RevisionSpec descendant, RevisionSpec ancestor, ReviewQuery q, ResponseHandler h) throws CancelledException {
        Commit from = q.find(descendant), target = q.find(ancestor);
        if (from == null || target == null) {
            return false;
        }
        ObjectId targetId = ObjectId.fromString(target.getId());
        try (RevWalk walk = new RevWalk(q.getRepository())) {
            walk.markStart(walk.parseCommit(ObjectId.fromString(from.getId())));
            int count = 0;
            for (RevCommit commit : walk) {
                if (commit.equals(targetId)) {
                    return true;
                }
                if (++count % 1000 == 0) {
                    Cancellation.checkCancelled(h);
                }
            }
            return false;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
