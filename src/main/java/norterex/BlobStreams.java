/*
 * Finds a path in a tree with JGit's TreeWalk.forPath and opens that blob's content as a stream.
 * The walk is closed on return, while the returned stream stays open for the caller to close.
 */
package norterex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Opens the content of a file in a tree.
 */
final class BlobStreams {

    private BlobStreams() {
    }

    static InputStream open(FileEntry file, ObjectId tree, Repository repository) throws IOException {
        try (TreeWalk walk = TreeWalk.forPath(repository, file.getPath(), tree)) {
            // forPath gives null when the path is not in the tree, reported as
            // FileNotFoundException with the path.
            if (walk == null)
                throw new FileNotFoundException(file.getPath());
            return repository.open(walk.getObjectId(0), Constants.OBJ_BLOB).openStream();
        }
    }
}
