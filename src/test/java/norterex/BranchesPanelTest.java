/*
 * Drives the real window through reflection. open builds Main through its private constructor on a
 * temp repository and reads private fields such as the branch tree, the task queue and the details
 * text. refresh clicks View > Refresh Branches, then submits a marker job to the window's
 * TaskQueue. Because that queue runs jobs in order and shows follow-ups on the UI thread, the
 * marker's follow-up running means the refreshes before it have been shown. Rows are read as text
 * lines, with sections flush left and their rows indented two spaces. The tests check those lines
 * and the details text that selecting a row fills in.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Branches panel of the window (Main), on repositories built in temp folders. */
class BranchesPanelTest {
    @TempDir
    File tmp;

    /**
     * Set by scenario or by the test itself, and closed after each test.
     */
    private Git git;
    private Main main;
    private Tree tree;

    /**
     * main: 1 commit ahead of, 2 behind origin/main; feature/login with git-flow config; an
     * annotated tag v1.0, a lightweight tag, one stash.
     */
    private Git scenario() throws Exception {
        git = TestRepos.init(new File(tmp, "repo"));
        // A bare repository set up as origin; a second clone of it pushes the commits that main
        // falls behind on.
        File origin = TestRepos.bareOrigin(git, new File(tmp, "origin.git"));
        StoredConfig config = git.getRepository().getConfig();
        // main tracks origin/main through config, so ahead and behind counts can be worked out.
        config.setString("branch", "main", "remote", "origin");
        config.setString("branch", "main", "merge", "refs/heads/main");
        // git-flow settings give feature branches the prefix "feature/", which puts feature/login
        // into its own Features section.
        config.setString("gitflow", "prefix", "feature", "feature/");
        config.setString("gitflow", "branch", "develop", "develop");
        config.save();
        // The other clone pushes two commits; the local fetch then sees them, so main is two
        // behind.
        try (Git other = TestRepos.cloneOf(origin, new File(tmp, "other"))) {
            TestRepos.commit(other, "b", "b\n", "Other one");
            TestRepos.commit(other, "c", "c\n", "Other two");
            other.push().call();
        }
        git.fetch().setRemote("origin").call();
        // One local commit after the fetch makes main one ahead.
        TestRepos.commit(git, "d", "d\n", "Local change");
        git.branchCreate().setName("feature/login").call();
        git.tag().setName("v1.0").setMessage("Release one").setAnnotated(true).call();
        git.tag().setName("light").setAnnotated(false).call();
        // Writing README leaves a change for the stash to save.
        TestRepos.write(git, "README", "changed\n");
        git.stashCreate().setWorkingDirectoryMessage("wip stash").call();
        return git;
    }

    /** Opens the window on {@code repo} as Main.main does, and waits for the first branch listing. */
    private void open(File repo) throws Exception {
        // The private constructor is found by its parameter types, so a change to its signature
        // fails here with NoSuchMethodException.
        Constructor<Main> c = Main.class.getDeclaredConstructor(Display.class, File.class, File.class, Connection.class, String[].class);
        c.setAccessible(true);
        File home = new File(tmp, "home");
        home.mkdirs();
        // Opened with no command-line arguments.
        main = c.newInstance(Display.getDefault(), repo, home, Connection.open(new RepoLocation(repo)), new String[0]);
        tree = field("branchTree");
        // The first listing is waited for the same way as any later refresh.
        refresh(null);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(main);
    }

    /**
     * View > Refresh Branches (F5); waits until it and the refreshes before it are done and shown, then for its rows
     * with all tracking counts (and {@code row}, if given).
     */
    private void refresh(String row) throws Exception {
        // The listing before the click; the identity check below tells that a new listing object
        // replaced it.
        Object before = field("lastListing");
        menuItem(viewMenu(), "Refresh Branches").notifyListeners(SWT.Selection, new Event());
        AtomicBoolean shown = new AtomicBoolean();
        ((TaskQueue) field("queue")).submit((s, o, h, l) -> x -> shown.set(true));
        TestRepos.waitFor(() -> {
            try {
                // Waits until the marker follow-up has run, the listing object has changed, rows
                // exist, no row shows "?" (treated as counts still pending), and the wanted row,
                // if one is given, is present.
                return shown.get() && field("lastListing") != before && !rows().isEmpty() && !rows().toString().contains("?") && (row == null || rows().contains(row));
            } catch (Exception e) {
                // Reflection failures inside the wait become test failures.
                throw new AssertionError(e);
            }
        });
    }

    private Menu viewMenu() throws Exception {
        Shell shell = field("shell");
        return menuItem(shell.getMenuBar(), "&View").getMenu();
    }

