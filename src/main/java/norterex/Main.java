/*
 * Starts the SWT application. It opens a connection on the repository directory, builds a tabbed
 * window with the Branches, Pull Requests, Commit Comments, Repositories and Users panels and a
 * menu bar, and runs the event loop until the shell closes. Slow work goes two ways: jobs started
 * from the UI go through the TaskQueue, whose results come back as UI follow-ups, and reading the
 * repository rows runs on the TaskScheduler, which posts results with UiThread.invokeLater. A
 * listener on the location reloads the branches, users and repositories after each reported
 * change, unless a publish is running. Each branch load also rebuilds the Pull Requests tree,
 * because both trees read the same last listing.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.syntevo.common.gui.PopupMenuBuilder;
import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.UiThread;

/**
 * The start: one window on a Git repository (first argument, default the working directory) with
 * the Branches, Pull Requests, Commit Comments, Repositories and Users panels. Further arguments
 * are added to the repositories list, which is polled and fetched in the background.
 */
public final class Main {
    private final Display display;
    private final File dir;
    private final Shell shell;
    private final TaskListener listener;
    private final TaskQueue queue;
    private final ActionExecutor actions;
    private final RepoLocation location;
    private final SettingsStore store;
    private final PullRequestContext context;
    private final RenderContext ctx;
    private final Connection windowConnection;
    private final ConnectionFactory connectionFactory = new ConnectionFactory();
    private final ReviewProvider reviewProvider;
    private final RepositoryManager repositories;
    private final RepositoryCache cache = new RepositoryCache();
    private final TaskScheduler scheduler = new TaskScheduler("Repository updates");
    private final List<TabItem> tabs = new ArrayList<>();

    private Tree branchTree;
    private StyledText branchDetails;
    private RefGraphBuilder builder;
    /**
     * The last ref listing loaded. It starts empty, is handed to the next browser refresh, and is
     * reused to refill both trees when a filter changes.
     */
    private RefListing lastListing = RefListing.EMPTY;
    /**
     * False until the first fill. That fill takes section expansion from the builder instead of
     * restoring the user's expansion.
     */
    private boolean branchesLoaded;
    /**
     * The branch row filter text. An empty text shows every row and keeps empty sections.
     */
    private String branchFilter = "";
    /**
     * A bold variant of the tree font for current-branch rows. It is disposed together with the
     * tree.
     */
    private Font branchBold;

    private Text prFilter;
    private Tree prTree;
    /**
     * The root of the pull request filter model, rebuilt by each fillPullRequests. It is null
     * before the first branch load.
     */
    private RowModel prRoot;
    /**
     * Maps each filter row to {entry, owning pull request node}. Keys are compared by identity, so
     * each row object finds its own pair.
     */
    private final Map<RowModel, ListEntry[]> prRows = new IdentityHashMap<>();

    private Table repoTable;
    private StyledText repoDetails;
    private RepositoryNodeRenderer renderer;
    /**
     * The rows currently shown in the repository table, in the same order as its items, so a table
     * index is also an index here.
     */
    private List<RepositoryRow> repoItems = new ArrayList<>();
    /**
     * The images made for the current table rows. They are disposed and replaced on each fill.
     */
    private final List<Image> repoImages = new ArrayList<>();
    /**
     * True while a repository read is scheduled but has not started yet, so further reload
     * requests are merged into it.
     */
    private final AtomicBoolean repoReloadPending = new AtomicBoolean();

