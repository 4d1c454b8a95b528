/*
 * Checks that the review database travels between two clones through a shared bare origin. db()
 * gives each clone its own ReviewDatabase on a connection that close() closes after the test.
 * syncAsUser runs the sync through the action and a task queue, as the window does, while sync
 * calls SyncTask in this thread and returns the fetch and push messages it recorded. The tests
 * cover what reaches the other clone, the messages for each direction, the need for a remote, and
 * how edits and deletions made on both sides are merged.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseSyncTest {
    @TempDir
    File tmp;
    final Shell window = new Shell(Display.getDefault());
    final TaskListener listener = new TaskListener(window, null);
    /**
     * Connections opened by db() are collected here so that close() can close them after each
     * test.
     */
    final List<Connection> open = new ArrayList<>();

    @AfterEach
    void close() {
        open.forEach(Connection::close);
        window.dispose();
    }

    ReviewDatabase db(Git git) throws Exception {
        Connection c = Connection.open(new RepoLocation(git.getRepository().getWorkTree()));
        open.add(c);
        return new ReviewDatabase(c);
    }

    /** Two clones a and b of one bare origin. */
    Git[] clones() throws Exception {
        Git a = TestRepos.init(new File(tmp, "a"));
        File origin = TestRepos.bareOrigin(a, new File(tmp, "origin.git"));
        // a gets the origin as its remote, and b is cloned from it, so both share one remote.
        return new Git[] {a, TestRepos.cloneOf(origin, new File(tmp, "b"))};
    }

    /** Runs Review -> Sync Review Database as the window does and declines the message box. */
    void syncAsUser(Git git) throws Exception {
        RepoLocation location = new RepoLocation(git.getRepository().getWorkTree());
        TaskQueue queue = new TaskQueue(listener);
        AtomicBoolean done = new AtomicBoolean();
        // The location listener firing ends the wait below; done is cleared after registering, so
        // only a notification from this sync counts.
        location.addListener(l -> done.set(true));
        done.set(false);
        // The message box shown at the end of the sync is closed unanswered.
        TestRepos.closeNextDialog();
        new DatabaseSyncAction(db(git), new ActionExecutor(queue, listener)).execute(location);
        TestRepos.waitFor(done::get);
        queue.dispose();
    }

    /** The messages of one sync. */
    List<String> sync(Git git) throws Exception {
        RepoLocation location = new RepoLocation(git.getRepository().getWorkTree());
        Connection c = Connection.open(location);
        try {
            ResponseBody body = new ResponseBody(listener);
            // The executor gets no queue because the task is executed directly on this thread.
            new SyncTask(new DatabaseSyncAction(new ReviewDatabase(c), new ActionExecutor(null, listener)), location)
                    .execute(location, c, body, new ResponseMeta(), RequestOptions.DEFAULT, new ResponseHandler());
            // The private messages field holds the status lines the sync collected.
            Field messages = ResponseBody.class.getDeclaredField("messages");
            messages.setAccessible(true);
            return (List<String>) messages.get(body);
        } finally {
            c.close();
        }
    }

    static Set<String> texts(ReviewDatabase db) {
        Set<String> texts = new TreeSet<>();
        // All-null filters list every entry; appending the name property gives, for example, "Ann"
        // for a user entry with empty text and "Nicenull" for a comment without a name.
        for (PullRequestEntry e : db.findEntries(null, null, null, null, null)) {
            texts.add(e.getText() + e.getContent().get("name"));
        }
        return texts;
    }

    @Test
    void syncBringsUsersPullRequestsAndCommentsOfOneCloneToTheOther() throws Exception {
        Git[] git = clones();
        ReviewDatabase a = db(git[0]);
        UserList.syncUsers(UserList.of(List.of(ReviewUser.of("ann@example.com", "Ann", null, List.of("ann")))), a, RequestOptions.DEFAULT);
        RevCommit main = git[0].log().call().iterator().next();
        git[0].checkout().setCreateBranch(true).setName("feature").call();
        RevCommit head = TestRepos.commit(git[0], "f.txt", "f\n", "Feature");
        PullRequestDraft draft = PullRequestDraft.create(Branch.forLocalName("main"), new Commit(head), new Commit(main), new Commit(head),
                ItemContext.fromIdent(new org.eclipse.jgit.lib.PersonIdent(git[0].getRepository())));
        a.createEntry(RequestMethod.PULL_REQUEST, RepositoryPath.of("feature"), "Add f", draft.toProperties());
        a.addComment(new Commit(main), null, "Nice", Map.of());
        // a pushes first, so b's sync can fetch what a created.
        syncAsUser(git[0]);
        syncAsUser(git[1]);
        ReviewDatabase b = db(git[1]);
        assertEquals(Set.of("Add fnull", "Nicenull", "Ann"), texts(b));
        assertEquals("Ann", ((ReviewUser) UserList.load(b).getUsers().get(0)).getName());
        // The feature commit itself reaches b, not only the database entries.
        assertTrue(git[1].getRepository().getObjectDatabase().has(head));
    }

    @Test
    void syncReportsWhatMovedAndNeedsARemote() throws Exception {
        Git[] git = clones();
        ReviewDatabase a = db(git[0]);
        a.createEntry(RequestMethod.of("users"), RepositoryPath.of("ann@example.com"), "", Map.of("name", "Ann"));
        // Trace: a's new entry gives nothing to fetch and something to push; b then fetches it
        // with nothing to push; a third sync on a finds nothing either way.
        assertEquals(List.of("Nothing fetched", "Changes pushed"), sync(git[0]));
        assertEquals(List.of("New changes fetched", "Nothing pushed"), sync(git[1]));
        assertEquals(List.of("Nothing fetched", "Nothing pushed"), sync(git[0]));
        db(git[1]).createEntry(RequestMethod.of("users"), RepositoryPath.of("bob@example.com"), "", Map.of("name", "Bob"));
        assertEquals(List.of("Nothing fetched", "Changes pushed"), sync(git[1]));
        assertEquals(List.of("New changes fetched", "Nothing pushed"), sync(git[0]));

        Git alone = TestRepos.init(new File(tmp, "alone"));
        // The action is disabled for a repository without a remote, and running the sync there
        // throws.
        assertFalse(new DatabaseSyncAction(db(alone), new ActionExecutor(null, listener)).isEnabled());
        assertTrue(new DatabaseSyncAction(a, new ActionExecutor(null, listener)).isEnabled());
        RemoteException e = assertThrows(RemoteException.class, () -> sync(alone));
        assertEquals("No remotes to sync with.", e.getMessage());
    }

    @Test
    void mergeKeepsTheNewerEditAndEveryDeletion() throws Exception {
        Git[] git = clones();
        ReviewDatabase a = db(git[0]);
        ReviewDatabase b = db(git[1]);
        RequestMethod owner = RequestMethod.of("users");
        PullRequestEntry x = a.createEntry(owner, null, "x", Map.of());
        PullRequestEntry y = a.createEntry(owner, null, "y", Map.of());
        PullRequestEntry z = a.createEntry(owner, null, "z", Map.of());
        sync(git[0]);
        sync(git[1]);
        b.updateEntry(z, null, null, "z by b", null);
        // The 3 ms sleeps make later edits carry later times: a's edit of z beats b's, b's edit of
        // x beats a's, and a's deletion of y survives b's later edit.
        Thread.sleep(3);
        a.updateEntry(z, null, null, "z by a", null);
        a.updateEntry(x, null, null, "x by a", null);
        a.deleteEntries(List.of(y), null);
        Thread.sleep(3);
        b.updateEntry(x, null, null, "x by b", null);
        b.updateEntry(y, null, null, "y by b", null);
        b.createEntry(owner, null, "w", Map.of());
        // Three syncs let a push, then b merge and push, then a fetch the merged result, so both
        // clones end with the same entries.
        sync(git[0]);
        sync(git[1]);
        sync(git[0]);
        assertEquals(Set.of("wnull", "x by bnull", "z by anull"), texts(b));
        assertEquals(texts(b), texts(a));
    }
}
