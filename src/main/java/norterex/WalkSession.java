package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;

/** An open repository and commit walk, for reading the commits of refs. */
public final class WalkSession implements AutoCloseable {
    private final Git git;
    private final CommitContext walk;

    private WalkSession(Git git) {
        this.git = git;
        this.walk = new CommitContext(git.getRepository());
    }

    public static WalkSession open(RepoLocation location) throws IOException {
        return new WalkSession(Git.open(location.getDirectory()));
    }

    /** The commit the ref points to (tags peeled), or null when the ref or its commit is missing. */
    public Commit commitOf(Branch branch) {
        try {
            Repository repo = git.getRepository();
            Ref ref = repo.exactRef(branch.getFullName());
            if (ref == null) {
                return null;
            }
            RevObject object = walk.peel(walk.parseAny(ref.getObjectId()));
            return object instanceof RevCommit ? Commit.from((RevCommit) object, walk) : null;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    @Override
    public void close() {
        walk.close();
        git.close();
    }
}
