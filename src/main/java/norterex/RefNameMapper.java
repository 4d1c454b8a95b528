/*
 * Maps refs/review/remotes/origin/x or refs/remotes/origin/x to the remote "origin", taking the
 * segment up to the next slash. Any other ref maps to a remote named by its display name.
 */
package norterex;

import java.util.function.Function;

/** The remote a review-database or remote-tracking ref belongs to. */
public enum RefNameMapper implements Function<Branch, RepositoryRef> {
    INSTANCE;

    @Override
    public RepositoryRef apply(Branch ref) {
        String name = ref.getFullName();
        for (String prefix : new String[] {"refs/review/remotes/", "refs/remotes/"}) {
            int end = name.indexOf('/', prefix.length());
            if (name.startsWith(prefix) && end > 0) {
                return new RepositoryRef(name.substring(prefix.length(), end));
            }
        }
        return new RepositoryRef(ref.getDisplayName());
    }
}
