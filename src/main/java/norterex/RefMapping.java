package norterex;

import org.eclipse.jgit.transport.RefSpec;

/** Builds refspecs; an empty source deletes the destination. */
public final class RefMapping {
    private RefMapping() {
    }

    public static RefSpec of(String source, String destination, boolean force) {
        return new RefSpec((force ? "+" : "") + source + ":" + destination);
    }
}
