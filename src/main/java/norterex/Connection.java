/*
 * Wraps one JGit repository opened for a RepoLocation and runs checkout, merge, commit, ref,
 * fetch, push and tag operations on it. Each operation builds a JGit command through a fresh Git
 * wrapper. A GitAPIException becomes an OperationFailedException through failed, and an
 * IOException becomes an IoRuntimeException. Success is written to the OperationMonitor. All role
 * getters return this same object. Callers must call close when done. A placeholder has a null
 * repository, and among the methods here only isOk, getLocation, the query getters and close do
 * not touch the repository.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.TrackingRefUpdate;

/** An open JGit repository for one {@link RepoLocation}, with the operations run on it. */
public final class Connection {
    private final RepoLocation location;
    private final Repository repository;
    private final ReviewQuery query;

    private Connection(RepoLocation location, Repository repository) {
        this.location = location;
        this.repository = repository;
        this.query = new ReviewQuery(repository);
    }

    public static Connection open(RepoLocation l) throws IOException {
        // findGitDir searches the directory and its parents for a repository.
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(l.getDirectory());
        // The git dir is null when no repository was found anywhere up the tree.
        if (builder.getGitDir() == null) {
            throw new RepositoryNotFoundException(l.getDirectory());
        }
        // setMustExist makes build throw instead of creating an empty repository.
        return new Connection(l, builder.setMustExist(true).build());
    }

    /** A connection that could not be opened: {@link #isOk()} is false. */
    static Connection placeholder(RepoLocation l) {
        return new Connection(l, null);
    }

    public boolean isOk() {
        // Also false when the git directory has been removed since the connection was opened.
        return repository != null && repository.getDirectory().exists();
    }

    public RepoLocation getLocation() {
        return location;
    }

    public ReviewQuery getReviewQuery() {
        return query;
    }

    public ReviewQuery getRepository() {
        return query;
    }

    public ReviewQuery getQuery() {
        return query;
    }

    public RefLists getRefLists() {
        return new RefLists(repository);
    }

    public StoredConfig getOptions() {
        return repository.getConfig();
    }

    public RemoteScope getRemoteScope() {
        String names = repository.getConfig().getString("remotes", null, "default");
        // The value of config key remotes.default is split on whitespace, so "origin  upstream"
        // gives [origin, upstream]; an unset key means all remotes.
        return names == null ? RemoteScope.ALL : new RemoteScope(Arrays.asList(names.trim().split("\\s+")));
    }

    public boolean isWorkingTreeClean() throws OperationFailedException {
        Status status = status();
        // Only modified and missing tracked files count; untracked files leave the tree clean.
        return status.getModified().isEmpty() && status.getMissing().isEmpty();
    }

    public boolean isIndexClean() throws OperationFailedException {
        Status status = status();
        // Clean means nothing is staged relative to HEAD: no added, changed or removed paths.
        return status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty();
    }

    public Connection getCheckouter() {
        return this;
    }

    public Connection getMerger() {
        return this;
    }

    public Connection getCommitter() {
        return this;
    }

    public Connection getRefUpdater() {
        return this;
    }

    public Connection getRemoteUpdater() {
        return this;
    }

    public Connection getReviewStore() {
        return this;
    }

    public void checkout(Branch b, String newBranchName, boolean force, OperationMonitor m, RequestOptions o) throws OperationFailedException {
        CheckoutCommand command = git().checkout().setForced(force).setProgressMonitor(progress(o));
        // With no new name, the existing branch is checked out; otherwise a new branch is created
        // at b and set to track it.
        if (newBranchName == null) {
            command.setName(b.getFullName());
        } else {
            command.setName(newBranchName).setCreateBranch(true).setStartPoint(b.getFullName()).setUpstreamMode(SetupUpstreamMode.TRACK);
        }
        try {
            command.call();
        } catch (CheckoutConflictException e) {
            // The conflicting paths become the failure detail, one per line.
            throw new OperationFailedException("Checking out '" + b.getDisplayName() + "' failed because of conflicting files.", String.join("\n", e.getConflictingPaths()));
        } catch (GitAPIException e) {
            throw failed(e);
        }
        m.log("Checked out '" + (newBranchName != null ? newBranchName : b.getDisplayName()) + "'.");
    }

