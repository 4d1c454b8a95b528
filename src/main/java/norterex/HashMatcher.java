package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectReader;

/** The filter names an existing object by (abbreviated) hash. */
public final class HashMatcher {
    private HashMatcher() {
    }

    public static boolean matches(RepoLocation location, FilterOptions options) {
        String filter = options.getFilter().trim();
        if (!filter.matches("[0-9a-fA-F]{4,40}")) {
            return false;
        }
        try (Git git = Git.open(location.getDirectory()); ObjectReader reader = git.getRepository().newObjectReader()) {
            return !reader.resolve(AbbreviatedObjectId.fromString(filter.toLowerCase())).isEmpty();
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
