/*
 * Drives the pull-request features end to end through the real SWT window. start() makes a
 * repository with develop and a checked-out feature/x, syncs one review user, and builds Main
 * through its non-public constructor, reading its private shell and tree by reflection. A dialog
 * is handled by registering an action with onDialog before the menu click that opens it. Because
 * the action runs later on the UI thread, each test then polls the Pull Requests tree with waitFor
 * until the expected labels appear.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pull-request jobs through the window (Main, built as main() builds it) on main, develop and feature/x. */
class PullRequestsTest {
    /**
     * The label of the test pull request. The two message lines "Add x" and "second line" appear
     * joined by a space.
     */
    static final String NODE = "feature/x \u21d2 develop: Add x second line";
    @TempDir
    File tmp;
    /**
     * These fields are set by start(), and close() uses them for teardown.
     */
    Git git;
    Main main;
    Shell window;
    Tree tree;

    @AfterEach
    void close() {
        // window is null when start() never got as far as building the window. In that case
        // nothing is disposed.
        if (window != null) {
            window.dispose();
            git.close();
        }
    }

    /** feature/x (checked out) one commit ahead of main and develop; user Ann (alias ann); the window. */
    void start() throws Exception {
        // The repository lives in its own subfolder, separate from the "home" folder passed to
        // Main.
        File dir = new File(tmp, "repo");
        git = TestRepos.init(dir);
        // develop is branched before feature/x gets its commit, so it stays at the initial state.
        git.branchCreate().setName("develop").call();
        git.checkout().setCreateBranch(true).setName("feature/x").call();
        TestRepos.commit(git, "x.txt", "x\n", "Feature x");
        Connection c = Connection.open(new RepoLocation(dir));
        // Syncing Ann into the review database lets the alias "ann" resolve in the dialogs. The
        // connection is closed right afterwards.
        UserList.syncUsers(UserList.of(List.of(ReviewUser.of("ann@example.com", "Ann", null, List.of("ann")))), new ReviewDatabase(c), RequestOptions.DEFAULT);
        c.close();
        // The constructor is not public, so it is made accessible and invoked with the same
        // argument types used elsewhere to build the window.
        Constructor<Main> m = Main.class.getDeclaredConstructor(Display.class, File.class, File.class, Connection.class, String[].class);
        m.setAccessible(true);
        File home = new File(tmp, "home");
        home.mkdirs();
        main = m.newInstance(Display.getDefault(), dir, home, Connection.open(new RepoLocation(dir)), new String[] {dir.getPath()});
        window = (Shell) field("shell");
        window.open();
        tree = (Tree) field("prTree");
    }

