/*
 * Tests the Integrate action on a pull request from feature/x into develop, stored in the review
 * database the way the create action stores it. Each test builds a repository with repo() or
 * remoteRepo(), makes the PullRequestIntegration with pullRequest(), and then takes one of two
 * paths. Either it runs invoke() with scripted dialog answers, or it calls single steps
 * (prepareIntegration, the update steps, the merger, findReviewRemote) on a fresh connection.
 * Dialog answers are queued through TestRepos before the call that opens the dialog. close()
 * disposes the shell before closing the repository.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Integrate on a pull request feature/x => develop: the three ways, the remote paths, the errors. */
class IntegratePullRequestTest {
    @TempDir
    File tmp;
    /**
     * Set by pullRequest(); it stays null in tests that never call it, which close() allows for.
     */
    Shell shell;
    Git git;
    Repository r;
    TaskListener listener;
    PullRequestIntegration action;

    @AfterEach
    void close() {
        if (shell != null) {
            shell.dispose();
        }
        if (git != null) {
            git.close();
        }
    }

    /** main, develop one commit ahead, feature/x two commits ahead of develop; main checked out. */
    private File repo() throws Exception {
        // After init only main exists; develop then gets one commit, and feature/x gets two on top
        // of develop.
        File dir = new File(tmp, "repo");
        git = TestRepos.init(dir);
        r = git.getRepository();
        git.checkout().setCreateBranch(true).setName("develop").call();
        TestRepos.commit(git, "d.txt", "d\n", "Develop");
        git.checkout().setCreateBranch(true).setName("feature/x").call();
        TestRepos.commit(git, "x.txt", "x\n", "Feature x");
        TestRepos.commit(git, "y.txt", "y\n", "Feature y");
        // Ends on main, so neither develop nor feature/x is checked out when Integrate starts.
        git.checkout().setName("main").call();
        return dir;
    }

    /** repo() with a bare origin; feature/x tracks origin/feature/x. */
    private File remoteRepo() throws Exception {
        File dir = repo();
        TestRepos.bareOrigin(git, new File(tmp, "origin.git"));
        StoredConfig config = r.getConfig();
        // Only feature/x gets tracking config here; prepareIntegration checks that it tracks
        // origin/feature/x.
        config.setString("branch", "feature/x", "remote", "origin");
        config.setString("branch", "feature/x", "merge", "refs/heads/feature/x");
        config.save();
        return dir;
    }

    /** Stores the pull request as the create action does, reads it back and makes its Integrate action. */
    private PullRequestRecord pullRequest(File dir, String targetHead) throws Exception {
        Connection c = Connection.open(new RepoLocation(dir));
        try {
            ReviewQuery q = c.getReviewQuery();
            // Source is the tip of feature/x; the commit named by targetHead is passed for both
            // commit arguments before it.
            Commit s = q.find(Branch.fromName("feature/x")), t = new Commit(r.resolve(targetHead));
            PullRequestDraft draft = PullRequestDraft.create(Branch.fromName("develop"), t, t, s, q.getItemContext());
            new ReviewDatabase(c).createEntry(RequestMethod.PULL_REQUEST, RepositoryPath.of("feature/x"), "Add x", draft.toProperties());
            // The database holds this one entry, so the first value of the index is the pull
            // request just written.
            PullRequestRecord pr = (PullRequestRecord) PullRequestIndex.create(new ReviewDatabase(c).findEntries(null, null, null, null, null), null, List.of(), q).values().iterator().next();
            shell = new Shell(Display.getDefault());
            listener = new TaskListener(shell, null);
            RepoLocation location = new RepoLocation(dir);
            SettingsStore store = new SettingsStore(new File(tmp, "review.properties"));
            // The action gets its own queue and executor on the listener; integrate() polls for
            // its effects after invoke().
            action = new PullRequestIntegration(pr, location, new ActionExecutor(new TaskQueue(listener), listener), new PullRequestContext(shell, location, store), new ActionList(), store);
            return pr;
        } finally {
            c.close();
        }
    }

    /** Integrate as the menu item runs it; {@code dialog} answers the integration dialog; waits for develop to move. */
    private RevCommit integrate(File dir, Consumer<Shell> dialog) throws Exception {
        // The pull request records develop's current tip as its target.
        pullRequest(dir, "develop");
        ObjectId before = r.resolve("develop");
        // pressed a little later: a press while the shell opens would come before the dialog's focusing
        TestRepos.onNextDialog(s -> s.getDisplay().timerExec(200, () -> {
            dialog.accept(s);
            // OK is pressed only after the answers are filled in, so the choices set by the dialog
            // callback are the ones Integrate uses.
            press(s, "OK");
        }));
        action.invoke();
        // Two waits: develop moving shows that the integration ran, and the recorded head shows
        // that the database was written; the checks below need both.
        TestRepos.waitFor(() -> !before.equals(resolve("develop")));
        TestRepos.waitFor(this::headRecorded);
        // Integrate leaves develop checked out.
        assertEquals("refs/heads/develop", r.getFullBranch());
        try (RevWalk w = new RevWalk(r)) {
            return w.parseCommit(r.resolve("develop"));
        }
    }

