/*
 * Names a remote. Equality, hash, text and every name-like getter come from the name alone, and
 * the URL plays no part in them.
 */
package norterex;

/** A Git remote by name, with its URL when known. */
public final class RepositoryRef {
    private final String name, url;

    public RepositoryRef(String name) {
        this(name, null);
    }

    public RepositoryRef(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public static boolean sameRemote(RepositoryRef a, RepositoryRef b) {
        // False when either ref is null, both null included.
        return a != null && b != null && a.name.equals(b.name);
    }

    public String getName() {
        return name;
    }

    public String getRemoteName() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // Two refs with the same name and different URLs are equal.
        return o instanceof RepositoryRef && ((RepositoryRef) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
