/*
 * Reads what one list row shows, off the UI thread: the row type, the working state when readable,
 * and the gitweb description as a note. Ahead and behind states combine that snapshot with the
 * cache's poll results, looked up again on each call, so they follow later releases without a new
 * read.
 */
package norterex;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;

/** One row of the repositories list, read off the UI thread. */
public final class RepositoryRow {
    private final Repository repository;
    private final RepositoryCache cache;
    private final RepositoryType type;
    private final RepositoryState state;
    private final String note;

    private RepositoryRow(Repository repository, RepositoryCache cache, RepositoryType type, RepositoryState state, String note) {
        this.repository = repository;
        this.cache = cache;
        this.type = type;
        this.state = state;
        this.note = note;
    }

    /**
     * Checks run in order: disabled first, then a missing directory, then opening. Only DEFAULT
     * rows read the full working state; the others get an empty state.
     */
    public static RepositoryRow read(Repository r, RepositoryCache c) {
        File dir = r.getDir();
        RepositoryType type = RepositoryType.DEFAULT;
        String note = "";
        if (!r.isEnabled()) {
            type = RepositoryType.DISABLED;
        } else if (!dir.exists()) {
            type = RepositoryType.MISSING;
        } else {
            try (Git git = Git.open(dir)) {
                String description = git.getRepository().getGitwebDescription();
                // git init writes a placeholder description: that is no note
                note = description != null && !description.startsWith("Unnamed repository;") ? description : "";
            } catch (IOException e) {
                type = RepositoryType.UNREADABLE;
            }
        }
        // An unreadable directory is never read again here; its state stays empty.
        return new RepositoryRow(r, c, type, type == RepositoryType.DEFAULT ? RepositoryState.read(dir) : RepositoryState.unknown(dir), note);
    }

    public RepositoryType getType() {
        return type;
    }

    public Repository getRepository() {
        return repository;
    }

    public RepositoryState getState() {
        return state;
    }

    public SyncState getAheadState() {
        // Non-DEFAULT rows return before the empty state is queried.
        if (type != RepositoryType.DEFAULT) {
            return SyncState.CLEAN;
        }
        if (state.hasConflicts()) {
            return SyncState.CONFLICTED;
        }
        // create is false so rendering never adds cache entries.
        NodeInfo info = cache.getInfo(repository, false);
        // A bare repository ignores its working state; it shows as modified only when the cache
        // holds commits ahead.
        if ((repository.getKind() == RepoKind.LOCAL && !state.isClean()) || (info != null && info.getCommitCount() > 0)) {
            return SyncState.MODIFIED;
        }
        return SyncState.CLEAN;
    }

    public SyncState getBehindState() {
        NodeInfo info = cache.getInfo(repository, false);
        // Without a poll result the row counts as clean.
        if (type != RepositoryType.DEFAULT || info == null) {
            return SyncState.CLEAN;
        }
        return info.hasConflicts() ? SyncState.CONFLICTED : info.getBehindCount() > 0 ? SyncState.MODIFIED : SyncState.CLEAN;
    }

    public String getNote() {
        return note;
    }

    public String getDetailText() {
        return repository.getDir().getName();
    }

    /**
     * A new location on each call, so its branch model and listeners are not kept between calls.
     */
    public RepoLocation getLocator() {
        return new RepoLocation(repository.getDir());
    }
}
