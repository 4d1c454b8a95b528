/*
 * Opens a Connection for a location, wrapping checked and unchecked IO failures in a
 * RemoteException that keeps the underlying cause.
 */
package norterex;

import java.io.IOException;

public final class RemoteFactory {
    public Connection open(RepoLocation location) throws RemoteException {
        try {
            return Connection.open(location);
        } catch (IOException e) {
            throw new RemoteException(e);
        } catch (IoRuntimeException e) {
            throw new RemoteException(e.getCause());
        }
    }
}
