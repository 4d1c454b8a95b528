package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** The remote names an operation looks at; {@link #ALL} takes every remote. */
public final class RemoteScope {
    public static final RemoteScope ALL = new RemoteScope(null);

    private final Set<String> names;

    public RemoteScope(Collection<String> names) {
        this.names = names == null ? null : new HashSet<>(names);
    }

    public boolean contains(String name) {
        return names == null || names.contains(name);
    }
}
