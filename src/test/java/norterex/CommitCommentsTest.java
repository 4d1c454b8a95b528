/*
 * Drives the review panel through SWT the way a user would: it builds the panel on a temporary Git
 * repository, selects a commit in the first table, queues the answer to the next dialog, fires a
 * context-menu item and then waits for the comments table or the details text to catch up. Other
 * tests write comment entries straight into the review database, as another client would, and
 * reload the model without widgets to check reply order, ownership, mention matching and commit
 * filtering. The shell is created for each test and disposed after it. panel() can be called again
 * within a test to rebuild the view over the same stored data.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syntevo.common.gui.ChangeListener;

/** The Commit Comments panel (ReviewContext) and the comment rules it rests on. */
class CommitCommentsTest {
    /**
     * JUnit gives each test a fresh directory, which holds both the Git repository and the
     * review.properties settings file.
     */
    @TempDir
    File tmp;

    /**
     * Every widget and dialog of the panel is parented on this shell, so disposing it after each
     * test also disposes the panel.
     */
    private final Shell shell = new Shell(Display.getDefault());
    /**
     * Set by the latest panel() call; the reflective read of the provider field later in this
     * class reads from this instance.
     */
    private ReviewContext view;

    @AfterEach
    void dispose() {
        shell.dispose();
    }

    /** The panel on tmp, built as Main builds it; a new call is a restart. */
    private Control panel() throws Exception {
        TaskListener listener = new TaskListener(shell, new Label(shell, SWT.NONE));
        ActionExecutor actions = new ActionExecutor(new TaskQueue(listener), listener);
        RepoLocation location = Connection.open(new RepoLocation(tmp)).getLocation();
        SettingsStore store = new SettingsStore(new File(tmp, "review.properties"));
        PullRequestContext context = new PullRequestContext(shell, location, store);
        // Each call reuses the same settings file and repository directory, so a second call sees
        // only what the first one stored, which is what makes it behave as a restart.
        view = new ReviewContext(shell, location, new ReviewProvider(context), actions, context, store, new TaskScheduler("test"));
        return view.getControl();
    }

