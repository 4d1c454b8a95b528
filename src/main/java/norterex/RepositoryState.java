package norterex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/** A snapshot of one repository's working state, read at once with JGit. */
public final class RepositoryState {
    private final File dir;
    private final org.eclipse.jgit.lib.RepositoryState state;
    private final Status status;
    private final boolean clean;
    private final String fullBranch;
    private final Commit commit;
    private final List<Commit> mergeHeads;
    private final boolean indexLock;
    private final BranchStatus branchStatus;

    private RepositoryState(File dir, org.eclipse.jgit.lib.RepositoryState state, Status status, boolean clean, String fullBranch, Commit commit, List<Commit> mergeHeads, boolean indexLock, BranchStatus branchStatus) {
        this.dir = dir;
        this.state = state;
        this.status = status;
        this.clean = clean;
        this.fullBranch = fullBranch;
        this.commit = commit;
        this.mergeHeads = mergeHeads;
        this.indexLock = indexLock;
        this.branchStatus = branchStatus;
    }

    public static RepositoryState read(File dir) {
        try (Git git = Git.open(dir)) {
            Repository repo = git.getRepository();
            Status status = repo.isBare() ? null : git.status().call();
            String fullBranch = repo.getFullBranch();
            ObjectId head = repo.resolve("HEAD");
            Commit commit = null;
            if (head != null) {
                try (CommitContext walk = new CommitContext(repo)) {
                    commit = Commit.from(walk.parseCommit(head), walk);
                }
            }
            List<Commit> mergeHeads = new ArrayList<>();
            List<ObjectId> ids = repo.readMergeHeads();
            if (ids != null) {
                for (ObjectId id : ids) {
                    mergeHeads.add(new Commit(id.name()));
                }
            }
            BranchStatus branchStatus = null;
            if (fullBranch != null && fullBranch.startsWith("refs/heads/")) {
                try {
                    branchStatus = BranchStatus.ofHead(repo);
                } catch (RemoteException e) {
                    branchStatus = null;
                }
            }
            return new RepositoryState(dir, repo.getRepositoryState(), status, status == null || status.isClean(), fullBranch, commit, mergeHeads,
                    new File(repo.getDirectory(), "index.lock").exists(), branchStatus);
        } catch (GitAPIException e) {
            throw new IoRuntimeException(new IOException(e));
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public static RepositoryState unknown(File dir) {
        return new RepositoryState(dir, null, null, false, null, null, Collections.emptyList(), false, null);
    }

    public OperationType getOperationType() {
        if (state == null) {
            return null;
        }
        if (indexLock) {
            return OperationType.SEVERE;
        }
        switch (state) {
            case BISECTING: return OperationType.BISECTING;
            case REVERTING: case REVERTING_RESOLVED: return OperationType.REVERTING;
            case APPLY: return OperationType.APPLYING;
            default: return OperationType.NONE;
        }
    }

    public SequencerState getSequencerState() {
        String name = state != null ? state.name() : "";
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
        return fullBranch != null && fullBranch.startsWith("refs/heads/") ? Branch.fromName(fullBranch) : null;
    }

    public Commit getCommit() {
        return commit;
    }

    public Commit getCommitInfo() {
        return getCommit();
    }

    public BranchStatus getBranchStatus() {
        return branchStatus;
    }

    public List<Commit> getMergeHeads() {
        return mergeHeads;
    }

    public RepoLocation getLocation() {
        return new RepoLocation(dir);
    }
}