    private static MenuItem menuItem(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            // Prefix match: the first item whose text starts with the label wins, whatever text
            // follows it.
            if (item.getText().startsWith(text)) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The tree as lines: sections, and their rows indented. */
    private List<String> rows() {
        List<String> lines = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            lines.add(item.getText());
            for (TreeItem child : item.getItems()) {
                // Child text is trimmed and then indented by exactly two spaces, so the indent
                // marks depth.
                lines.add("  " + child.getText().trim());
            }
        }
        return lines;
    }

    private TreeItem find(String text) {
        for (TreeItem item : tree.getItems()) {
            for (TreeItem child : item.getItems()) {
                // First child in any section matching by prefix, so "main 1>" finds the main row
                // whatever its counts end with.
                if (child.getText().trim().startsWith(text)) {
                    return child;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /** Selects the row as a click does; returns the details text. */
    private String select(TreeItem item) throws Exception {
        tree.setSelection(item);
        Event e = new Event();
        // The event carries the item, as a real click would, so the listener knows which row was
        // chosen.
        e.item = item;
        tree.notifyListeners(SWT.Selection, e);
        return ((StyledText) field("branchDetails")).getText();
    }

    @AfterEach
    void close() throws Exception {
        // Only when open got as far as building Main.
        if (main != null) {
            ((Shell) field("shell")).dispose();
            ((Connection) field("windowConnection")).close();
        }
        if (git != null) {
            git.close();
        }
    }

    @Test
    void listsBranchesWithTrackingCountsAndRefreshesThem() throws Exception {
        open(scenario().getRepository().getWorkTree());
        List<String> rows = rows();
        // The first row is the HEAD entry, naming the current branch.
        assertEquals("HEAD (main)", rows.get(0));
        assertTrue(rows.contains("Local Branches (1)"), rows.toString());
        // "1>" is one ahead and "<2" two behind, matching the scenario's one local and two fetched
        // commits.
        assertTrue(rows.contains("  main 1> <2 origin"), rows.toString());
        String remote = rows.stream().filter(r -> r.startsWith("origin")).findFirst().orElseThrow();
        // The remote row shows the remote name and the bare origin's file url, with or without a
        // trailing slash.
        assertTrue(remote.matches("origin +- file:.*origin\\.git/?"), remote);
        TreeItem mainRow = find("main 1>");
        // The current branch row is bold and starts out selected.
        assertTrue((mainRow.getFont().getFontData()[0].getStyle() & SWT.BOLD) != 0, "current branch bold");
        assertEquals(mainRow, tree.getSelection()[0]);
        String details = select(mainRow);
        assertTrue(details.contains("Tracking State: 1 commit ahead, 2 commits behind"), details);
        assertTrue(details.contains("Upstream: origin/main"), details);
        assertTrue(details.contains("Author: Tester <tester@example.com>"), details);
        assertTrue(details.contains("Commit Message: Local change\nCommitter Date: "), details);

        // A second local commit makes main two ahead, and the refresh waits until that row
        // appears.
        TestRepos.commit(git, "e", "e\n", "Second local change");
        refresh("  main 2> <2 origin");
        assertTrue(select(find("main 2>")).contains("Commit Message: Second local change"));
    }

    @Test
    void showsTagsAndStashesWithTheirDetails() throws Exception {
        open(scenario().getRepository().getWorkTree());
        List<String> rows = rows();
        int tags = rows.indexOf("Tags (2)");
        // Expected order: both tags, the annotated one followed by its message, and the Stashes
        // section straight after them.
        assertEquals(List.of("  light", "  v1.0 - Release one", "Stashes (1)"), rows.subList(tags + 1, tags + 4), rows.toString());
        // Only the end of the stash row is fixed (its message), so it is matched by suffix.
        assertTrue(rows.get(tags + 4).endsWith(": wip stash"), rows.toString());

        String tag = select(find("v1.0"));
        assertTrue(tag.contains("Tag Message: Release one"), tag);
        assertTrue(tag.contains("Tagger: Tester <tester@example.com>"), tag);
        assertTrue(tag.contains("Tag Date: "), tag);
        // The lightweight tag has no tag message in its details.
        assertFalse(select(find("light")).contains("Tag Message"));
        // The stash row is found by the full text read above.
        String stash = select(find(rows.get(tags + 4).trim()));
        assertTrue(stash.contains("Stash: stash@{0}"), stash);
        assertTrue(stash.contains("Commit Message: wip stash"), stash);
    }

    @Test
    void putsGitFlowBranchesInTheirSections() throws Exception {
        open(scenario().getRepository().getWorkTree());
        List<String> rows = rows();
        int features = rows.indexOf("Features (1)");
        // Inside its section the branch is shown without the prefix, as "login", and the Local
        // Branches section follows.
        assertEquals("  login", rows.get(features + 1), rows.toString());
        assertEquals("Local Branches (1)", rows.get(features + 2), rows.toString());
        assertTrue(select(find("login")).contains("Head: "));
    }

    @Test
    void rowFilterKeepsMatchingRowsUntilCleared() throws Exception {
        open(scenario().getRepository().getWorkTree());
        List<String> all = rows();
        // main is selected so that the context menu acts on its row.
        tree.setSelection(find("main 1>"));
        Menu menu = tree.getMenu();
        // The Show event lets the menu set up its items before one is chosen.
        menu.notifyListeners(SWT.Show, new Event());
        menuItem(menu, "Filter Rows Like This").notifyListeners(SWT.Selection, new Event());
        // The HEAD row and main's section stay at the top after filtering.
        assertEquals(List.of("HEAD (main)", "Local Branches (1)", "  main 1> <2 origin"), rows().subList(0, 3));
        // Every remaining indented row mentions main, and the tag rows are gone.
        assertTrue(rows().stream().filter(r -> r.startsWith("  ")).allMatch(r -> r.contains("main")), rows().toString());
        assertFalse(rows().toString().contains("v1.0"));

        menu.notifyListeners(SWT.Show, new Event());
        menuItem(menu, "Clear Filter").notifyListeners(SWT.Selection, new Event());
        // Clearing the filter brings back exactly the unfiltered rows.
        assertEquals(all, rows());
    }

    @Test
    void viewMenuRadioItemsSwitchThePanels() throws Exception {
        // A plain repository is enough, since only panel switching is checked.
        open(TestRepos.init(new File(tmp, "repo")).getRepository().getWorkTree());
        // The tree sits in a composite inside the tab folder, hence the two getParent calls.
        TabFolder folder = (TabFolder) tree.getParent().getParent();
        MenuItem branches = menuItem(viewMenu(), "Branches");
        MenuItem users = menuItem(viewMenu(), "Users");
        assertTrue(branches.getSelection());
        // The selection is set before notifying, as a click does, because the event alone doesn't
        // change it.
        users.setSelection(true);
        users.notifyListeners(SWT.Selection, new Event());
        assertEquals("Users", folder.getSelection()[0].getText());
        assertFalse(branches.getSelection());
        // Switching tabs directly must move the radio selection back to Branches.
        folder.setSelection(0);
        folder.notifyListeners(SWT.Selection, new Event());
        assertTrue(branches.getSelection());
        assertFalse(users.getSelection());
    }

    @Test
    void repositoryGoneShowsAnEmptyPanel() throws Exception {
        git = TestRepos.init(new File(tmp, "repo"));
        open(git.getRepository().getWorkTree());
        assertEquals(List.of("HEAD (main)", "Local Branches (1)", "  main"), rows());
        AtomicBoolean idle = new AtomicBoolean();
        ((TaskQueue) field("queue")).submit((s, o, h, l) -> {
            idle.set(true);
            return null;
        });
        TestRepos.waitFor(idle::get);
        // The repository is closed and its git directory deleted, so the next refresh can't read
        // it.
        git.close();
        FileUtils.delete(git.getRepository().getDirectory(), FileUtils.RECURSIVE);
        menuItem(viewMenu(), "Refresh Branches").notifyListeners(SWT.Selection, new Event());
        // The panel empties rather than keeping stale rows, and the details text is cleared as
        // well.
        TestRepos.waitFor(() -> tree.getItemCount() == 0);
        assertEquals("", ((StyledText) field("branchDetails")).getText());
    }

    @Test
    void detachedHeadShowsItsCommitAsTheCurrentRow() throws Exception {
        git = TestRepos.init(new File(tmp, "repo"));
        String id = TestRepos.commit(git, "a", "a\n", "Second").getName();
        // Checking out a commit id detaches HEAD.
        git.checkout().setName(id).call();
        open(git.getRepository().getWorkTree());
        List<String> rows = rows();
        // The HEAD row shows the first seven characters of the commit id.
        assertEquals("HEAD (" + id.substring(0, 7) + ")", rows.get(0));
        assertEquals(List.of("Local Branches (1)", "  main"), rows.subList(1, 3));
        // The HEAD row is selected and bold, and its details have no tracking state.
        assertEquals(tree.getItem(0), tree.getSelection()[0]);
        assertTrue((tree.getItem(0).getFont().getFontData()[0].getStyle() & SWT.BOLD) != 0);
        assertFalse(select(tree.getItem(0)).contains("Tracking State"));
    }
}