    // Integrated: the pull request holds the new target tip as a further head.
    private boolean headRecorded() {
        Connection c = connect();
        try {
            // Parses the single stored entry again on each poll.
            PullRequestDraft draft = PullRequestDraft.parse(new ReviewDatabase(c).findEntries(null, null, null, null, null).iterator().next());
            return draft.getHeads().contains(new Commit(r.resolve("develop")));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            c.close();
        }
    }

    /**
     * Opens a connection on the work tree; each caller closes it in a finally block.
     */
    private Connection connect() {
        return new SessionHandle().open(new RepoLocation(r.getWorkTree()));
    }

    /**
     * Depth-first search in child order: a child is tested before its own children are searched;
     * null when nothing matches.
     */
    static <T> T first(Composite parent, Class<T> type) {
        for (Control c : parent.getChildren()) {
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Composite ? first((Composite) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ObjectId resolve(String rev) {
        try {
            return r.resolve(rev);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Selects and fires Selection on the first button with this label, searching depth-first;
     * setSelection makes radio and check buttons read as chosen when their listeners run.
     */
    static boolean press(Composite parent, String text) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button && ((Button) c).getText().equals(text)) {
                ((Button) c).setSelection(true);
                c.notifyListeners(SWT.Selection, new Event());
                return true;
            }
            if (c instanceof Composite && press((Composite) c, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void merge() throws Exception {
        File dir = repo();
        // The merge commit's second parent is the feature tip, and its message is built from the
        // pull request title 'Add x'.
        ObjectId tip = r.resolve("feature/x");
        RevCommit merge = integrate(dir, s -> { });
        assertEquals(tip, merge.getParent(1));
        assertEquals("Merge pull request Add x", merge.getShortMessage());
    }

    @Test
    void squash() throws Exception {
        File dir = repo();
        ObjectId develop = r.resolve("develop");
        // Choosing Squash enables a message field, and the first Text in the dialog is taken to be
        // it; the result has develop's old tip as its only parent and exactly this message.
        RevCommit squash = integrate(dir, s -> {
            press(s, "Squash");
            first(s, Text.class).setText("Squashed x");
        });
        assertEquals(1, squash.getParentCount());
        assertEquals(develop, squash.getParent(0));
        assertEquals("Squashed x", squash.getFullMessage());
    }

    @Test
    void rebase() throws Exception {
        File dir = repo();
        git.checkout().setName("develop").call();
        // develop gets a commit of its own so the rebase has work to do: both feature commits are
        // replayed onto it in order, with their messages kept.
        RevCommit develop = TestRepos.commit(git, "z.txt", "z\n", "Develop moved on");
        RevCommit tip = integrate(dir, s -> press(s, "Rebase"));
        assertEquals("Feature y", tip.getShortMessage());
        try (RevWalk w = new RevWalk(r)) {
            RevCommit x = w.parseCommit(tip.getParent(0));
            assertEquals("Feature x", x.getShortMessage());
            assertEquals(develop, x.getParent(0));
        }
    }

    @Test
    void deleteRemoteSourceWithReviewRemote() throws Exception {
        File dir = remoteRepo();
        // Besides deleting feature/x on origin, Integrate pushes the review database; the wait is
        // for refs/review/db to appear, and after that the branch must be gone.
        integrate(dir, s -> press(s, "Delete source branch on the review remote"));
        try (Git origin = Git.open(new File(tmp, "origin.git"))) {
            TestRepos.waitFor(() -> {
                try {
                    return origin.getRepository().exactRef("refs/review/db") != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertNull(origin.getRepository().exactRef("refs/heads/feature/x"));
        }
    }

    /**
     * Forces a ref onto another commit, or deletes it when target is null, so tests can set up
     * missing or diverged refs without going through checks.
     */
    private void update(String ref, String target) throws Exception {
        RefUpdate u = r.updateRef(ref);
        if (target == null) {
            u.setForceUpdate(true);
            u.delete();
        } else {
            u.setNewObjectId(r.resolve(target));
            u.forceUpdate();
        }
    }

    /**
     * Runs prepareIntegration on a fresh connection and returns the message of the
     * OperationException it must throw.
     */
    private String prepareFails(String remote) {
        Connection c = connect();
        try {
            return assertThrows(OperationException.class, () -> prepare(remote, c)).getMessage();
        } finally {
            c.close();
        }
    }

    /**
     * A null remote name means preparing without a remote.
     */
    private RefPair prepare(String remote, Connection c) throws OperationException {
        return action.prepareIntegration(Branch.fromName("feature/x"), Branch.fromName("develop"), remote == null ? null : new RepositoryRef(remote), c,
                new ResponseHandler(), listener);
    }

    @Test
    void prepareWithoutRemoteNeedsBothBranches() throws Exception {
        File dir = repo();
        pullRequest(dir, "develop");
        // Deleting develop gives the target message; once feature/x is deleted too, the source
        // message wins, so the source is checked first.
        update("refs/heads/develop", null);
        assertEquals("Target branch 'develop' does not exist.", prepareFails(null));
        update("refs/heads/feature/x", null);
        assertEquals("Source branch 'feature/x' does not exist.", prepareFails(null));
    }

    @Test
    void prepareWithRemoteStopsOnBadBranches() throws Exception {
        File dir = remoteRepo();
        pullRequest(dir, "develop");
        // main gets a commit that develop lacks, so origin/develop placed at main has diverged
        // from local develop.
        TestRepos.commit(git, "m.txt", "m\n", "Main moved on");
        update("refs/remotes/origin/develop", "main");
        assertEquals("Local target branch 'develop' has diverged from remote target branch 'origin/develop'.", prepareFails("origin"));
        update("refs/remotes/origin/develop", null);
        assertEquals("Remote target branch 'origin/develop' does not exist.", prepareFails("origin"));
        // origin/develop stays deleted from here on, yet source messages win, so remote source
        // checks come before the remote target one. The remote source being merely one commit
        // behind local counts as diverged.
        update("refs/remotes/origin/feature/x", "feature/x~1");
        assertEquals("Local and remote source branches have diverged.", prepareFails("origin"));
        update("refs/remotes/origin/feature/x", null);
        assertEquals("Remote source branch 'origin/feature/x' does not exist.", prepareFails("origin"));
        // origin/feature/x is still missing, yet the tracking message is reported, so tracking is
        // checked before the remote source exists.
        r.getConfig().setString("branch", "feature/x", "merge", "refs/heads/main");
        r.getConfig().save();
        assertEquals("Local source branch 'feature/x' does not track 'origin/feature/x'.", prepareFails("origin"));
    }

    @Test
    void declinedQuestionsCancel() throws Exception {
        File dir = remoteRepo();
        pullRequest(dir, "develop");
        // develop moved back to main is behind origin/develop; each assertCancelled closes the
        // question it opens, and closing counts as declining.
        update("refs/heads/develop", "main");
        assertCancelled(); // fast-forward develop to origin/develop?
        update("refs/heads/develop", null);
        assertCancelled(); // create develop from origin/develop?
        update("refs/remotes/origin/develop", "main");
        assertCancelled(); // the pull request's target commit is on neither target: go on?
        // The declined steps changed nothing: develop is still deleted and main is still checked
        // out.
        assertNull(r.exactRef("refs/heads/develop"));
        assertEquals("refs/heads/main", r.getFullBranch());
    }

    private void assertCancelled() {
        // Armed before the call whose dialog it closes.
        TestRepos.closeNextDialog();
        Connection c = connect();
        try {
            assertThrows(OperationCancelledException.class, () -> prepare("origin", c));
        } finally {
            c.close();
        }
    }

    @Test
    void targetStepsBelowTheQuestions() throws Exception {
        File dir = remoteRepo();
        pullRequest(dir, "develop");
        ObjectId remote = r.resolve("origin/develop");
        Branch develop = Branch.fromName("develop"), originDevelop = Branch.of("origin", "develop");
        Connection c = connect();
        try {
            // develop is put behind origin/develop, and the step fast-forwards it directly,
            // without a question.
            update("refs/heads/develop", "main");
            new FastForwardUpdate(action, develop, true, originDevelop).apply(listener.getMonitor(), c, new ResponseHandler());
            assertEquals(remote, r.resolve("develop"));
            // Moves off develop so the ref can be deleted.
            git.checkout().setName("main").call();
            update("refs/heads/develop", null);
            // Creates develop at origin/develop, checks it out and sets branch.develop.remote to
            // origin.
            new CreateBranchUpdate(action, originDevelop, develop).apply(listener.getMonitor(), c, new ResponseHandler());
            assertEquals(remote, r.resolve("develop"));
            assertEquals("refs/heads/develop", r.getFullBranch());
            assertEquals("origin", r.getConfig().getString("branch", "develop", "remote"));
        } finally {
            c.close();
        }
    }

    /** The merge step as Integrate runs it (abort on conflict) keeps the user's uncommitted edits when it fails. */
    @Test
    void failedMergeKeepsUncommittedEdits() throws Exception {
        // Both branches then change x.txt differently, and feature/x also edits d.txt; develop
        // ends checked out.
        repo();
        git.checkout().setName("feature/x").call();
        TestRepos.commit(git, "d.txt", "d\nx\n", "Feature d");
        git.checkout().setName("develop").call();
        TestRepos.commit(git, "x.txt", "other x\n", "Develop x");
        Connection c = connect();
        try {
            TestRepos.write(git, "d.txt", "mine\n"); // a file the merge would change: it fails and changes nothing
            // The details name the file that blocked the merge, and d.txt is still the only
            // changed file.
            assertEquals("d.txt", mergeFails(c, "Failed"));
            assertEquals(Set.of("d.txt"), git.status().call().getUncommittedChanges());
            // Restores d.txt from the index so that only the unrelated edit remains.
            git.checkout().addPath("d.txt").call();
            TestRepos.write(git, "README", "mine\n"); // unrelated to the merge, which conflicts in x.txt and adds y.txt
            // The conflict is aborted: no merge heads remain, y.txt is not left behind untracked,
            // and the README edit survives.
            assertEquals("x.txt", mergeFails(c, "Conflicting"));
            Status status = git.status().call();
            assertEquals(Set.of("README"), status.getUncommittedChanges());
            assertEquals(Set.of(), status.getUntracked());
            assertEquals("mine\n", Files.readString(new File(r.getWorkTree(), "README").toPath()));
            assertNull(r.readMergeHeads());
        } finally {
            c.close();
        }
    }

    /**
     * Merges feature/x into the checked-out develop with the flags Integrate passes; the message
     * ends with the status word, and the details are returned for the caller to check.
     */
    private String mergeFails(Connection c, String status) {
        OperationFailedException e = assertThrows(OperationFailedException.class,
                () -> c.getMerger().merge(Branch.fromName("feature/x"), true, true, true, false, "Merge pull request Add x", new OperationMonitor(new TaskListener(null, null))));
        assertEquals("Merging 'feature/x' failed: " + status, e.getMessage());
        return e.getDetails();
    }

    @Test
    void findReviewRemote() throws Exception {
        File dir = remoteRepo();
        pullRequest(dir, "develop");
        Branch source = Branch.fromName("feature/x"), target = Branch.fromName("develop"), other = Branch.fromName("feature/y");
        Connection c = connect();
        try {
            ReviewQuery q = c.getReviewQuery();
            // With only origin configured, origin is returned without a question, even for a
            // source branch the pull request does not use.
            assertEquals("origin", PullRequestIntegration.findReviewRemote(other, target, new ReviewDatabase(c).getIndex(), q, listener).getName());
            StoredConfig config = r.getConfig();
            config.setString("remote", "upstream", "url", config.getString("remote", "origin", "url"));
            config.setString("remote", "upstream", "fetch", "+refs/heads/*:refs/remotes/upstream/*");
            config.save();
            // upstream uses origin's URL, so after the fetch both remotes have the same branches.
            git.fetch().setRemote("upstream").call();
            ReviewIndex two = new ReviewDatabase(c).getIndex();
            // With two remotes and a source branch that neither has, no remote applies.
            String error = assertThrows(OperationException.class, () -> PullRequestIntegration.findReviewRemote(other, target, two, q, listener)).getMessage();
            assertEquals("No applicable review-remote.", error);
            // feature/x is on both remotes, so a list dialog asks; selecting the second entry and
            // pressing OK gives upstream.
            TestRepos.onNextDialog(s -> s.getDisplay().timerExec(200, () -> {
                org.eclipse.swt.widgets.List list = first(s, org.eclipse.swt.widgets.List.class);
                list.select(1);
                list.notifyListeners(SWT.Selection, new Event());
                press(s, "OK");
            }));
            assertEquals("upstream", PullRequestIntegration.findReviewRemote(source, target, two, q, listener).getName());
            // Cancel in the same dialog cancels the whole call.
            TestRepos.onNextDialog(s -> s.getDisplay().timerExec(200, () -> press(s, "Cancel")));
            assertThrows(OperationCancelledException.class, () -> PullRequestIntegration.findReviewRemote(source, target, two, q, listener));
            // Once upstream lacks feature/x only origin fits, and the call returns without any
            // queued answer.
            update("refs/remotes/upstream/feature/x", null);
            assertEquals("origin", PullRequestIntegration.findReviewRemote(source, target, two, q, listener).getName());
        } finally {
            c.close();
        }
    }
}
