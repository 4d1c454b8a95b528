/*
 * Checks the remotes of one repository with ls-remote, without fetching. It stages in the cache
 * how many remote heads differ from the local tracking refs, and the commits between the current
 * branch and its upstream. A first poll runs without credentials and records each remote that
 * asked for them in the session's needsCredentials set. A later pollWithCredentials then polls
 * only those remotes. Results are only staged; the cache publishes them on release.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;

/** Polls the remotes of one repository (ls-remote) and stages the results in the cache. */
public final class RepoFetcher {
    private RepoFetcher() {
    }

    public static void poll(File dir, RemoteSession s, RepositoryCache cache, Runnable token) throws RemoteException {
        run(dir, s, null, cache, token);
    }

    public static void pollWithCredentials(File dir, RemoteSession s, Credentials c, RepositoryCache cache, Runnable token) throws RemoteException {
        run(dir, s, c.provider(), cache, token);
    }

    private static void run(File dir, RemoteSession s, CredentialsProvider provider, RepositoryCache cache, Runnable token) throws RemoteException {
        Connection connection = s.open(dir);
        try {
            Repository repo = connection.getReviewQuery().getRepository();
            String fullBranch = repo.getFullBranch();
            // The upstream is looked up only when HEAD is on a local branch; a detached HEAD gives
            // null, so no branch info is staged.
            String upstream = fullBranch != null && fullBranch.startsWith("refs/heads/") ? new BranchConfig(repo.getConfig(), Repository.shortenRefName(fullBranch)).getTrackingBranch() : null;
            for (RemoteConfig remote : RemoteConfig.getAllRemoteConfigs(repo.getConfig())) {
                // Without a provider every remote is polled. With one, only the remotes that an
                // earlier poll without credentials marked are polled.
                if (provider == null || s.needsCredentials.contains(remote.getName())) {
                    pollRemote(dir, repo, remote.getName(), upstream, s, provider, cache, token);
                }
            }
            ObjectId head = repo.resolve(fullBranch != null ? fullBranch : "HEAD");
            ObjectId up = upstream != null ? repo.resolve(upstream) : null;
            // When either side does not resolve, nothing is staged, and whatever the cache already
            // holds stays.
            if (head != null && up != null) {
                try (RevWalk walk = new RevWalk(repo)) {
                    // The first list holds head's commits missing from the upstream, the second
                    // the upstream's commits missing from head.
                    cache.setBranchInfo(dir, Branch.fromName(fullBranch), BranchInfo.of(Branch.fromName(upstream), commits(walk, head, up), commits(walk, up, head)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RemoteException(e);
        } finally {
            s.close(connection);
        }
    }

    /**
     * Reset clears the previous marks, so one walk serves both directions. Example: head three
     * commits past the merge base and upstream one past gives lists of three and one.
     */
    private static List<Commit> commits(RevWalk walk, ObjectId from, ObjectId without) throws IOException {
        walk.reset();
        walk.markStart(walk.parseCommit(from));
        walk.markUninteresting(walk.parseCommit(without));
        List<Commit> commits = new ArrayList<>();
        for (RevCommit c : walk) {
            commits.add(new Commit(c.name()));
        }
        return commits;
    }

    private static void pollRemote(File dir, Repository repo, String name, String upstream, RemoteSession s, CredentialsProvider provider, RepositoryCache cache, Runnable token) throws RemoteException, IOException {
        AskRecorder recorder = new AskRecorder(provider);
        Collection<Ref> heads;
        try {
            // Only branch heads are listed, with a 30-second transport timeout, and the recorder
            // wrapped around the provider.
            heads = Git.wrap(repo).lsRemote().setRemote(name).setHeads(true).setTimeout(30).setCredentialsProvider(recorder).call();
        } catch (TransportException e) {
            // A remote that asked for credentials while none were supplied is marked and skipped
            // instead of failing, so the other remotes are still polled.
            if (recorder.asked && provider == null) {
                s.needsCredentials.add(name);
                return;
            }
            // Credentials were supplied and still failed: the token callback runs before the error
            // is rethrown.
            if (recorder.asked) {
                token.run();
            }
            throw new RemoteException(e);
        } catch (GitAPIException e) {
            throw new RemoteException(e);
        }
        int changed = 0;
        boolean upChanged = false;
        // Each remote head is compared with its tracking ref; a missing tracking ref counts as
        // changed. Example: remote main equal, remote dev with no local ref gives changed 1.
        for (Ref ref : heads) {
            String tracking = "refs/remotes/" + name + "/" + Repository.shortenRefName(ref.getName());
            Ref local = repo.exactRef(tracking);
            if (local == null || !ref.getObjectId().equals(local.getObjectId())) {
                changed++;
                // Set only when a changed ref is the current branch's upstream.
                upChanged |= tracking.equals(upstream);
            }
        }
        // Added to the cache's counts, not replacing them, so all remotes of one poll sum until
        // release.
        cache.addRemotePoll(dir, changed, upChanged);
    }

    /** Records whether the transport asked for credentials. */
    private static final class AskRecorder extends CredentialsProvider {
        /**
         * Null during a poll without credentials.
         */
        private final CredentialsProvider delegate;
        boolean asked;

        AskRecorder(CredentialsProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isInteractive() {
            // Never interactive, so the transport doesn't expect a user to answer a prompt.
            return false;
        }

        @Override
        public boolean supports(CredentialItem... items) {
            // With no delegate, support is claimed so that the transport calls get and the request
            // is recorded.
            return delegate == null || delegate.supports(items);
        }

        @Override
        public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
            // The request is recorded before answering. Without a delegate, get returns false and
            // the transport then fails.
            asked = true;
            return delegate != null && delegate.get(uri, items);
        }
    }
}
