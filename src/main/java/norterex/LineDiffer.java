package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Line diffs and the line history of one file: which commit last changed each line of HEAD's
 * version.
 */
final class LineDiffer {

    private LineMatrix first;

    LineMatrix createMatrix(Revision revision, FileEntry file) {
        LineMatrix matrix = new LineMatrix(revision);
        if (first == null)
            first = matrix;
        return matrix;
    }

    static List diff(LineText current, LineText previous) {
        List hunks = new ArrayList();
        for (Edit e : new HistogramDiff().diff(RawTextComparator.DEFAULT, previous.raw, current.raw))
            hunks.add(new Hunk(e.getBeginB(), e.getEndB() - 1, e.getBeginA(), e.getEndA() - 1));
        return hunks;
    }

    static LineText readText(InputStream in) throws IOException {
        return TextReader.read(in, new byte[0]);
    }

    /**
     * Walks the file's first-parent history from HEAD back and returns HEAD's line matrix, each
     * line stamped with the commit that last changed it (null for lines a merge brought in).
     */
    static LineMatrix history(Repository repository, FileEntry file) throws IOException {
        try (CommitContext walk = new CommitContext(repository)) {
            ObjectId head = repository.resolve("HEAD");
            if (head == null)
                throw new IOException("The repository has no HEAD commit.");
            walk.setFirstParent(true);
            walk.markStart(walk.parseCommit(head));
            LineDiffer differ = new LineDiffer();
            DiffHistory history = new DiffHistory(differ, repository, walk);
            RevCommit pending = null;
            ObjectId pendingBlob = null;
            // Only the oldest commit of each run of equal blobs is processed: it made that version.
            for (RevCommit c : walk) {
                ObjectId blob = blobOf(repository, file.getPath(), c.getTree());
                if (pending != null && !Objects.equals(blob, pendingBlob))
                    history.process(pending, file);
                if (blob == null) {
                    pending = null;
                    break;
                }
                pending = c;
                pendingBlob = blob;
            }
            if (pending != null)
                history.process(pending, file);
            history.finish(true);
            if (differ.first == null)
                throw new IOException("'" + file.getPath() + "' is not in HEAD.");
            differ.first.setBinary(history.isBinary());
            return differ.first;
        }
    }

    private static ObjectId blobOf(Repository repository, String path, RevTree tree) throws IOException {
        try (TreeWalk walk = TreeWalk.forPath(repository, path, tree)) {
            return walk == null ? null : walk.getObjectId(0);
        }
    }
}
