package norterex;

import java.io.IOException;

/**
 * Opens connections for the jobs of one queue.
 */
public final class SessionHandle {

    public Connection open(RepoLocation location) {
        try {
            return Connection.open(location);
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