    /**
     * Pre-order, depth-first walk: the root comes before its children, and children come in
     * getChildren order, so get(0), get(1) and get(2) in the tests are the first, second and third
     * tables in layout order.
     */
    private static <T> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** The item of the control's context menu, as it is when the menu opens. */
    private static MenuItem menuItem(Control control, String label) {
        Menu menu = control.getMenu();
        // Sending SWT.Show first lets the listeners that fill or enable items run, so the returned
        // item has the text and enabled state a user would see.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if (label.equals(item.getText())) {
                return item;
            }
        }
        // Failing here, rather than returning null, puts the missing label into the test report.
        throw new AssertionError("no menu item " + label);
    }

    private static void choose(Control control, String label) {
        // Only the Selection event is sent; the item's enabled state is not checked here.
        menuItem(control, label).notifyListeners(SWT.Selection, new Event());
    }

    /** The next dialog gets the text (if any) and the button pressed. */
    private static void answer(String text, String button) {
        // Must be called before the action that opens the dialog, because the callback is
        // registered for the next dialog to appear; when text is null, the first Text field is
        // left as it is.
        TestRepos.onNextDialog(s -> {
            if (text != null) {
                find(s, Text.class).get(0).setText(text);
            }
            // The first button whose label equals the given one is pressed; if none matches, the
            // callback presses nothing.
            for (Button b : find(s, Button.class)) {
                if (button.equals(b.getText())) {
                    b.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        });
    }

    private static void select(Table commits, String subject) {
        // The commit list fills asynchronously, so the method waits for at least one row before
        // scanning.
        TestRepos.waitFor(() -> commits.getItemCount() > 0);
        for (int i = 0; i < commits.getItemCount(); i++) {
            // Column 1 holds the commit subject, and the match is exact and case-sensitive.
            if (commits.getItem(i).getText(1).equals(subject)) {
                commits.setSelection(i);
                // setSelection raises no event by itself, so the Selection notification is sent by
                // hand to make the panel load that commit.
                commits.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no commit " + subject);
    }

    /** Writes a commit comment as another client would: author at a fixed time, optional line of a.txt and answered entry. */
    private static PullRequestEntry comment(ReviewDatabase db, RevCommit c, String name, String email, int time, Integer line, PullRequestEntry replyTo, String text) throws Exception {
        Map<String, String> p = new HashMap<>();
        // The time argument is a number of seconds added to a fixed epoch second, so a larger
        // value means a later comment; for example, time 3 gives second 1_700_000_003.
        p.put("author", new PersonIdent(name, email, Instant.ofEpochSecond(1_700_000_000L + time), ZoneOffset.UTC).toExternalString());
        // Without a line number the entry comments on the whole commit; with one it is tied to
        // that line of a.txt.
        if (line != null) {
            p.put("file", "a.txt");
            p.put("line", line.toString());
        }
        if (replyTo != null) {
            p.put("reply-to", replyTo.getId());
        }
        // The owner is built from the commit's full name, which ties the entry to that commit.
        return db.createEntry(RequestMethod.of(c.getName()), null, text, p);
    }

    /**
     * Builds the model without any widgets and passes the tree it reads once as both tree
     * arguments of load.
     */
    private ReviewProvider load() throws Exception {
        RepoLocation location = new RepoLocation(tmp);
        Connection c = Connection.open(location);
        try {
            ReviewProvider model = new ReviewProvider(new PullRequestContext(shell, location, new SettingsStore(new File(tmp, "review.properties"))));
            ReviewTree tree = ReviewTree.read(location, c);
            model.load(tree, tree, c);
            return model;
        } finally {
            // Closing in finally releases the connection even when reading or loading throws.
            c.close();
        }
    }

    private static ReviewDatabase db(File dir) throws Exception {
        return new ReviewDatabase(Connection.open(new RepoLocation(dir)));
    }

    private static void addUsers(ReviewDatabase db) throws Exception {
        // Registers two users with one alias each; the tests use the aliases @tt and @bobby as
        // mentions.
        UserList.syncUsers(UserList.of(List.of(ReviewUser.of("tester@example.com", "Tester", null, List.of("tt")),
                ReviewUser.of("bob@example.com", "Bob", null, List.of("bobby")))), db, RequestOptions.DEFAULT);
    }

    @Test
    void commitCommentIsShownKeptAfterRestartEditedAndDeleted() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            TestRepos.commit(git, "a.txt", "one\n", "Add a");
            addUsers(db(tmp));
            Control control = panel();
            select(find(control, Table.class).get(0), "Add a");
            // The answer is queued before the menu item opens the dialog, and the body mixes
            // Markdown emphasis with a mention.
            answer("Looks **good**, @tt", "OK");
            choose(find(control, Table.class).get(0), "Add Review Comment");
            Table comments = find(control, Table.class).get(1);
            TestRepos.waitFor(() -> comments.getItemCount() == 1);
            StyledText details = find(control, StyledText.class).get(0);
            String text = details.getText();
            // The details show the rendered body, so the asterisks around good no longer appear in
            // the text.
            assertTrue(text.contains("Tester commented on ") && text.contains("Looks good, @tt"), text);
            // The bold bit of the style at the mention is tested, which passes whether or not
            // other style bits are set.
            assertEquals(SWT.BOLD, details.getStyleRangeAtOffset(text.indexOf("@tt")).fontStyle & SWT.BOLD);

            // A second panel over the same directory must list the comment again, which shows the
            // comment was stored.
            Control restarted = panel();
            select(find(restarted, Table.class).get(0), "Add a");
            Table kept = find(restarted, Table.class).get(1);
            assertEquals(1, kept.getItemCount());
            kept.setSelection(0);
            answer("Changed", "OK");
            choose(kept, "Edit Comment");
            TestRepos.waitFor(() -> kept.getItemCount() == 1 && kept.getItem(0).getText().contains("Changed"));
            kept.setSelection(0);
            // Deleting asks for confirmation; the dialog button labelled Delete Comment is the one
            // pressed.
            answer(null, "Delete Comment");
            choose(kept, "Delete Comment");
            TestRepos.waitFor(() -> kept.getItemCount() == 0);
        }
    }

    @Test
    void lineCommentIsRepliedToEditedAndDeleted() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RevCommit a = TestRepos.commit(git, "a.txt", "one\ntwo\nthree\n", "Add a");
            comment(db(tmp), a, "Bob", "bob@example.com", 0, 3, null, "Bob's");
            Control control = panel();
            List<Table> tables = find(control, Table.class);
            Table comments = tables.get(1);
            Table lines = tables.get(2);
            select(tables.get(0), "Add a");
            // The lines table has one row for each of the three lines of a.txt, and Bob's comment
            // is the only entry so far.
            TestRepos.waitFor(() -> lines.getItemCount() == 3 && comments.getItemCount() == 1);
            lines.setSelection(1);
            answer("Line two", "OK");
            choose(lines, "Add Review Comment");
            // Row 1 is line two, and its column 0 gets a marker once that line carries a comment.
            TestRepos.waitFor(() -> comments.getItemCount() == 2 && "\u25cf".equals(lines.getItem(1).getText(0)));
            comments.setSelection(1);
            // Sorted by line, the new line-two comment is row 0 and Bob's line-three comment is
            // row 1; its Edit item is disabled.
            assertFalse(menuItem(comments, "Edit Comment").isEnabled(), "someone else's comment");
            comments.setSelection(0);
            answer("A reply", "OK");
            choose(comments, "Reply");
            TestRepos.waitFor(() -> comments.getItemCount() == 3);
            // The reply is listed directly under its parent at row 1, ahead of Bob's comment.
            PositionedComment reply = (PositionedComment) comments.getItem(1).getData();
            assertEquals("A reply", reply.getBody());
            assertEquals("Line two", reply.getParent().getBody());

            comments.setSelection(1);
            answer("Edited", "OK");
            choose(comments, "Edit Comment");
            TestRepos.waitFor(() -> "Edited".equals(((PositionedComment) comments.getItem(1).getData()).getBody()));
            comments.setSelection(1);
            answer(null, "Delete Comment");
            choose(comments, "Delete Comment");
            TestRepos.waitFor(() -> comments.getItemCount() == 2);

            // deleteComment deletes too (a dialog it opened would be closed unanswered); a removed listener hears nothing
            Field field = ReviewContext.class.getDeclaredField("provider");
            field.setAccessible(true);
            ReviewCommentProvider provider = (ReviewCommentProvider) field.get(view);
            AtomicInteger removed = new AtomicInteger(), kept = new AtomicInteger();
            // This listener is added and then removed to check that removal takes effect, while
            // the second listener shows that change events still arrive.
            ChangeListener listener = p -> removed.incrementAndGet();
            provider.addListener(listener);
            provider.addListener(p -> kept.incrementAndGet());
            provider.removeListener(listener);
            boolean[] looked = {false};
            // After one second, any visible shell, such as a confirmation dialog opened by
            // deleteComment, is closed without an answer; looked records that this has run.
            Display.getDefault().timerExec(1000, () -> {
                for (Shell s : Display.getDefault().getShells()) {
                    if (s.isVisible()) {
                        s.close();
                    }
                }
                looked[0] = true;
            });
            assertTrue(provider.deleteComment((CommentItem) comments.getItem(0).getData()));
            TestRepos.waitFor(() -> looked[0] && comments.getItemCount() == 1 && kept.get() > 0);
            assertEquals(0, removed.get());
        }
    }

    @Test
    void pullRequestOfACommitIsShownWithVersionsAndComments() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            // base is the commit that TestRepos.init leaves at HEAD.
            RevCommit base = git.getRepository().parseCommit(git.getRepository().resolve("HEAD"));
            git.checkout().setCreateBranch(true).setName("feature").call();
            RevCommit f = TestRepos.commit(git, "f.txt", "f\n", "Feature work");
            git.checkout().setName("main").call();
            // A no-fast-forward merge gives main a merge commit whose second parent is the feature
            // commit.
            git.merge().include(f).setFastForward(FastForwardMode.NO_FF).setMessage("Merge feature").call();
            RevCommit merge = git.getRepository().parseCommit(git.getRepository().resolve("HEAD"));
            ReviewDatabase db = db(tmp);
            ItemContext user = new RepoLocation(tmp).getCurrentUser();
            PullRequestDraft draft = PullRequestDraft.create(Branch.forLocalName("main"), new Commit(base), new Commit(base), new Commit(f), user);
            // The first head is 40 characters (7 × 5 + 5) that name no object in this repository,
            // which is why it is reported as not yet pulled; the second head is the merge commit.
            draft.setHeads(List.of(new Commit("1234567".repeat(5) + "12345"), new Commit(merge)));
            PullRequestEntry pr = db.createEntry(RequestMethod.PULL_REQUEST, RepositoryPath.of("feature"), "Add feature\n\nSome *details*", draft.toProperties());
            // This comment is owned by the pull request entry rather than by a commit.
            db.createEntry(RequestMethod.of(pr.getOwner()), null, "Nice work", PullRequestCommentParser.fromComment(user, new Commit(f), null).toProperties());
            Control control = panel();
            // Selecting the merge commit, one of the pull request's heads, shows the pull request
            // in the details.
            select(find(control, Table.class).get(0), "Merge feature");
            String text = find(control, StyledText.class).get(0).getText();
            assertTrue(text.contains("Pull request from feature to main ('Add feature')"), text);
            assertTrue(text.contains("Versions\n\u2022 ") && text.contains("1234567 (not yet pulled"), text);
            assertTrue(text.contains("Tester commented on") && text.endsWith("Nice work"), text);
        }
    }

    @Test
    void repliesFollowTheirParentsAndOrphansComeLast() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RevCommit a = TestRepos.commit(git, "a.txt", "1\n2\n3\n", "Add a");
            ReviewDatabase db = db(tmp);
            String ann = "ann@example.com";
            // All entries share one email, and the time offsets 1 to 8 follow the order in which
            // they are written.
            comment(db, a, "Ann", ann, 1, 3, null, "r3");
            PullRequestEntry r1 = comment(db, a, "Bob", ann, 2, 1, null, "r1");
            PullRequestEntry x = comment(db, a, "Bob", ann, 3, 1, r1, "x");
            comment(db, a, "Ann", ann, 4, 1, r1, "y");
            comment(db, a, "Ann", ann, 5, 1, x, "x1");
            PullRequestEntry gone = comment(db, a, "Ann", ann, 6, 2, null, "gone");
            PullRequestEntry o = comment(db, a, "Ann", ann, 7, 2, gone, "o");
            comment(db, a, "Ann", ann, 8, 2, o, "o1");
            db.deleteEntries(List.of(gone), null);
            List<String> bodies = new ArrayList<>();
            for (Object c : load().getCommentTree().getComments(new Commit(a.getName()), RepositoryPath.of("a.txt"))) {
                bodies.add(((PositionedComment) c).getBody());
            }
            // a reply to a deleted comment is left out; its own replies go to the end
            assertEquals(List.of("r1", "x", "x1", "y", "r3", "o1"), bodies);
        }
    }

    @Test
    void ownCommentsNeedNameAndEmailMentionsNameOrEmail() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            // The repository has only the initial commit, so the comments go on HEAD.
            RevCommit a = git.getRepository().parseCommit(git.getRepository().resolve("HEAD"));
            ReviewDatabase db = db(tmp);
            addUsers(db);
            // A comment by the name Tester but with another email does not count as the user's
            // own: it is expected to be neither editable nor visible.
            comment(db, a, "Tester", "other@example.com", 3, null, null, "same name");
            comment(db, a, "Bob", "bob@example.com", 2, null, null, "hey @bobby");
            comment(db, a, "Tester", "tester@example.com", 1, null, null, "mine @tt");
            List<String> seen = new ArrayList<>();
            // Each comment is summarised as its body, isEditable, isVisible and getLines, in the
            // order the map holds them.
            for (Object c : (List<?>) load().getCommentMap().get(new Commit(a.getName()))) {
                CommitComment cc = (CommitComment) c;
                seen.add(cc.getBody() + " " + cc.isEditable() + " " + cc.isVisible() + " " + cc.getLines());
            }
            // oldest first
            assertEquals(List.of("mine @tt true true [Tester]", "hey @bobby false false [Bob]", "same name false false []"), seen);
            UserList users = UserList.load(db);
            // Robert carries Bob's email, so @bobby matches even though the name differs.
            assertTrue(ReviewProvider.matchesUser("@bobby", ItemContext.fromIdent(new PersonIdent("Robert", "bob@example.com")), users));
            // With no ident, the alias matches nothing.
            assertFalse(ReviewProvider.matchesUser("@bobby", null, users));
        }
    }

    @Test
    void filterKeepsCommitsByMessageHashPathOrRefName() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RevCommit a = TestRepos.commit(git, "src/a.txt", "a\n", "Add a");
            TestRepos.commit(git, "b.txt", "b\n", "Add b");
            // Tags the first commit so that it can be found by ref name.
            git.tag().setName("v1").setObjectId(a).call();
            Control control = panel();
            Table commits = find(control, Table.class).get(0);
            Text filter = find(control, Text.class).get(0);
            // There are three rows: the initial commit from init plus Add a and Add b.
            TestRepos.waitFor(() -> commits.getItemCount() == 3);
            // Each pair is a filter text and the single subject that must remain: a message match
            // regardless of case, a 7-character hash prefix, a full path, a directory and a tag
            // name.
            for (String[] c : new String[][] {{"ADD B", "Add b"}, {a.getName().substring(0, 7), "Add a"}, {"src/a.txt", "Add a"}, {"src", "Add a"}, {"v1", "Add a"}}) {
                filter.setText(c[0]);
                TestRepos.waitFor(() -> commits.getItemCount() == 1 && commits.getItem(0).getText(1).equals(c[1]));
            }
            filter.setText("");
            TestRepos.waitFor(() -> commits.getItemCount() == 3);
            FilterOptions path = new FilterOptions("src/a.txt", null, NullProgressMonitor.INSTANCE, new Commit(a.getName()));
            // With the flag false, the path src/a.txt does not filter Add a.
            assertFalse(FilterUtils.isFiltered(new RepoLocation(tmp), "Add a", false, path), "path matching needs the flag");
        }
    }
}
