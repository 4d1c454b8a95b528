/*
 * Names a repository by its directory and reads its git config, committer identity and working
 * state on demand, opening the repository on each call. Each instance owns its branch model and
 * listener list. Listeners are called once on registration and again on each fireChanged. A static
 * helper maps a set of branches to the commits they point to, through a walk session.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.UserConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A repository by its directory; the window's instance also holds the branch model and the
 * listeners told after each job.
 */
public final class RepoLocation {

    private final File dir;
    /**
     * Built per instance; other RepoLocation objects for the same directory, like those
     * RepositoryRow and RepositoryState create, each get their own model.
     */
    private final BranchModel branches = new BranchModel(this);
    /**
     * Copy-on-write lets listeners be added or removed while fireChanged iterates.
     */
    private final List<ChangeListener<RepoLocation>> listeners = new CopyOnWriteArrayList<>();

    public RepoLocation(File dir) {
        this.dir = dir;
    }

    public File getDirectory() {
        return dir;
    }

    /** The repository's git config over the user and system configs, read now. */
    public org.eclipse.jgit.lib.Config getProject() {
        // Resolves the directory as a git dir or a working tree holding .git. setMustExist makes a
        // missing repository throw, rethrown unchecked.
        try (Repository r = new FileRepositoryBuilder().setGitDir(RepositoryCache.FileKey.resolve(dir, FS.DETECTED)).setMustExist(true).build()) {
            return r.getConfig();
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public ItemContext getCurrentUser() {
        UserConfig user = getProject().get(UserConfig.KEY);
        return ItemContext.fromIdent(new PersonIdent(user.getCommitterName(), user.getCommitterEmail()));
    }

    public RepositoryState getSelectedRepository() {
        // Returns null when the directory doesn't resolve to a repository; otherwise reads the
        // full state.
        return RepositoryCache.FileKey.resolve(dir, FS.DETECTED) == null ? null : RepositoryState.read(dir);
    }

    public RepositoryState getRequiredRepository() {
        RepositoryState state = getSelectedRepository();
        if (state == null) {
            throw new IllegalStateException("No repository at " + dir);
        }
        return state;
    }

    public BranchModel getBranches() {
        return branches;
    }

    public void addListener(ChangeListener<RepoLocation> l) {
        listeners.add(l);
        // Called at once so a new listener sees the current state without waiting for the next
        // job.
        l.onChange(this);
    }

    public void fireChanged() {
        for (ChangeListener<RepoLocation> l : listeners) {
            l.onChange(this);
        }
    }

    /** The commits the given branches point to in the walk's repository. */
    public static Set commitsOf(Set refs, WalkSession session) {
        // Branches without a commit in the session are skipped, so the result can be smaller than
        // the input.
        Set commits = new HashSet();
        for (Object ref : refs) {
            Commit commit = session.commitOf((Branch) ref);
            if (commit != null) {
                commits.add(commit);
            }
        }
        return commits;
    }
}
