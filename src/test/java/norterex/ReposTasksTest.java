/*
 * Runs the window's fetch, poll and refresh-from-remote tasks against a bare origin that a second
 * clone keeps pushing new user lists to. After each task it checks that the local refs/review/db
 * equals the pushed commit. A listener on the location counts change notifications, and each wait
 * is for that running total to reach its next value. Origin is then pointed at a folder that does
 * not exist, which must bring an error box and no notification; restoring the URL shows the same
 * queue still runs the next fetch.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Review → Fetch Review Database, Refresh Pull Requests and Refresh from ▸ remote, as the window wires them. */
class ReposTasksTest {
    @TempDir
    File tmp;

    /** Another clone adds a user to the review database and pushes it; returns the pushed database commit. */
    private static ObjectId pushUser(Git other, String name) throws Exception {
        Connection c = Connection.open(new RepoLocation(other.getRepository().getWorkTree()));
        try {
            // Each call syncs a list of only this one user, so the pushed database keeps just the
            // newest name.
            UserList.syncUsers(UserList.of(List.of(ReviewUser.of(name + "@example.com", name, null, List.of(name)))), new ReviewDatabase(c), RequestOptions.DEFAULT);
        } finally {
            c.close();
        }
        // Pushes refs/review/db under the same name on origin; the returned id is what the
        // fetching side must end up with.
        other.push().setRefSpecs(new org.eclipse.jgit.transport.RefSpec("refs/review/db:refs/review/db")).call();
        return other.getRepository().resolve("refs/review/db");
    }

    /** Runs the event loop until a message box has been opened (and closed with Escape). */
    private static void waitForErrorBox() {
        Display display = Display.getDefault();
        AtomicBoolean shown = new AtomicBoolean();
        // Checks the stack every 100 ms and reschedules itself until a MessageBox.open frame
        // appears; the open box runs the display's event loop, so the timer fires inside it.
        Runnable probe = new Runnable() {
            @Override
            public void run() {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().equals(MessageBox.class.getName()) && e.getMethodName().equals("open")) {
                        shown.set(true);
                    }
                }
                if (!shown.get()) {
                    display.timerExec(100, this);
                }
            }
        };
        display.timerExec(100, probe);
        // closeNextDialog is armed too, so the box found here is dismissed and waitFor returns
        // instead of the modal box blocking the test.
        TestRepos.closeNextDialog();
        TestRepos.waitFor(shown::get);
    }

    @Test
    void fetchPollAndRefreshBringTheRemoteDatabaseOrShowAnError() throws Exception {
        File dir = new File(tmp, "a");
        Shell shell = new Shell(Display.getDefault());
        TaskListener listener = new TaskListener(shell, null);
        TaskQueue queue = new TaskQueue(listener);
        try (Git git = TestRepos.init(dir); Git other = TestRepos.cloneOf(TestRepos.bareOrigin(git, new File(tmp, "origin.git")), new File(tmp, "other"))) {
            RepoLocation location = new RepoLocation(dir);
            Connection windowConnection = Connection.open(location);
            JobOwner owner = new JobOwner(new ActionExecutor(queue, listener), new ActionLabel("Review Database"));
            // The remote is read from the window connection's review query each time a task asks
            // for it.
            RepoSource source = () -> windowConnection.getReviewQuery().getRemote();
            PullRequestSender sender = new PullRequestSender(windowConnection);
            AtomicInteger changes = new AtomicInteger();
            location.addListener(l -> changes.incrementAndGet());

            ObjectId db = pushUser(other, "ann");
            new FetchRepositoriesTask(owner, queue, location, source).invoke();
            // The first task brings the count from 0 to 2; each later successful task adds one.
            TestRepos.waitFor(() -> changes.get() == 2);
            assertEquals(db, git.getRepository().resolve("refs/review/db"));

            db = pushUser(other, "bob");
            new PollRepositoriesTask(owner, source, location, sender).invoke();
            TestRepos.waitFor(() -> changes.get() == 3);
            assertEquals(db, git.getRepository().resolve("refs/review/db"));

            db = pushUser(other, "cyd");
            new RefreshReposTask(owner, location, sender, new RepositoryRef("origin")).invoke();
            TestRepos.waitFor(() -> changes.get() == 4);
            assertEquals(db, git.getRepository().resolve("refs/review/db"));
            // Only cyd was in the last synced list, so cyd is the first user read back.
            assertEquals("cyd", ((ReviewUser) UserList.load(new ReviewDatabase(windowConnection)).getUsers().get(0)).getName());

            StoredConfig config = git.getRepository().getConfig();
            String url = config.getString("remote", "origin", "url");
            // A file URI to a folder never created, so the next fetch fails.
            config.setString("remote", "origin", "url", new File(tmp, "nowhere.git").toURI().toString());
            config.save();
            new FetchRepositoriesTask(owner, queue, location, source).invoke();
            waitForErrorBox();
            // Still 4: the failed fetch notified no change.
            assertEquals(4, changes.get());

            // the queue goes on after the error
            config.setString("remote", "origin", "url", url);
            config.save();
            new FetchRepositoriesTask(owner, queue, location, source).invoke();
            TestRepos.waitFor(() -> changes.get() == 5);
            windowConnection.close();
        } finally {
            // In finally, so a failed assertion still stops the queue and disposes the shell.
            queue.dispose();
            shell.dispose();
        }
    }
}
