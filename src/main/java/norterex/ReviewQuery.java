/*
 * Wraps one JGit Repository for reading: resolving specs to commits, the current branch, annotated
 * tags, the configured committer and the remote to use. getCurrentBranch feeds getMainBranch and
 * getRemote, and find backs isReviewable and getCommit. An IOException from JGit is rethrown
 * unchecked as IoRuntimeException, while a missing object in find gives null.
 */
package norterex;

import java.io.IOException;
import java.util.Set;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.UserConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/** Read-only queries on one JGit repository. */
public final class ReviewQuery {
    private final Repository repository;

    ReviewQuery(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public Repository getRefs() {
        return repository;
    }

    /** The commit the spec names, read; null when it names none. */
    public Commit find(RevisionSpec s) {
        try (RevWalk walk = new RevWalk(repository)) {
            // Appending ^{commit} peels an annotated tag down to its commit; resolve gives null
            // when the spec matches nothing.
            ObjectId id = repository.resolve(s.getSpec() + "^{commit}");
            return id == null ? null : Commit.from(walk.parseCommit(id));
        } catch (MissingObjectException e) {
            return null;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public boolean isReviewable(Commit c) {
        // A commit counts only when its spec resolves and its object can be read, so a missing
        // object gives false.
        return find(c) != null;
    }

    /** The branch a symbolic HEAD names (also when unborn); null when HEAD is detached. */
    public Branch getCurrentBranch() {
        try {
            Ref head = repository.exactRef(Constants.HEAD);
            // getTarget gives the ref HEAD points to, e.g. refs/heads/main, from which the branch
            // is built.
            return head != null && head.isSymbolic() ? Branch.fromName(head.getTarget().getName()) : null;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public Branch getMainBranch() {
        Branch current = getCurrentBranch();
        // Detached HEAD falls back to HEAD itself.
        return current != null ? current : Branch.HEAD;
    }

    public Commit getCommit() {
        return find(Branch.HEAD);
    }

    public Commit describe(RevCommit parsed) {
        return Commit.from(parsed);
    }

    public static RevTag findTag(Branch tag, RevWalk w, Repository r) {
        try {
            Ref ref = r.exactRef(tag.getFullName());
            // Only an annotated tag parses to a RevTag; a lightweight tag points straight at a
            // commit and yields null here.
            RevObject object = ref == null ? null : w.parseAny(ref.getObjectId());
            if (!(object instanceof RevTag)) {
                return null;
            }
            // parseAny may leave the tag body unparsed; parseBody loads it so callers can read the
            // tagger and message.
            w.parseBody(object);
            return (RevTag) object;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    /** The configured committer, now; null when name or email is unset. */
    public ItemContext getItemContext() {
        UserConfig user = repository.getConfig().get(UserConfig.KEY);
        // Implicit means JGit derived the value from the system rather than from user.name or
        // user.email in the config; then no context is returned.
        if (user.isCommitterNameImplicit() || user.isCommitterEmailImplicit()) {
            return null;
        }
        return ItemContext.fromIdent(new PersonIdent(user.getCommitterName(), user.getCommitterEmail()));
    }

    /** The current branch's remote, else origin, else the only remote; null otherwise. */
    public RepositoryRef getRemote() {
        Set<String> remotes = repository.getRemoteNames();
        Branch current = getCurrentBranch();
        // Reads branch.<short name>.remote; e.g. for branch main with remote = upstream, upstream
        // is chosen if it is a configured remote.
        String name = current == null ? null : repository.getConfig().getString("branch", current.getShortName(), "remote");
        if (name != null && remotes.contains(name)) {
            return remoteOf(name);
        }
        if (remotes.contains(Constants.DEFAULT_REMOTE_NAME)) {
            return remoteOf(Constants.DEFAULT_REMOTE_NAME);
        }
        // With several remotes and none chosen, e.g. upstream and fork but no origin, the choice
        // is ambiguous and null is returned.
        return remotes.size() == 1 ? remoteOf(remotes.iterator().next()) : null;
    }

    private RepositoryRef remoteOf(String name) {
        // The url is null when the remote's config section has none.
        return new RepositoryRef(name, repository.getConfig().getString("remote", name, "url"));
    }
}