    private UserView userView;
    /**
     * The last loaded user list. Add, Edit and Remove copy it and save the copy instead of
     * changing it in place.
     */
    private List<Object> users = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Display display = new Display();
        // The first argument selects the repository directory and defaults to the working
        // directory. The path is made canonical, so the window title and the relative paths of
        // Line History use one form.
        File dir = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        // Settings live in the directory named by the norterex.home system property, or otherwise
        // in .norterex under the user's home. The directory is created when it is missing.
        File home = new File(System.getProperty("norterex.home", new File(System.getProperty("user.home"), ".norterex").getPath()));
        home.mkdirs();
        Connection connection;
        // If no connection can be opened, the program shows an error box and exits before any
        // window is built.
        try {
            connection = Connection.open(new RepoLocation(dir));
        } catch (IOException e) {
            MessageBox box = new MessageBox(new Shell(display), SWT.ICON_ERROR | SWT.OK);
            box.setText(Brand.getProductName());
            box.setMessage("No Git repository at " + dir + ": " + e.getMessage());
            box.open();
            display.dispose();
            return;
        }
        new Main(display, dir, home, connection, args).run();
    }

    private Main(Display display, File dir, File home, Connection connection, String[] args) {
        this.display = display;
        this.dir = dir;
        shell = new Shell(display);
        shell.setText(Brand.getProductName() + " - " + dir);
        shell.setLayout(new GridLayout());
        TabFolder folder = new TabFolder(shell, SWT.TOP);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // A status bar below the tabs holds the task status label, which the TaskListener updates,
        // and a Cancel button that cancels through the queue.
        Composite bar = new Composite(shell, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bar.setLayout(new GridLayout(2, false));
        Label status = new Label(bar, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        listener = new TaskListener(shell, status);
        queue = new TaskQueue(listener);
        button(bar, "Cancel", queue::cancel);
        // Closing the window stops both the task queue and the background scheduler.
        shell.addListener(SWT.Dispose, e -> {
            queue.dispose();
            scheduler.dispose();
        });
        actions = new ActionExecutor(queue, listener);
        location = connection.getLocation();
        store = new SettingsStore(new File(home, "review.properties"));
        context = new PullRequestContext(shell, location, store);
        ctx = context.getRenderContext();
        windowConnection = connection;
        reviewProvider = new ReviewProvider(context);

        // The repository list has its own properties file, separate from review.properties. The
        // same settings object is also handed to the updater below.
        SettingsStore settings = new SettingsStore(new File(home, "repositories.properties"));
        RepositoryEvents events = new RepositoryEvents();
        repositories = new RepositoryManager(settings, events);
        // Registering the repositories runs on the scheduler, off the UI thread. The window's
        // directory is added first with true, and the remaining arguments are added with false.
        scheduler.schedule(() -> {
            repositories.add(dir, true);
            // The loop starts at 1 because args[0], when present, is the window's directory, which
            // was already added.
            for (int i = 1; i < args.length; i++) {
                repositories.add(new File(args[i]), false);
            }
            reloadRepositories();
            // the updater's first pass: after the rows are read, with the window's repository locked
            scheduler.schedule(() -> BackgroundRepositoryUpdater.start(repositories, cache, new ServerStateProvider(settings), events, new RemoteFactory(), new UpdateSemaphore(), new Credentials(), settings, scheduler));
        });

        // The panels are created in this order, and that is also the order of the tabs list that
        // createMenus turns into View items. createMenus therefore has to run after all the
        // panels.
        createBranchesPanel(folder);
        createPullRequestsPanel(folder);
        tab(folder, "Commit Comments", new ReviewContext(folder, location, reviewProvider, actions, context, store, scheduler).getControl());
        createRepositoriesPanel(folder);
        createUsersPanel(folder);
        createMenus(folder);
        // Each change the location reports reloads three panels. Changes reported while
        // PublishRefresh says a publish is running are ignored here.
        location.addListener(l -> {
            if (!PublishRefresh.isPublishing()) {
                refreshBranches();
                loadUsers();
                reloadRepositories();
            }
        });
        // Only the branch load starts here. Users are loaded from the location listener, and the
        // repository rows are loaded from the scheduler task above.
        refreshBranches();
    }

    private void run() {
        shell.setSize(1100, 800);
        shell.open();
        // The usual SWT loop: it dispatches pending events and sleeps when there are none.
        while (!shell.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (RuntimeException e) {
                listener.showError("Error", String.valueOf(e.getMessage()), e.toString());
            }
        }
        // The window's connection is closed only after the shell is gone, because the panels and
        // menus use it until then.
        windowConnection.close();
        display.dispose();
    }

    // ---- menus

    private void createMenus(TabFolder folder) {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);

        Menu review = menu(bar, "&Review");
        // One owner, labelled Review Database, is shared by the fetch, poll, refresh and
        // user-editing tasks of the Review menu.
        JobOwner owner = new JobOwner(actions, new ActionLabel("Review Database"));
        // The remote is looked up each time the source is asked, not once here.
        RepoSource source = () -> windowConnection.getReviewQuery().getRemote();
        PullRequestSender sender = new PullRequestSender(windowConnection);
        action(review, "Fetch Review Database", new FetchRepositoriesTask(owner, queue, location, source));
        action(review, "Refresh Pull Requests", new PollRepositoriesTask(owner, source, location, sender));
        Menu refreshFrom = menu(review, "Refresh from");
        // The submenu is rebuilt each time it opens: the old items are disposed, then one refresh
        // item is added for each remote name the repository has at that moment.
        refreshFrom.addListener(SWT.Show, e -> {
            for (MenuItem item : refreshFrom.getItems()) {
                item.dispose();
            }
            for (String remote : windowConnection.getReviewQuery().getRepository().getRemoteNames()) {
                action(refreshFrom, remote, new RefreshReposTask(owner, location, sender, new RepositoryRef(remote)));
            }
        });
        new MenuItem(review, SWT.SEPARATOR);
        // Sync is a plain item and not an action, so the menu's Show listener never disables it.
        DatabaseSyncAction sync = new DatabaseSyncAction(new ReviewDatabase(windowConnection), actions);
        item(review, "Sync Review Database", () -> sync.execute(location));
        item(review, "Edit Users...", () -> queue.submit(new UsersEditorFactory(owner, location, queue), new ActionLabel("Edit Users")));
        new MenuItem(review, SWT.SEPARATOR);
        PullRequestItemHandler handler = new PullRequestItemHandler(new ReviewController(reviewProvider), location, actions, context);
        // The handler is registered as a location listener as well as serving as the menu action.
        location.addListener(handler);
        action(review, "Pull Request of Current Branch", handler);
        action(review, "Create Pull Request...", new CreatePullRequestAction(location, actions, context));

        Menu view = menu(bar, "&View");
        // Each tab gets one View item and one switchable panel that returns the tab's control.
        // Switching happens from these items and from the tab folder.
        PanelSwitcher switcher = new PanelSwitcher(folder);
        NodeModel nodes = new NodeModel();
        List<SwitchablePanel> panels = new ArrayList<>();
        for (TabItem tab : tabs) {
            Control control = tab.getControl();
            SwitchablePanel panel = () -> control;
            panels.add(panel);
            new ChangeTreeListener(nodes, panel, switcher).createItem(view, tab.getText());
        }
        // The first panel is selected to match the folder's initial tab, and then all item states
        // are updated.
        switcher.select(panels.get(0));
        nodes.updateAll();
        // The folder's selection index also indexes panels, because both lists follow the order of
        // tabs.
        folder.addListener(SWT.Selection, e -> {
            switcher.select(panels.get(folder.getSelectionIndex()));
            nodes.updateAll();
        });
        new MenuItem(view, SWT.SEPARATOR);
        // F5 runs the same refresh as the menu item, from anywhere in the window.
        item(view, "Refresh Branches\tF5", this::refreshBranches).setAccelerator(SWT.F5);

        Menu tools = menu(bar, "&Tools");
        item(tools, "Hosted Pull Requests", this::showHostedPullRequests);
        item(tools, "Line History...", this::showLineHistory);
    }

    private Menu menu(Menu parent, String text) {
        MenuItem cascade = new MenuItem(parent, SWT.CASCADE);
        cascade.setText(text);
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        cascade.setMenu(menu);
        // Each time the menu opens, items that carry an AbstractAction in their data are enabled
        // or disabled by that action's isEnabled. Plain items keep their state.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                if (item.getData() instanceof AbstractAction) {
                    item.setEnabled(((AbstractAction) item.getData()).isEnabled());
                }
            }
        });
        return menu;
    }

    private MenuItem item(Menu menu, String text, Runnable run) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> run.run());
        return item;
    }

    private void action(Menu menu, String text, AbstractAction action) {
        // Storing the action as the item's data is how the Show listener in menu finds it.
        item(menu, text, action::invoke).setData(action);
    }

    private static void button(Composite parent, String text, Runnable run) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> run.run());
    }

    private void tab(TabFolder folder, String text, Control control) {
        TabItem tab = new TabItem(folder, SWT.NONE);
        tab.setText(text);
        tab.setControl(control);
        tabs.add(tab);
    }

    private static StyledText details(Composite parent) {
        return new StyledText(parent, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
    }

    // ---- entries of the Branches and Pull Requests trees: data = {entry, section model}

    private void show(TreeItem item, ListEntry entry, SectionModel model) {
        // The entry renders its label into a builder. An empty rendering falls back to the title,
        // and a null title falls back to "". The item's data becomes {entry, model}, which entry
        // and showDetails read back.
        StyledTextBuilder b = new StyledTextBuilder();
        entry.render(model, b, ctx);
        String text = b.toString();
        item.setText(text.isEmpty() ? Objects.toString(entry.getTitle(), "") : text);
        item.setData(new Object[] {entry, model});
    }

    private static ListEntry entry(Widget item) {
        // Relies on show having set {entry, model} as the data. An item that was never passed to
        // show would fail the cast.
        return (ListEntry) ((Object[]) item.getData())[0];
    }

    private void showDetails(Widget item, StyledText details) {
        // With no item, an empty builder is applied, which clears the pane. Otherwise the pane
        // shows the title in bold, two line breaks, and then the entry's details for its section
        // model.
        StyledTextBuilder b = new StyledTextBuilder();
        if (item != null) {
            ListEntry entry = entry(item);
            b.appendBold(Objects.toString(entry.getTitle(), ""));
            b.newLines(2);
            entry.renderDetails((SectionModel) ((Object[]) item.getData())[1], b, ctx);
        }
        b.applyTo(details);
    }

    private Tree entryTree(Composite parent) {
        Tree tree = new Tree(parent, SWT.SINGLE | SWT.BORDER);
        Menu menu = new Menu(tree);
        tree.setMenu(menu);
        // The context menu is rebuilt on every open and is filled only when exactly one item is
        // selected, by the pull request menu builder for that entry.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            if (tree.getSelectionCount() == 1) {
                new PullRequestMenuBuilder(actions, context, store).populateMenu(List.of(entry(tree.getSelection()[0])), new PopupMenuBuilder(menu), location);
            }
        });
        return tree;
    }

    // ---- Branches

    private void createBranchesPanel(TabFolder folder) {
        SashForm sash = new SashForm(folder, SWT.VERTICAL);
        branchTree = entryTree(sash);
        branchDetails = details(sash);
        branchTree.addListener(SWT.Selection, e -> showDetails(e.item, branchDetails));
        // Meta refs are shown only when the norterex.showMetaRefs setting is true.
        // reviewProvider::collect is handed to the builder as a callback.
        builder = new RefGraphBuilder(true, true, false, false, new RefVisibility(Config.getBoolean("norterex.showMetaRefs", false)), reviewProvider::collect);
        FontData font = branchTree.getFont().getFontData()[0];
        // A bold copy of the tree's first font data, created once per panel. It is disposed with
        // the tree because SWT fonts must be freed explicitly.
        branchBold = new Font(display, font.getName(), font.getHeight(), SWT.BOLD);
        branchTree.addListener(SWT.Dispose, e -> branchBold.dispose());
        Menu menu = branchTree.getMenu();
        // This second Show listener runs after the one that entryTree registered, which disposes
        // the old items first. The filter items are therefore appended after the pull request
        // entries on every open.
        menu.addListener(SWT.Show, e -> {
            TreeItem[] selection = branchTree.getSelection();
            if (selection.length == 1 && entry(selection[0]) instanceof TreeNode) {
                // The filter word is the first whitespace-separated word of the row's label. For
                // example, "  main  3 ahead" gives "main".
                String like = selection[0].getText().trim().split("\\s+")[0];
                item(menu, "Filter Rows Like This", () -> filterBranches(like));
            }
            item(menu, "Clear Filter", () -> filterBranches(""));
        });
        tab(folder, "Branches", sash);
    }

    private void refreshBranches() {
        // The panel reports itself cancelled once the tree is disposed.
        RefreshListener panel = new RefreshListener() {
            @Override
            public boolean isCancelled() {
                return branchTree.isDisposed();
            }

            @Override
            public void load(Connection connection, RefListing listing) {
                loadBranches(listing);
            }
        };
        // The browser starts from the last listing. The svn extras flag comes from the
        // norterex.svnExtras setting.
        GitTagBranchBrowser browser = new GitTagBranchBrowser(windowConnection, lastListing, connectionFactory, queue, panel, Config.getBoolean("norterex.svnExtras", false), reviewProvider);
        // The refresh runs as a queued task and returns null, so there is no follow-up here. New
        // listings reach loadBranches through the panel's load.
        queue.submit((session, options, handler, l) -> {
            browser.refresh(handler);
            return null;
        }, new ActionLabel(browser.getName()));
    }

    private void loadBranches(RefListing listing) {
        lastListing = listing;
        SectionTree t = builder.build(listing);
        // Before the tree is cleared, the selected row's key and the names of the expanded
        // sections are remembered so that both can be restored.
        TreeItem[] selection = branchTree.getSelection();
        ListEntry selected = selection.length > 0 ? entry(selection[0]) : null;
        String selectedKey = selected instanceof TreeNode ? ((TreeNode) selected).getKey() : null;
        Set<String> expanded = new HashSet<>();
        for (TreeItem item : branchTree.getItems()) {
            // Only top-level items whose entry is a ReviewKey are recorded, because those are the
            // section items.
            if (item.getExpanded() && entry(item) instanceof ReviewKey) {
                expanded.add(((ReviewKey) entry(item)).getName());
            }
        }
        boolean firstFill = !branchesLoaded;
        branchesLoaded = true;
        branchTree.removeAll();
        TreeItem same = null;
        TreeItem current = null;
        TreeItem preferred = null;
        List<ReviewKey> keys = new ArrayList<>();
        // A null key goes first and stands for rows without a section. Those rows become top-level
        // items ahead of the named sections.
        keys.add(null);
        keys.addAll(t.getSections());
        for (ReviewKey key : keys) {
            List<TreeNode> rows = t.getRows(key, true);
            List<TreeNode> all = rows;
            // From here, rows holds only the rows the filter keeps, while all keeps the full list
            // for the section model's total count.
            rows = visibleBranchRows(key, rows);
            // While a filter is active, named sections left empty are dropped. Without a filter,
            // empty sections still show. The null key never gets a section item.
            if (key != null && rows.isEmpty() && !branchFilter.isEmpty()) {
                continue;
            }
            SectionModel model = new SectionModel(key, 0, rows, all.size());
            TreeItem section = null;
            if (key != null) {
                section = new TreeItem(branchTree, SWT.NONE);
                show(section, key, model);
            }
            for (TreeNode row : rows) {
                TreeItem item = section != null ? new TreeItem(section, SWT.NONE) : new TreeItem(branchTree, SWT.NONE);
                show(item, row, model);
                Icon icon = row.getIcon();
                if (icon != null) {
                    item.setImage(icon.getImage(display));
                }
                if (row instanceof ExpandableRow && ((ExpandableRow) row).isExpandable()) {
                    for (Object child : builder.getRowChildren(row)) {
                        show(new TreeItem(item, SWT.NONE), (ListEntry) child, model);
                    }
                }
                // The selection preference is: the first row whose key matches the old selection,
                // else the first current row, else the first row of a preferred section.
                if (same == null && row.getKey() != null && row.getKey().equals(selectedKey)) {
                    same = item;
                }
                // Every current row is shown in bold, but only the first current row is a
                // selection candidate.
                if (row instanceof AbstractRow && ((AbstractRow) row).isCurrent()) {
                    item.setFont(branchBold);
                    current = current == null ? item : current;
                }
                if (preferred == null && key != null && builder.isPreferredSection(key)) {
                    preferred = item;
                }
            }
            if (section != null) {
                // On the first fill, a section opens when the builder calls it primary or when it
                // is not a collapsed flow section. On later fills, a section opens only if a
                // section of that name was open before.
                section.setExpanded(firstFill ? builder.isPrimarySection(key) || !(key instanceof FlowSection && ((FlowSection) key).isCollapsed()) : expanded.contains(key.getName()));
            }
        }
        TreeItem select = same != null ? same : current != null ? current : preferred;
        if (select != null) {
            branchTree.setSelection(select);
        }
        // When nothing could be selected, showDetails gets null and clears the details pane.
        showDetails(select, branchDetails);
        // The pull request tree is rebuilt from the same listing each time the branches load.
        fillPullRequests();
    }

    /** The rows of one section that the row filter (a CommentFilter on the label text) keeps. */
    private List<TreeNode> visibleBranchRows(ReviewKey key, List<TreeNode> rows) {
        // Each section gets a new filter root: each row is wrapped in a RowModel under it, and the
        // root's visible children give back the rows that were kept.
        RowModel root = filterRoot(branchFilter);
        for (TreeNode row : rows) {
            root.add(new RowModel(key, row, ctx));
        }
        List<TreeNode> visible = new ArrayList<>();
        for (RowModel row : root.getVisibleChildren()) {
            visible.add((TreeNode) row.getEntry());
        }
        return visible;
    }

    /** A root row whose CommentFilter keeps the children whose label text has every word of {@code text}. */
    private RowModel filterRoot(String text) {
        RowModel root = new RowModel(null, null, ctx);
        // The CommentFilter is created only for its effect on root, and the reference to it is not
        // kept.
        new CommentFilter(context, root, actions);
        root.setText(text);
        return root;
    }

    private void filterBranches(String text) {
        branchFilter = text;
        // Changing the filter renders the cached listing again without starting a new refresh.
        loadBranches(lastListing);
    }

    // ---- Pull Requests

    private void createPullRequestsPanel(TabFolder folder) {
        Composite panel = new Composite(folder, SWT.NONE);
        panel.setLayout(new GridLayout());
        prFilter = new Text(panel, SWT.SEARCH | SWT.BORDER);
        prFilter.setMessage("Filter pull requests");
        prFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        SashForm sash = new SashForm(panel, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        prTree = entryTree(sash);
        StyledText prDetails = details(sash);
        prTree.addListener(SWT.Selection, e -> showDetails(e.item, prDetails));
        // Typing filters the existing rows again. Before the first branch load prRoot is null, and
        // the text is applied later, when fillPullRequests reads it.
        prFilter.addListener(SWT.Modify, e -> {
            if (prRoot != null) {
                prRoot.setText(prFilter.getText());
                fillPullRequestTree();
            }
        });
        tab(folder, "Pull Requests", panel);
    }

    /** One root row; per pull request node a child, then one per comment; filtered by a CommentFilter. */
    private void fillPullRequests() {
        prRoot = filterRoot(prFilter.getText());
        prRows.clear();
        // Only PullRequestNode extras of the listing contribute. Each node is added as its own row
        // with itself as owner, then each of its child rows is added with the node as owner.
        for (Object extra : lastListing.getExtras()) {
            if (extra instanceof PullRequestNode) {
                PullRequestNode node = (PullRequestNode) extra;
                addPullRequestRow(node, node);
                for (Object comment : node.getChildRows()) {
                    addPullRequestRow((ListEntry) comment, node);
                }
            }
        }
        fillPullRequestTree();
    }

    private void addPullRequestRow(ListEntry entry, ListEntry node) {
        RowModel row = new RowModel(null, entry, ctx);
        prRoot.add(row);
        prRows.put(row, new ListEntry[] {entry, node});
    }

    private void fillPullRequestTree() {
        // Groups the visible rows by their owning node in the order they are first seen. A node
        // appears when it or any of its comments passes the filter; for example, a comment that
        // matches "fix" keeps its node even when the node's own text doesn't match.
        Map<ListEntry, List<ListEntry>> visible = new LinkedHashMap<>();
        for (RowModel row : prRoot.getVisibleChildren()) {
            ListEntry[] e = prRows.get(row);
            List<ListEntry> comments = visible.computeIfAbsent(e[1], k -> new ArrayList<>());
            // A node's own row maps to itself, so only comment rows are added as children.
            if (e[0] != e[1]) {
                comments.add(e[0]);
            }
        }
        prTree.removeAll();
        List<ListEntry> nodes = new ArrayList<>(visible.keySet());
        PullRequestsSection section = new PullRequestsSection();
        // One synthetic Pull Requests section holds all visible nodes. Its model counts only those
        // nodes, both as rows and as the total.
        SectionModel model = new SectionModel(section, 0, nodes, nodes.size());
        TreeItem root = new TreeItem(prTree, SWT.NONE);
        show(root, section, model);
        for (Map.Entry<ListEntry, List<ListEntry>> e : visible.entrySet()) {
            TreeItem item = new TreeItem(root, SWT.NONE);
            show(item, e.getKey(), model);
            for (ListEntry comment : e.getValue()) {
                show(new TreeItem(item, SWT.NONE), comment, model);
            }
        }
        // The root and every node are expanded, so matching comments are visible at once.
        root.setExpanded(true);
        for (TreeItem item : root.getItems()) {
            item.setExpanded(true);
        }
    }

    // ---- Repositories

    private void createRepositoriesPanel(TabFolder folder) {
        SashForm sash = new SashForm(folder, SWT.VERTICAL);
        repoTable = new Table(sash, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        repoDetails = details(sash);
        // The cache is passed for both renderer inputs. Any change the renderer reports schedules
        // a new read of the rows.
        renderer = new RepositoryNodeRenderer(cache, cache);
        renderer.addListener(d -> reloadRepositories());
        repoTable.addListener(SWT.Selection, e -> showRepository());
        tab(folder, "Repositories", sash);
    }

    /** Reads the rows on the scheduler, then shows them; reloads asked for meanwhile are merged. */
    private void reloadRepositories() {
        // Only the call that flips the flag from false to true schedules work, and calls made
        // while a read is waiting just return. The flag is cleared when the task starts, so a
        // request that arrives during the read schedules one more pass.
        if (repoReloadPending.compareAndSet(false, true)) {
            scheduler.schedule(() -> {
                repoReloadPending.set(false);
                List<RepositoryRow> items = new ArrayList<>();
                for (norterex.Repository repository : repositories.getAll()) {
                    items.add(RepositoryRow.read(repository, cache));
                }
                // The rows are read on the scheduler thread and handed to the UI thread to fill
                // the table.
                UiThread.invokeLater(() -> fillRepositories(items));
            });
        }
    }

    private void fillRepositories(List<RepositoryRow> items) {
        // The window may have closed while the rows were being read.
        if (repoTable.isDisposed()) {
            return;
        }
        // The selection is kept by index. If the rows moved, it lands on whatever row now has that
        // index, and an index past the new end leaves nothing selected.
        int selected = repoTable.getSelectionIndex();
        repoTable.removeAll();
        // The previous fill's images are disposed only after removeAll has detached them from the
        // rows.
        repoImages.forEach(Image::dispose);
        repoImages.clear();
        repoItems = items;
        for (RepositoryRow item : items) {
            StyledTextBuilder b = new StyledTextBuilder();
            b.append(item.getRepository().getName());
            renderer.appendDetails(item, new RenderState(false), b);
            TableItem row = new TableItem(repoTable, SWT.NONE);
            row.setText(b.toString());
            // The renderer's icon is shared and redrawn per call, so each row keeps a copy.
            Image image = new Image(display, renderer.render(item, item.getRepository(), new RenderState(false)).getImage(display), SWT.IMAGE_COPY);
            repoImages.add(image);
            row.setImage(image);
        }
        if (selected >= 0 && selected < items.size()) {
            repoTable.setSelection(selected);
        }
        showRepository();
    }

    private void showRepository() {
        StyledTextBuilder b = new StyledTextBuilder();
        // An index of -1 (no selection) leaves the details empty. Otherwise repoItems supplies the
        // row at the same index as the table.
        int index = repoTable.getSelectionIndex();
        if (index >= 0) {
            RepositoryRow item = repoItems.get(index);
            renderer.appendTooltip(item, b);
            NodeInfo info = cache.getInfo(item.getRepository(), false);
            // A missing info record or a time of 0 skips the line, because dated treats 0 as
            // never.
            dated(b, info != null ? info.getLastPoll() : 0, "Last poll");
            dated(b, info != null ? info.getLastFetch() : 0, "Last fetch");
        }
        b.applyTo(repoDetails);
    }

    private void dated(StyledTextBuilder b, long time, String label) {
        if (time != 0) {
            b.newLines(1);
            new DatedText(new Date(time), label, ctx).render(b);
        }
    }

    // ---- Users

    private void createUsersPanel(TabFolder folder) {
        Composite panel = new Composite(folder, SWT.NONE);
        panel.setLayout(new GridLayout());
        // The view comes from ViewProvider and is cast to UserView, whose control fills the panel
        // above the buttons.
        userView = (UserView) new ViewProvider().create();
        userView.createControl(panel).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite buttons = new Composite(panel, SWT.NONE);
        buttons.setLayout(new RowLayout());
        button(buttons, "Add...", () -> editUser(null));
        button(buttons, "Edit...", () -> {
            if (userView.getSelection() != null) {
                editUser(userView.getSelection());
            }
        });
        // Removal saves a copy of the list without the selected user. The view changes only when
        // the saved list is loaded again.
        button(buttons, "Remove", () -> {
            if (userView.getSelection() != null) {
                List<Object> list = new ArrayList<>(users);
                list.remove(userView.getSelection());
                saveUsers(list);
            }
        });
        tab(folder, "Users", panel);
    }

    private void loadUsers() {
        queue.submit((session, options, handler, l) -> {
            // The task opens and closes its own connection. The returned follow-up replaces users
            // and updates the view with the same list.
            Connection c = session.open(location);
            List<Object> loaded;
            try {
                loaded = new ArrayList<>(UserList.load(new ReviewDatabase(c)).getUsers());
            } finally {
                c.close();
            }
            return x -> {
                users = loaded;
                userView.setUsers(loaded);
            };
        }, new ActionLabel("Load Users"));
    }

    private void editUser(ReviewUser user) {
        // others holds every user except the one being edited. For Add, remove(null) removes
        // nothing unless the list contains null.
        List<Object> others = new ArrayList<>(users);
        others.remove(user);
        String title = user == null ? "Add User" : "Edit User";
        new UserEditDialog(title, title, listener).edit(user, others, u -> {
            List<Object> list = new ArrayList<>(users);
            // Only Add changes the list's members, by appending u. An edit saves the same members.
            if (user == null) {
                list.add(u);
            }
            saveUsers(list);
        });
    }

    /** Stores the list; the location listeners then reload the panels. */
    private void saveUsers(List<Object> list) {
        queue.submit(new ShowUsersTask(null, location, UserList.of(list)), new ActionLabel("Save Users"));
    }

    // ---- Tools

    /** Work of a Tools job on the window's JGit repository; returns the UI follow-up. */
    private interface ToolJob {
        TaskExecutable run(Repository r) throws IOException;
    }

    /** Queues a Tools job on a connection of the window's repository; an IOException fails it as "title failed.". */
    private void submitTool(String title, ToolJob job) {
        // Each job opens its own connection and closes it in finally, whether run returns or
        // throws.
        queue.submit((session, options, handler, l) -> {
            Connection c = session.open(location);
            try {
                return job.run(c.getReviewQuery().getRepository());
            } catch (IOException e) {
                throw new OperationFailedException(title + " failed.", e.getMessage());
            } finally {
                c.close();
            }
        }, new ActionLabel(title));
    }

    /** A window of a Tools result, filled by the caller, then sized and opened with {@code open}. */
    private Shell toolWindow(String title) {
        // Tool windows are children of the listener's shell. Each has a fill layout, so its single
        // control takes the whole window.
        Shell window = new Shell(listener.getShell(), SWT.SHELL_TRIM);
        window.setText(title);
        window.setLayout(new FillLayout());
        return window;
    }

    private void showHostedPullRequests() {
        // The overview is loaded inside the queued task, and only the window is built in the UI
        // follow-up.
        submitTool("Hosted Pull Requests", r -> {
            PullRequestService service = PullRequestService.fromConfig(r.getConfig());
            String text = service.loadOverview();
            return x -> {
                Shell window = toolWindow("Hosted Pull Requests \u2014 " + service.getRepository());
                new Text(window, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL).setText(text);
                window.setSize(800, 600);
                window.open();
            };
        });
    }

    private void showLineHistory() {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterPath(dir.getPath());
        String path = dialog.open();
        // A cancelled file dialog returns null, and nothing is queued.
        if (path == null) {
            return;
        }
        // Both paths are made absolute and normalized before the prefix check. For example,
        // repo/../other/f.txt becomes other/f.txt and is rejected even though it starts with the
        // repository path.
        Path root = dir.toPath().toAbsolutePath().normalize();
        Path chosen = Paths.get(path).toAbsolutePath().normalize();
        if (!chosen.startsWith(root)) {
            listener.showError("Line History", "The file is not in the repository.", path);
            return;
        }
        // The repository-relative path uses "/" separators, as Git tree paths do. For example,
        // src\A.java on Windows becomes src/A.java.
        FileEntry file = new FileEntry(root.relativize(chosen).toString().replace(File.separatorChar, '/'));
        submitTool("Line History", r -> {
            // history throws when there is no HEAD or the file is not in HEAD, and submitTool
            // turns that into a failed job.
            LineMatrix m = LineDiffer.history(r, file);
            RevCommit head = r.parseCommit(r.resolve("HEAD"));
            LineText text;
            // HEAD's version of the file is read again to give each matrix row its line text.
            try (InputStream in = BlobStreams.open(file, ObjectIdConverter.convert(head.getTree()), r)) {
                text = LineDiffer.readText(in);
            }
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < m.size(); i++) {
                Revision revision = m.get(i).getRevision();
                Commit commit = revision != null ? revision.getCommit() : null;
                // Row i shows line number i+1. A row without a revision or commit shows "(merged)"
                // and an empty message, the commit id is cut to its first 7 characters, and an
                // index past the end of the text gets empty text.
                rows.add(new String[] {String.valueOf(i + 1), commit != null ? commit.getId().substring(0, 7) : "(merged)",
                        commit != null ? Objects.toString(commit.getSummary(), "") : "", i < text.getLineCount() ? text.getLine(i).getText() : ""});
            }
            return x -> {
                // The title marks binary files, using the flag that history set on the matrix.
                Shell window = toolWindow("Line History \u2014 " + path + (m.isBinary() ? " (binary file)" : ""));
                Table table = new Table(window, SWT.FULL_SELECTION | SWT.BORDER);
                table.setHeaderVisible(true);
                for (String title : new String[] {"Line", "Commit", "Message", "Text"}) {
                    new TableColumn(table, SWT.NONE).setText(title);
                }
                for (String[] row : rows) {
                    new TableItem(table, SWT.NONE).setText(row);
                }
                // The columns are packed after all rows are added, so each column fits its widest
                // cell.
                for (TableColumn column : table.getColumns()) {
                    column.pack();
                }
                window.setSize(900, 600);
                window.open();
            };
        });
    }
}
