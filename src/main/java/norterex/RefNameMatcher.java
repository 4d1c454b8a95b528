package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;

/** The filter names a ref. */
public final class RefNameMatcher {
    private RefNameMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        String filter = options.getFilter().trim();
        if (filter.isEmpty()) {
            return false;
        }
        try (Git git = Git.open(location.getDirectory())) {
            return git.getRepository().findRef(filter) != null;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
