/*
 * True only when the trimmed filter resolves through Repository.findRef to a ref whose peeled
 * commit id equals the option's commit. A null commit or blank filter gives false. The repository
 * is opened and closed on each call.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/** The filter names a ref (full or short, as Git resolves it) that points to the tested commit. */
public final class RefNameMatcher {
    private RefNameMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        String filter = options.getFilter().trim();
        Commit commit = options.getCommit();
        if (commit == null || filter.isEmpty()) {
            return false;
        }
        try (Git git = Git.open(location.getDirectory())) {
            Repository repo = git.getRepository();
            Ref ref = repo.findRef(filter);
            ObjectId target = ref == null ? null : repo.resolve(ref.getName() + "^{commit}");
            // The resolved id's hex name is compared as a string with the commit's id.
            return target != null && target.getName().equals(commit.getId());
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
