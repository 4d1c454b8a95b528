/*
 * Collects the configured remotes of a repository that a RemoteScope admits, in config order, each
 * with its first URI or null. find matches remotes with RepositoryRef.sameRemote. getTracking
 * reads the branch's remote and merge keys, resolves the tracked ref through that set and checks
 * whether it exists.
 */
package norterex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;

/** The configured remotes of a repository within a scope. */
public final class RemoteSet {
    private final List<RepositoryRef> remotes;
    private final Config config;
    private final Repository repository;

    private RemoteSet(List<RepositoryRef> remotes, Config config, Repository repository) {
        this.remotes = remotes;
        this.config = config;
        this.repository = repository;
    }

    public static RemoteSet of(ReviewQuery q, RemoteScope s) {
        Config config = q.getRepository().getConfig();
        List<RepositoryRef> remotes = new ArrayList<>();
        try {
            for (RemoteConfig remote : RemoteConfig.getAllRemoteConfigs(config)) {
                if (s.contains(remote.getName())) {
                    remotes.add(new RepositoryRef(remote.getName(), remote.getURIs().isEmpty() ? null : remote.getURIs().get(0).toString()));
                }
            }
        } catch (URISyntaxException e) {
            // A malformed remote URI in the config surfaces as an UnexpectedException.
            throw new UnexpectedException(e);
        }
        return new RemoteSet(remotes, config, q.getRepository());
    }

    public List<RepositoryRef> getRemotes() {
        return remotes;
    }

    public RepositoryRef find(RepositoryRef r) {
        for (RepositoryRef remote : remotes) {
            if (RepositoryRef.sameRemote(remote, r)) {
                return remote;
            }
        }
        return null;
    }

    /** Null unless b is a local branch with tracking configuration; notes whether the tracked ref exists. */
    public TrackingInfo getTracking(Branch b) {
        if (!b.isLocal()) {
            return null;
        }
        String remote = config.getString("branch", b.getShortName(), "remote");
        // Only when both keys are absent is there no tracking info at all.
        if (remote == null && config.getString("branch", b.getShortName(), "merge") == null) {
            return null;
        }
        BranchConfig branchConfig = new BranchConfig(config, b.getShortName());
        Branch tracked = null;
        // Remote "." means this repository, so the merge ref is the tracked branch: merge
        // refs/heads/main tracks local main.
        if (".".equals(remote)) {
            tracked = branchConfig.getMerge() == null ? null : Branch.fromName(branchConfig.getMerge());
        } else if (remote != null && find(new RepositoryRef(remote)) != null) {
            // JGit maps the merge ref through the remote's fetch refspec, e.g. refs/heads/main on
            // origin becomes refs/remotes/origin/main with the default refspec.
            String trackingBranch = branchConfig.getRemoteTrackingBranch();
            tracked = trackingBranch == null ? null : Branch.fromName(trackingBranch);
        }
        try {
            // The exists flag is true only when exactRef finds the tracked full name.
            return new TrackingInfo(tracked, tracked != null && repository.exactRef(tracked.getFullName()) != null);
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }
}
