/*
 * Fetches every configured remote of one repository through a connection from the remote session,
 * and records the fetch time in the cache first. Remotes are fetched one after another. The first
 * failure ends the loop and is rethrown as a RemoteException. The connection is handed back to the
 * session in every case.
 */
package norterex;

import java.io.File;
import java.net.URISyntaxException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.TagOpt;

/** Background fetch of every remote of one repository. */
public final class RepoCloner {
    private RepoCloner() {
    }

    public static void fetchAll(RepoLocation location, boolean tags, boolean prune, RemoteSession s, RepositoryCache cache) throws RemoteException {
        File dir = location.getDirectory();
        // Stamped before the connection opens, so the fetch time is set even when opening or a
        // fetch fails.
        cache.setFetched(dir);
        Connection connection = s.open(dir);
        try {
            Repository repo = connection.getReviewQuery().getRepository();
            for (RemoteConfig remote : RemoteConfig.getAllRemoteConfigs(repo.getConfig())) {
                // With tags false only tags pointing into fetched history follow; prune drops
                // tracking refs whose branch is gone on the remote.
                Git.wrap(repo).fetch().setRemote(remote.getName()).setTagOpt(tags ? TagOpt.FETCH_TAGS : TagOpt.AUTO_FOLLOW)
                        .setRemoveDeletedRefs(prune).setCredentialsProvider(s.credentialsProvider()).call();
            }
        } catch (GitAPIException | URISyntaxException e) {
            throw new RemoteException(e);
        } finally {
            s.close(connection);
        }
    }
}
