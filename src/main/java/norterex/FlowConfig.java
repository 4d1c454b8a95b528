/*
 * Reads the gitflow section of the repository config and tells whether a branch belongs to the
 * git-flow scheme. Branch prefixes default to the kind plus a slash, and the remote defaults to
 * origin.
 */
package norterex;

import org.eclipse.jgit.lib.Config;

/** The git-flow settings ({@code gitflow.*}) that {@code git flow init} writes. */
public final class FlowConfig {
    private final Config config;
    private final String master, develop;

    private FlowConfig(Config config, String master, String develop) {
        this.config = config;
        this.master = master;
        this.develop = develop;
    }

    /** Null unless the develop branch is configured (git flow's branches: master is optional here). */
    public static FlowConfig fromQuery(ReviewQuery q) {
        Config config = q.getRepository().getConfig();
        // Both names may be null when the keys are absent from the config.
        String master = config.getString("gitflow", "branch", "master"), develop = config.getString("gitflow", "branch", "develop");
        return develop == null ? null : new FlowConfig(config, master, develop);
    }

    public static boolean isFlowBranch(Branch b, FlowConfig c) {
        if (c == null) {
            return false;
        }
        String name = b.getShortName();
        // A null master never equals a name, so without a configured master only develop and the
        // four prefixes match.
        return name.equals(c.master) || name.equals(c.develop) || name.startsWith(c.getFeaturePrefix()) || name.startsWith(c.getReleasePrefix())
            || name.startsWith(c.getHotfixPrefix()) || name.startsWith(c.getSupportPrefix());
    }

    public String getFeaturePrefix() {
        return prefix("feature");
    }

    public String getReleasePrefix() {
        return prefix("release");
    }

    public String getHotfixPrefix() {
        return prefix("hotfix");
    }

    public String getSupportPrefix() {
        return prefix("support");
    }

    public RepositoryRef getRemote() {
        // Reads the key gitflow.origin, which has no subsection.
        String name = config.getString("gitflow", null, "origin");
        return new RepositoryRef(name != null ? name : "origin");
    }

    public Branch getDefaultTargetBranch() {
        return Branch.forLocalName(develop);
    }

    private String prefix(String kind) {
        String prefix = config.getString("gitflow", "prefix", kind);
        // Example: with no gitflow.prefix.feature key, the feature prefix is "feature/".
        return prefix != null ? prefix : kind + "/";
    }
}