    /**
     * Reads a private field of Main by name. A renamed field fails with NoSuchFieldException.
     */
    Object field(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    /**
     * SWT.Show is fired first so that menus which fill their items when shown are populated. Items
     * match by prefix once "&" mnemonic markers are removed, submenus are followed recursively,
     * and the final item must be enabled before its Selection event is sent.
     */
    static void click(Menu menu, String... path) {
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if (item.getText().replace("&", "").startsWith(path[0])) {
                if (path.length > 1) {
                    click(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
                } else {
                    assertTrue(item.isEnabled(), path[0]);
                    item.notifyListeners(SWT.Selection, new Event());
                }
                return;
            }
        }
        throw new AssertionError("no menu item " + path[0]);
    }

    /**
     * The action is queued for the next dialog and runs 300 ms later on the UI thread, so the
     * dialog has opened before the action touches its controls.
     */
    static void onDialog(Consumer<Shell> action) {
        TestRepos.onNextDialog(shell -> Display.getDefault().timerExec(300, () -> action.accept(shell)));
    }

    /**
     * Collects items in pre-order, each parent before its children.
     */
    static void all(TreeItem[] items, List<TreeItem> out) {
        for (TreeItem item : items) {
            out.add(item);
            all(item.getItems(), out);
        }
    }

    /** The labels of the Pull Requests panel, depth first. */
    List<String> rows() {
        List<TreeItem> items = new ArrayList<>();
        all(tree.getItems(), items);
        return items.stream().map(TreeItem::getText).toList();
    }

    void waitFor(Predicate<List<String>> done) {
        // The rows are rebuilt on each poll, so the predicate always sees the current tree.
        TestRepos.waitFor(() -> done.test(rows()));
    }

    /** Selects the row whose label starts with {@code label}; the details then shown. */
    String select(String label) {
        // Tree.setSelection does not notify listeners, so a Selection event with the item set is
        // sent by hand. orElseThrow fails if no row matches, and the details text is read from the
        // second child of the tree's parent.
        List<TreeItem> items = new ArrayList<>();
        all(tree.getItems(), items);
        Event e = new Event();
        e.item = items.stream().filter(i -> i.getText().startsWith(label)).findFirst().orElseThrow();
        tree.setSelection((TreeItem) e.item);
        tree.notifyListeners(SWT.Selection, e);
        return ((StyledText) tree.getParent().getChildren()[1]).getText().trim();
    }

    void popup(String row, String item) {
        select(row);
        click(tree.getMenu(), item);
    }

    /**
     * Searches nested composites recursively and returns matches in child order, so indexes like
     * "Text 0" follow layout order.
     */
    static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            }
            if (c instanceof Composite) {
                result.addAll(controls((Composite) c, type));
            }
        }
        return result;
    }

    static boolean labels(Shell shell, String text) {
        return controls(shell, Label.class).stream().anyMatch(l -> l.getText().equals(text));
    }

    static Button button(Shell shell, String text) {
        return controls(shell, Button.class).stream().filter(b -> b.getText().startsWith(text)).findFirst().orElseThrow();
    }

    static void press(Shell shell, String text) {
        Button b = button(shell, text);
        // Setting a radio button programmatically does not clear the other buttons in its group,
        // so every other button in the shell is deselected here. Only non-radio buttons must be
        // enabled before they are pressed.
        if ((b.getStyle() & SWT.RADIO) != 0) {
            controls(shell, Button.class).forEach(other -> other.setSelection(other == b));
        } else {
            assertTrue(b.isEnabled(), text);
        }
        b.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * n counts Text controls in the order controls() returns them.
     */
    static void type(Shell shell, int n, String text) {
        controls(shell, Text.class).get(n).setText(text);
    }

    void create(String message, String assignees) {
        // The dialog action must be registered before the click, because the click opens the
        // dialog.
        onDialog(shell -> {
            type(shell, 0, message);
            type(shell, 1, assignees);
            press(shell, "Create");
        });
        click(window.getMenuBar(), "Review", "Create Pull Request");
    }

    void review(String row, String choice, String comment) {
        // choice selects the vote radio button. The comment goes into the first text field.
        onDialog(shell -> {
            press(shell, choice);
            type(shell, 0, comment);
            press(shell, "Review");
        });
        popup(row, "Review");
    }

    @Test
    void createRefusesADuplicateAndUnknownAssigneesAndTheViewerShowsIt() throws Exception {
        start();
        create("Add x\nsecond line", "ann");
        // The header row shows the count of pull requests.
        waitFor(rows -> rows.equals(List.of("Pull Requests (1)", NODE)));
        String details = select(NODE);
        // The details begin with the message title and the source and target, and end with the
        // rendered message.
        assertTrue(details.startsWith("Add x\n\nPull from feature/x to develop\n\nAuthor: Tester") && details.endsWith("Add x second line"), details);
        List<String> state = new ArrayList<>();
        // A second create dialog on the same branches: Create is disabled with the duplicate
        // notice. The target combo lists "develop main", so index 1 switches to main. The unknown
        // "bob" then disables Create again, and the dialog is closed without creating anything.
        onDialog(shell -> {
            type(shell, 0, "Again");
            state.add(button(shell, "Create").isEnabled() + " " + labels(shell, "There already exists a pull requests from 'refs/heads/feature/x' to 'refs/heads/develop'."));
            Combo targets = controls(shell, Combo.class).get(0);
            state.add(String.join(" ", targets.getItems()));
            targets.select(1);
            type(shell, 1, "ann, bob");
            state.add(button(shell, "Create").isEnabled() + " " + labels(shell, "Unknown user 'bob'."));
            shell.close();
        });
        click(window.getMenuBar(), "Review", "Create Pull Request");
        // The dialog action runs asynchronously, so the test waits until all three observations
        // have been recorded.
        TestRepos.waitFor(() -> state.size() == 3);
        assertEquals(List.of("false true", "develop main", "false true"), state);
        click(window.getMenuBar(), "Review", "Pull Request of Current Branch");
        // The viewer opens as a second shell next to the main window.
        TestRepos.waitFor(() -> Display.getDefault().getShells().length > 1);
        Shell viewer = Display.getDefault().getShells()[1];
        assertEquals("Pull Requests of feature/x", viewer.getText());
        assertEquals("Add x", controls(viewer, Table.class).get(0).getItem(0).getText(0));
    }

    @Test
    void assignAndReviewShowInTheLabelAndTheComments() throws Exception {
        start();
        create("Add x\nsecond line", "");
        waitFor(rows -> rows.size() == 2);
        // In the assign dialog, the first text field takes the assignee and the second takes the
        // comment.
        onDialog(shell -> {
            type(shell, 0, "ann");
            type(shell, 1, "please look");
            press(shell, "Assign");
        });
        popup(NODE, "Assign");
        // The assignment adds its comment as a child row, so the tree now has three rows.
        waitFor(rows -> rows.size() == 3);
        assertTrue(select("Tester: please look (on ").startsWith("Tester commented on "));
        // Each tree item's data is an Object[] whose first element is the node. Here it is read
        // from the first child of the header row.
        assertEquals(List.of("ann@example.com"), ((PullRequestNode) ((Object[]) tree.getItems()[0].getItem(0).getData())[0]).getPullRequest().getAssignees());
        review(NODE, "Approve", "fine");
        // The label prefix follows Tester's latest vote: +1 for approve, -1 for reject and ~1 for
        // no score. Withdraw removes the prefix but leaves the comment row.
        waitFor(rows -> rows.get(1).equals("(+1) " + NODE));
        assertTrue(select("+1 Tester: fine").startsWith("Tester approved on "));
        review("(+1) " + NODE, "Reject", "bad");
        waitFor(rows -> rows.get(1).equals("(-1) " + NODE));
        assertTrue(select("-1 Tester: bad").startsWith("Tester rejected on "));
        review("(-1) " + NODE, "No Score", "hm");
        waitFor(rows -> rows.get(1).equals("(~1) " + NODE));
        review("(~1) " + NODE, "Withdraw", "");
        waitFor(rows -> rows.size() == 3 && rows.get(1).equals(NODE));

        review(NODE, "Approve", "fine");
        waitFor(rows -> rows.get(1).equals("(+1) " + NODE));
        // The new commit moves feature/x's source head. The identity switch makes the next review
        // Ann's instead of Tester's.
        TestRepos.commit(git, "x.txt", "x2\n", "More x");
        StoredConfig config = git.getRepository().getConfig();
        config.setString("user", null, "name", "Ann");
        config.setString("user", null, "email", "ann@example.com");
        config.save();
        review("(+1) " + NODE, "Approve", "also fine");
        // Tester's vote and comment were made on the old source head.
        waitFor(rows -> rows.get(1).startsWith("(+1 ?2) (outdated) "));
        // Tester's approval, made on the old head, is now shown as a comment.
        assertTrue(select("+1 Tester: fine").startsWith("Tester commented on "));
    }

    @Test
    void editDeleteCommentsAndClose() throws Exception {
        start();
        create("Add x\nsecond line", "ann");
        waitFor(rows -> rows.size() == 2);
        onDialog(shell -> {
            type(shell, 0, "Better *x*");
            // The edited message keeps "*x*" literally in the row label.
            press(shell, "OK");
        });
        popup(NODE, "Edit");
        String edited = "feature/x \u21d2 develop: Better *x*";
        waitFor(rows -> rows.get(1).equals(edited));
        review(edited, "Approve", "fine");
        waitFor(rows -> rows.size() == 3);
        // This presses the confirmation button of the delete dialog that the popup opens.
        onDialog(shell -> press(shell, "Delete Comment"));
        popup("+1 Tester: fine", "Delete");
        waitFor(rows -> rows.equals(List.of("Pull Requests (1)", edited)));
        // A comment deleted meanwhile: Delete only informs.
        PullRequestEntry gone = PullRequestEntry.fromJson(Map.of("id", "gone", "owner", "pr", "created", 1L, "deleted", 2L, "properties", Map.of("author", PullRequestsRulesTest.ANN)));
        // The current commit of refs/review/db is recorded to prove that the action writes
        // nothing.
        String before = git.getRepository().resolve("refs/review/db").name();
        TestRepos.closeNextDialog();
        // The action is built directly from Main's private location and action executor instead of
        // going through a menu.
        new DeleteCommentsAction(List.of(PullRequestComment.fromInfo(gone, null)), (RepoLocation) field("location"), (ActionExecutor) field("actions")).invoke();
        // Once the information dialog is closed, only the main window is left open.
        assertEquals(1, Display.getDefault().getShells().length, "no confirmation");
        assertEquals(before, git.getRepository().resolve("refs/review/db").name());
        onDialog(shell -> {
            type(shell, 0, "not needed");
            press(shell, "Close");
        });
        popup(edited, "Close");
        // A closed pull request leaves the panel, and the header loses its count.
        waitFor(rows -> rows.equals(List.of("Pull Requests")));
        // Closing writes a commit on refs/review/db whose message names both branches and the
        // closing comment.
        assertEquals("Close pull request refs/heads/feature/x -> refs/heads/develop: not needed", git.log().add(git.getRepository().resolve("refs/review/db")).call().iterator().next().getFullMessage());
    }

}
