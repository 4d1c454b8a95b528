package norterex;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.transport.CredentialsProvider;

/**
 * How one update reaches a repository: either a new connection per open (with the background
 * credentials) or one bound connection that the caller owns.
 */
public final class RemoteSession {
    private final RemoteFactory factory;
    private final Credentials credentials;
    private final Connection bound;
    /** Remotes that asked for credentials during the anonymous poll. */
    public final Set<String> needsCredentials = ConcurrentHashMap.newKeySet();

    private RemoteSession(RemoteFactory factory, Credentials credentials, Connection bound) {
        this.factory = factory;
        this.credentials = credentials;
        this.bound = bound;
    }

    public static RemoteSession create(RemoteFactory factory, Credentials credentials) {
        return new RemoteSession(factory, credentials, null);
    }

    public static RemoteSession create(Connection connection) {
        return new RemoteSession(null, null, connection);
    }

    public Connection open(File dir) throws RemoteException {
        return bound != null ? bound : factory.open(new RepoLocation(dir));
    }

    public void close(Connection connection) {
        if (connection != bound) {
            connection.close();
        }
    }

    public CredentialsProvider credentialsProvider() {
        return credentials != null ? credentials.provider() : null;
    }
}
