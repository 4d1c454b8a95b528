/*
 * Holds one netrc-based JGit credentials provider and returns that same instance on each call.
 */
package norterex;

import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.NetRCCredentialsProvider;

/** Credentials for background fetches, from ~/.netrc. */
public final class Credentials {
    private final CredentialsProvider provider = new NetRCCredentialsProvider();

    public CredentialsProvider provider() {
        return provider;
    }
}
