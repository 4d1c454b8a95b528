/*
 * Chooses merge or rebase for a pull request by trying branch.<target>.rebase, then pull.rebase,
 * then branch.autoSetupRebase, and returns MERGE when none of them applies.
 */
package norterex;

import org.eclipse.jgit.lib.Config;

/** Picks merge or rebase from the Git configuration, as {@code git pull} would. */
public final class MergeFactory {
    private final Config config;
    private final RepositoryRef remote;

    private MergeFactory(Config config, RepositoryRef remote) {
        this.config = config;
        this.remote = remote;
    }

    public static MergeFactory resolve(Config config, RepositoryRef remote) {
        return new MergeFactory(config, remote);
    }

    public MergeKind resolve(Branch source, Branch target) {
        String rebase = config.getString("branch", target.getShortName(), "rebase");
        if (rebase == null) {
            rebase = config.getString("pull", null, "rebase");
        }
        if (rebase != null) {
            // Any set value except a false spelling gives REBASE, so "true" or "interactive"
            // rebase; the check ignores case, so "Off" gives MERGE.
            return rebase.matches("(?i)false|no|off|0") ? MergeKind.MERGE : MergeKind.REBASE;
        }
        String autoSetup = config.getString("branch", null, "autoSetupRebase");
        // "remote" counts only when a remote was given and its name equals the source branch's
        // remote name.
        if ("always".equals(autoSetup)
            || "remote".equals(autoSetup) && remote != null && remote.getName().equals(source.getRemoteName())
            || "local".equals(autoSetup) && source.isLocal()) {
            return MergeKind.REBASE;
        }
        return MergeKind.MERGE;
    }
}