    public void merge(RevisionSpec source, OperationMonitor m) throws OperationFailedException {
        try {
            // FF_ONLY refuses a real merge; an ABORTED status means the current branch could not
            // be fast-forwarded, so the error names the main branch from the query.
            MergeResult result = git().merge().include(source.getSpec(), resolve(source)).setFastForward(FastForwardMode.FF_ONLY).call();
            if (result.getMergeStatus() == MergeResult.MergeStatus.ABORTED) {
                throw new OperationFailedException("'" + query.getMainBranch().getDisplayName() + "' cannot be fast-forwarded to '" + name(source) + "'.");
            }
            m.log("Merged '" + name(source) + "': " + result.getMergeStatus());
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    public void merge(RevisionSpec source, boolean noFastForward, boolean commit, boolean abortOnConflict, boolean squash, String message, OperationMonitor m) throws OperationFailedException {
        try {
            // HEAD is captured before merging so that paths written by a conflict can be restored
            // from it below.
            ObjectId oldHead = repository.resolve(Constants.HEAD);
            MergeResult result = git().merge().include(source.getSpec(), resolve(source)).setCommit(commit).setSquash(squash)
                .setFastForward(noFastForward && !squash ? FastForwardMode.NO_FF : FastForwardMode.FF).setMessage(message).call();
            if (!result.getMergeStatus().isSuccessful()) {
                if (abortOnConflict) {
                    // As git merge --abort: only a conflict wrote anything, and only the paths it wrote (where the index now
                    // differs from the old HEAD) go back to the old HEAD, index and file; the user's other changes stay.
                    if (result.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                        Status status = status();
                        // Conflicting paths plus everything staged as added, changed or removed
                        // make up the set the merge wrote.
                        List<String> written = new ArrayList<>(status.getConflicting());
                        written.addAll(status.getAdded());
                        written.addAll(status.getChanged());
                        written.addAll(status.getRemoved());
                        RmCommand rm = git().rm();
                        written.forEach(rm::addFilepattern);
                        // Removing the paths from the index and working tree first lets the
                        // checkout below write them back as they were in the old HEAD.
                        rm.call();
                        git().checkout().setStartPoint(oldHead.name()).addPaths(written).call();
                    }
                    // Clearing MERGE_HEAD and MERGE_MSG takes the repository out of its merging
                    // state; this runs for every unsuccessful status when abortOnConflict is set,
                    // not only for conflicts.
                    repository.writeMergeHeads(null);
                    repository.writeMergeCommitMsg(null);
                }
                // The detail comes from the first non-null source in order: merge conflicts, then
                // failing paths, then checkout conflicts; if all are null it is empty.
                String paths = result.getConflicts() != null ? String.join("\n", result.getConflicts().keySet())
                    : result.getFailingPaths() != null ? String.join("\n", result.getFailingPaths().keySet())
                    : result.getCheckoutConflicts() != null ? String.join("\n", result.getCheckoutConflicts()) : "";
                throw new OperationFailedException("Merging '" + name(source) + "' failed: " + result.getMergeStatus(), paths);
            }
            m.log("Merged '" + name(source) + "': " + result.getMergeStatus());
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    public void commit(String message, boolean amend, boolean all, boolean noVerify, boolean insertChangeId, ItemContext author, OperationMonitor m, RequestOptions o) throws OperationFailedException {
        CommitCommand command = git().commit().setMessage(message).setAmend(amend).setAll(all).setNoVerify(noVerify).setInsertChangeId(insertChangeId);
        // Without an author, the author is left to JGit's default.
        if (author != null) {
            command.setAuthor(author.getName(), author.getEmail());
        }
        try {
            RevCommit commit = command.call();
            // The log shows the seven-character short id and the first line of the new commit's
            // message.
            m.log("Committed " + CommitFormat.format(commit.name()) + " " + commit.getShortMessage());
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    public void update(Branch ref, RevisionSpec target, String reflogMessage, OperationMonitor m) throws OperationFailedException {
        try {
            RefUpdate.Result result;
            // Branch.NONE stands for HEAD itself: link makes HEAD a symbolic ref to the target's
            // spec instead of moving a branch.
            if (ref.equals(Branch.NONE)) {
                result = repository.updateRef(Constants.HEAD).link(target.getSpec());
            } else {
                RefUpdate update = repository.updateRef(ref.getFullName());
                update.setNewObjectId(resolve(target));
                update.setRefLogMessage(reflogMessage != null ? reflogMessage : "moved to " + target.getSpec(), false);
                result = update.update();
            }
            // Only these three results fail. NEW, FORCED, FAST_FORWARD and NO_CHANGE are logged as
            // success. No force flag is set, so a non-fast-forward move comes back REJECTED.
            if (result == RefUpdate.Result.REJECTED || result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE) {
                throw new OperationFailedException("Updating '" + (ref.equals(Branch.NONE) ? Constants.HEAD : ref.getDisplayName()) + "' failed: " + result);
            }
            m.log("Updated '" + (ref.equals(Branch.NONE) ? Constants.HEAD : ref.getDisplayName()) + "' to '" + name(target) + "': " + result);
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public void update(RepositoryRef remote, String branchName, OperationMonitor m, RequestOptions o) throws OperationFailedException {
        // A push with an empty source and the branch's full name as destination deletes that
        // branch on the remote; push returns true on failure, hence the throw.
        if (push(remote, Collections.singletonList(RefMapping.of("", Branch.forLocalName(branchName).getFullName(), false)), false, m, o)) {
            throw new OperationFailedException("Deleting branch '" + branchName + "' on '" + remote + "' failed.");
        }
    }

    public void store(Branch b, OperationMonitor m) throws OperationFailedException {
        ObjectId id = resolve(b);
        // The ref name is the root ref for the branch's short name followed by the full commit id,
        // so each stored commit gets its own ref.
        String name = Branch.forRoot(b.getShortName()).getFullName() + "/" + id.name();
        try {
            // If this exact commit is already stored, the method returns quietly without logging.
            if (repository.exactRef(name) != null) {
                return;
            }
            RefUpdate update = repository.updateRef(name);
            update.setNewObjectId(id);
            // An expected old id of zero lets the update only create the ref; if it appeared in
            // the meantime the result is not NEW and storing fails.
            update.setExpectedOldObjectId(ObjectId.zeroId());
            update.setRefLogMessage("review", false);
            RefUpdate.Result result = update.update();
            if (result != RefUpdate.Result.NEW) {
                throw new OperationFailedException("Storing '" + b.getDisplayName() + "' failed: " + result);
            }
            m.log("Stored '" + b.getDisplayName() + "' at " + CommitFormat.format(id.name()) + ".");
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    public void fetch(RepositoryRef remote, List<RefSpec> specs, boolean noTags, boolean prune, OperationMonitor m, RequestOptions o) throws OperationFailedException {
        try {
            // noTags turns off tag following; prune removes tracking refs whose remote branch is
            // gone.
            FetchResult result = git().fetch().setRemote(remote.getName()).setRefSpecs(specs).setTagOpt(noTags ? TagOpt.NO_TAGS : TagOpt.AUTO_FOLLOW)
                .setRemoveDeletedRefs(prune).setProgressMonitor(progress(o)).call();
            for (TrackingRefUpdate update : result.getTrackingRefUpdates()) {
                // Only a rejected tracking-ref update fails the fetch; any other result is
                // accepted.
                if (update.getResult() == RefUpdate.Result.REJECTED) {
                    throw new OperationFailedException("Fetching from '" + remote + "' failed.", "Updating '" + update.getLocalName() + "' was rejected.");
                }
            }
            m.log("Fetched from '" + remote + "'.");
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    /**
     * Uses the remote's configured refspecs; a failure is only logged and never thrown.
     */
    public void fetchRemote(RepositoryRef remote, OperationMonitor m, RequestOptions o) {
        try {
            git().fetch().setRemote(remote.getName()).setProgressMonitor(progress(o)).call();
            m.log("Fetched from '" + remote + "'.");
        } catch (GitAPIException e) {
            m.log("Fetching from '" + remote + "' failed: " + e.getMessage());
        }
    }

    /** Returns true when the push failed. */
    public boolean push(RepositoryRef remote, List<RefSpec> specs, boolean force, OperationMonitor m, RequestOptions o) {
        boolean failed = false;
        try {
            // The call can return several results, and every remote ref update in each is checked;
            // only OK and UP_TO_DATE count as success.
            for (PushResult result : git().push().setRemote(remote.getName()).setRefSpecs(specs).setForce(force).setProgressMonitor(progress(o)).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    RemoteRefUpdate.Status status = update.getStatus();
                    if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                        m.log("Pushing '" + update.getRemoteName() + "' to '" + remote + "' failed: " + status
                            + (update.getMessage() != null ? " (" + update.getMessage() + ")" : ""));
                        // Checking continues after a failure, so every failing ref is logged.
                        failed = true;
                    }
                }
            }
        } catch (GitAPIException e) {
            m.log("Pushing to '" + remote + "' failed: " + e.getMessage());
            // A command exception counts as failure and skips the success log.
            return true;
        }
        if (!failed) {
            m.log("Pushed to '" + remote + "'.");
        }
        return failed;
    }

    public void createTag(String name, RevisionSpec target, boolean annotated, String message, OperationMonitor m) throws OperationFailedException {
        try (RevWalk walk = new RevWalk(repository)) {
            // parseCommit requires the resolved target to be a commit before tagging; the walk is
            // closed afterwards.
            git().tag().setName(name).setObjectId(walk.parseCommit(resolve(target))).setAnnotated(annotated).setMessage(message).call();
            m.log("Created tag '" + name + "'.");
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    public void close() {
        // The null check lets a placeholder be closed too.
        if (repository != null) {
            repository.close();
        }
    }

    private Git git() {
        return Git.wrap(repository);
    }

    private Status status() throws OperationFailedException {
        try {
            return git().status().call();
        } catch (GitAPIException e) {
            throw failed(e);
        }
    }

    private ObjectId resolve(RevisionSpec s) throws OperationFailedException {
        try {
            // The "^{commit}" suffix peels tags down to their commit; an unresolvable spec gives
            // null, which becomes a does-not-exist error.
            ObjectId id = repository.resolve(s.getSpec() + "^{commit}");
            if (id == null) {
                throw new OperationFailedException("'" + name(s) + "' does not exist.");
            }
            return id;
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
    }

    private static String name(RevisionSpec s) {
        // Branches show their display name; any other spec shows its first seven characters, so a
        // full id prints short.
        return s instanceof Branch ? ((Branch) s).getDisplayName() : CommitFormat.format(s.getSpec());
    }

    static OperationFailedException failed(GitAPIException e) {
        // The detail is the cause's text when there is a cause, else the exception's own text.
        return new OperationFailedException(e.getMessage(), e.getCause() != null ? e.getCause().toString() : e.toString());
    }

    static ProgressMonitor progress(RequestOptions o) {
        // Only beginTask acts, passing each task title to the request options as the message;
        // isCancelled is always false, so JGit is never asked to stop through this monitor.
        return new ProgressMonitor() {
            public void start(int totalTasks) {
            }

            public void beginTask(String title, int totalWork) {
                o.setMessage(title);
            }

            public void update(int completed) {
            }

            public void endTask() {
            }

            public boolean isCancelled() {
                return false;
            }

            public void showDuration(boolean enabled) {
            }
        };
    }
}
