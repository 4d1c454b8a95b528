package norterex;

import java.util.List;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.errors.GitAPIException;

/** Rebases a revision onto a branch. */
public final class Rebaser {
    private Rebaser() {
    }

    /**
     * Checks out source detached and rebases it onto onto. On success HEAD stays detached at the
     * result, or branchName (when given) is moved there and checked out; otherwise the rebase is
     * aborted, onto is checked out and the failure is thrown.
     */
    public static void rebase(RevisionSpec source, String branchName, Branch onto, boolean preserveMerges, OperationMonitor m, Connection c, RequestOptions o, ResponseHandler h) throws OperationException {
        Cancellation.checkCancelled(h);
        Git git = Git.wrap(c.getReviewQuery().getRepository());
        try {
            git.checkout().setName(source.getSpec()).call();
            RebaseResult result = git.rebase().setUpstream(onto.getFullName()).setPreserveMerges(preserveMerges).setProgressMonitor(Connection.progress(o)).call();
            RebaseResult.Status status = result.getStatus();
            if (status == RebaseResult.Status.OK || status == RebaseResult.Status.UP_TO_DATE || status == RebaseResult.Status.FAST_FORWARD) {
                if (branchName != null) {
                    git.branchCreate().setName(branchName).setForce(true).call();
                    git.checkout().setName(branchName).call();
                }
                m.log("Rebased onto '" + onto.getDisplayName() + "': " + status);
                return;
            }
            List<String> paths = result.getConflicts() != null ? result.getConflicts()
                : result.getUncommittedChanges() != null ? result.getUncommittedChanges()
                : result.getFailingPaths() != null ? List.copyOf(result.getFailingPaths().keySet()) : List.copyOf(git.status().call().getConflicting());
            if (git.getRepository().getRepositoryState().isRebasing()) {
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
            }
            git.checkout().setName(onto.getFullName()).call();
            throw new OperationFailedException("Rebasing onto '" + onto.getDisplayName() + "' failed: " + status, String.join("\n", paths));
        } catch (GitAPIException e) {
            throw Connection.failed(e);
        }
    }
}
