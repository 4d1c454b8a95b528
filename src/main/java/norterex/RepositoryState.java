/*
 * Reads one repository's working state with JGit in a single pass: operation, status, branch, HEAD
 * commit, merge heads, index lock and the branch status against its upstream. Accessors then
 * derive the operation and sequencer kinds from the stored state without reading again. An unknown
 * snapshot has all fields empty, so its accessors give null or NONE and report it not clean.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/** A snapshot of one repository's working state, read at once with JGit. */
public final class RepositoryState {
    private final File dir;
    /**
     * Null only in the unknown snapshot; both derived kinds test it.
     */
    private org.eclipse.jgit.lib.RepositoryState state;
    private Status status;
    private boolean clean;
    private String fullBranch;
    private Commit commit;
    private final List<Commit> mergeHeads = new ArrayList<>();
    private boolean indexLock;
    private BranchStatus branchStatus;

    private RepositoryState(File dir) {
        this.dir = dir;
    }

    public static RepositoryState read(File dir) {
        RepositoryState s = new RepositoryState(dir);
        try (Git git = Git.open(dir)) {
            Repository repo = git.getRepository();
            s.state = repo.getRepositoryState();
            // A bare repository has no status and counts as clean.
            s.status = repo.isBare() ? null : git.status().call();
            s.clean = s.status == null || s.status.isClean();
            s.fullBranch = repo.getFullBranch();
            ObjectId head = repo.resolve("HEAD");
            if (head != null) {
                try (CommitContext walk = new CommitContext(repo)) {
                    s.commit = Commit.from(walk.parseCommit(head), walk);
                }
            }
            // Bare repositories skip merge heads. A null list, meaning no merge in progress,
            // leaves the list empty.
            List<ObjectId> ids = repo.isBare() ? null : repo.readMergeHeads();
            if (ids != null) {
                for (ObjectId id : ids) {
                    s.mergeHeads.add(new Commit(id.name()));
                }
            }
            // A leftover index.lock file is enough to report a SEVERE operation.
            s.indexLock = new File(repo.getDirectory(), "index.lock").exists();
            // Branch status is read only on a local branch; a RemoteException leaves it null
            // instead of failing the read.
            if (s.getBranch() != null) {
                try {
                    s.branchStatus = BranchStatus.ofHead(repo);
                } catch (RemoteException e) {
                    s.branchStatus = null;
                }
            }
            return s;
        } catch (GitAPIException e) {
            // Both exception kinds reach the caller as the same unchecked type.
            throw new IoRuntimeException(new IOException(e));
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    /** Not readable: no operation, no sequencer, not clean, no data. */
    public static RepositoryState unknown(File dir) {
        return new RepositoryState(dir);
    }

    public OperationType getOperationType() {
        if (state == null) {
            return null;
        }
        // The index lock wins over any operation the repository reports.
        if (indexLock) {
            return OperationType.SEVERE;
        }
        // Merges, rebases and cherry-picks give NONE here; getSequencerState reports them.
        switch (state) {
            case BISECTING: return OperationType.BISECTING;
            case REVERTING: case REVERTING_RESOLVED: return OperationType.REVERTING;
            case APPLY: return OperationType.APPLYING;
            default: return OperationType.NONE;
        }
    }

    public SequencerState getSequencerState() {
        String name = state != null ? state.name() : "";
        // Prefix matching also covers the resolved and interactive variants, such as
        // MERGING_RESOLVED.
        if (name.startsWith("REBASING")) {
            return SequencerState.REBASING;
        }
        if (name.startsWith("MERGING")) {
            return SequencerState.MERGING;
        }
        if (name.startsWith("CHERRY_PICKING")) {
            return SequencerState.CHERRY_PICKING;
        }
        return SequencerState.NONE;
    }

    public boolean isClean() {
        return clean;
    }

    public boolean hasConflicts() {
        return status != null && !status.getConflicting().isEmpty();
    }

    public Branch getBranch() {
        // Null for a detached HEAD or any ref outside refs/heads.
        return fullBranch != null && fullBranch.startsWith("refs/heads/") ? Branch.fromName(fullBranch) : null;
    }

    public Commit getCommit() {
        return commit;
    }

    public BranchStatus getBranchStatus() {
        return branchStatus;
    }

    public List<Commit> getMergeHeads() {
        // Returns the stored list itself, not a copy.
        return mergeHeads;
    }

    public RepoLocation getLocation() {
        return new RepoLocation(dir);
    }
}
