/*
 * Builds a horizontal split panel. The left side has a filter box over a commit table. The right
 * side has a details view, a comment table, and a file chooser over a line table. Every data load
 * runs through queue and finishes with a step that updates the widgets. The chain is refresh,
 * applyFilter, fillCommits, showSelection, and a change of commit continues with loadFiles,
 * loadLines, showLines. The field current holds the commit whose files are shown, and the
 * asynchronous steps compare against it to drop results that arrive after the selection moved on.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.common.gui.PopupMenuBuilder;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.UiThread;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The "Commit Comments" panel: the filtered commits of the review tree, the selected commit's
 * pull requests and comments, and the lines of one of its changed files with their comments.
 */
public final class ReviewContext {

    private final RepoLocation location;
    private final ReviewProvider model;
    private final ActionExecutor session;
    private final PullRequestContext context;
    private final TaskScheduler scheduler;
    private final ReviewCommentProvider provider;
    private final SashForm control;
    private final Text filter;
    private final Table commits;
    private final DetailsPanel details;
    private final Table comments;
    private final Combo files;
    private final Table lines;
    /**
     * After construction this is replaced only in refresh's completion step. applyFilter reads its
     * items before queueing.
     */
    private ReviewTree tree;
    /**
     * The commit whose file list and lines are loaded. It is null when no commit row is selected.
     */
    private Commit current;
    /**
     * The text lines of the chosen file at current. They are reset to empty whenever current
     * changes, so showLines never pairs old text with a new commit.
     */
    private List<String> fileLines = new ArrayList<>();

    public ReviewContext(Composite parent, RepoLocation location, ReviewProvider model, ActionExecutor session, PullRequestContext context, SettingsStore settings, TaskScheduler scheduler) {
        this.location = location;
        this.model = model;
        this.session = session;
        this.context = context;
        this.scheduler = scheduler;
        this.tree = new ReviewTree(location);
        this.provider = new ReviewCommentProvider(model, this, session, context, settings);

        control = new SashForm(parent, SWT.HORIZONTAL);
        Composite left = new Composite(control, SWT.NONE);
        left.setLayout(new GridLayout());
        filter = new Text(left, SWT.SEARCH | SWT.BORDER);
        filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Every edit of the filter text queues a new filter job.
        filter.addListener(SWT.Modify, e -> applyFilter());
        commits = createTable(left, "ID", "Subject", "Author", "Date");
        commits.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        commits.addListener(SWT.Selection, e -> showSelection());
        // The menu holds the provider's actions for current's tree item, cast to AbstractAction.
        // It stays empty when no commit is selected or the tree has no item for it.
        addMenu(commits, m -> {
            TreeItem item = current == null ? null : tree.findItem(current);
            if (item != null) {
                for (Object action : provider.getCommitActions(item)) {
                    m.add((AbstractAction) action);
                }
            }
        });

        SashForm right = new SashForm(control, SWT.VERTICAL);
        details = new DetailsPanel(right);
        details.getControl().addListener(SWT.MouseUp, this::openLink);
        comments = new Table(right, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        // For provider-drawn comment rows the table skips its own foreground, because the
        // PaintItem listener below paints them. Plain commit comments keep their text.
        comments.addListener(SWT.EraseItem, e -> {
            if (e.item.getData() instanceof CommentRow) {
                e.detail &= ~SWT.FOREGROUND;
            }
        });
        comments.addListener(SWT.PaintItem, e -> {
            if (e.item.getData() instanceof CommentRow) {
                provider.paintComment(e.y, comments.getClientArea().width, (CommentRow) e.item.getData(), e.gc);
            }
        });
        // Showing a selected comment replaces the commit summary in the details view.
        comments.addListener(SWT.Selection, e -> showComment(selectedComment()));
        // On double-click or Enter, comment rows are activated by the provider. Commit comments
        // open for editing only when they are editable.
        comments.addListener(SWT.DefaultSelection, e -> {
            Object comment = selectedComment();
            if (comment instanceof CommentRow) {
                provider.activateComment((CommentRow) comment);
            } else if (comment instanceof CommitComment && ((CommitComment) comment).isEditable()) {
                provider.editComment((CommitComment) comment);
            }
        });
        addMenu(comments, m -> {
            Object comment = selectedComment();
            if (comment instanceof CommentRow) {
                provider.buildCommentMenu((CommentRow) comment, m);
            } else if (comment instanceof CommitComment) {
                buildCommitCommentMenu((CommitComment) comment, m);
            }
        });

        Composite bottom = new Composite(right, SWT.NONE);
        bottom.setLayout(new GridLayout());
        files = new Combo(bottom, SWT.READ_ONLY);
        files.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Choosing another file reloads its lines for current.
        files.addListener(SWT.Selection, e -> loadLines());
        lines = createTable(bottom, "", "Line", "Text");
        lines.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        addMenu(lines, m -> {
            if (lines.getSelectionIndex() >= 0 && files.getSelectionIndex() >= 0) {
                // The table index is zero-based, so the provider gets a one-based line number:
                // selecting the third row passes 3. A menu is built only when both a line and a
                // file are selected.
                provider.buildMenu(new DiffLinePosition(current, RepositoryPath.of(files.getText())), lines.getSelectionIndex() + 1, m);
            }
        });

        // invokeLater moves the rebuild onto the UI thread, whichever thread the provider notifies
        // on.
        provider.addListener(p -> UiThread.invokeLater(this::showSelection));
        // Any change of the location reloads the whole tree.
        location.addListener(l -> refresh());
    }

    public Control getControl() {
        return control;
    }

    /**
     * The last loaded tree; empty before the first load.
     */
    public ReviewTree getReviewTree() {
        return tree;
    }

    public void refresh() {
        // Reading the tree and loading the model happen in the queued job. The field is swapped,
        // and the filter rerun, only in the returned step.
        queue("Load Review Comments", c -> {
            ReviewTree loaded = ReviewTree.read(location, c);
            model.load(loaded, loaded, c);
            return () -> {
                tree = loaded;
                applyFilter();
            };
        });
    }

    private void applyFilter() {
        // The text and items are captured before queueing. SWT widgets can only be read on the UI
        // thread, and tree may be replaced while the job runs.
        String text = filter.getText();
        List items = tree.getItems();
        queue("Filter Commits", c -> {
            List<Commit> kept = new ArrayList<>();
            for (Object item : items) {
                Commit commit = ((TreeItem) item).getCommit();
                // A commit is kept when FilterUtils accepts its message for the filter text. The
                // options also carry the commit itself and a monitor that reports nowhere.
                if (FilterUtils.isFiltered(location, commit.getMessage(), true, new FilterOptions(text, scheduler, NullProgressMonitor.INSTANCE, commit))) {
                    kept.add(commit);
                }
            }
            return () -> fillCommits(kept);
        });
    }

    private void fillCommits(List<Commit> kept) {
        DateFormatter formatter = new DateFormatter(context.getDateSettings());
        commits.removeAll();
        for (Commit commit : kept) {
            TableItem item = new TableItem(commits, SWT.NONE);
            item.setText(new String[]{CommitFormat.format(commit), commit.getSummary(), commit.getAuthorName(), formatter.format(commit.getDate())});
            item.setData(commit);
            // Rows are rebuilt, so the selection is restored by matching current. If current was
            // filtered out, no row is selected, and showSelection then sets current to null and
            // clears the files.
            if (commit.equals(current)) {
                commits.setSelection(item);
            }
        }
        // Columns are packed after all rows exist, so the widths fit the widest cells.
        for (TableColumn column : commits.getColumns()) {
            column.pack();
        }
        showSelection();
    }

    private void showSelection() {
        // Guards against calls that arrive after disposal, such as provider notifications passed
        // through invokeLater.
        if (control.isDisposed()) {
            return;
        }
        // The table is single-select, so the count is 0 or 1.
        Commit commit = commits.getSelectionCount() == 1 ? (Commit) commits.getSelection()[0].getData() : null;
        StyledTextBuilder builder = new StyledTextBuilder();
        comments.removeAll();
        if (commit != null) {
            provider.renderCommitComments(commit, builder);
            for (Object comment : provider.getComments(commit)) {
                // A ListAdapterEntry expands into one provider-drawn row per contained comment.
                // Any other entry is cast to CommitComment and shown as one line of text.
                if (comment instanceof ListAdapterEntry) {
                    for (Object row : ((ListAdapterEntry) comment).getComments()) {
                        new TableItem(comments, SWT.NONE).setData(row);
                    }
                } else {
                    TableItem item = new TableItem(comments, SWT.NONE);
                    // Newlines become spaces so the plain description fits one table row.
                    item.setText(describe((CommitComment) comment, true).toString().replace('\n', ' '));
                    item.setData(comment);
                }
            }
        }
        details.setContent(builder);
        // Only a change of commit reloads the file list. For the same commit, only the line
        // table's comment markers are redrawn.
        if (commit == null || !commit.equals(current)) {
            current = commit;
            fileLines = new ArrayList<>();
            loadFiles();
        } else {
            showLines();
        }
    }

    private Object selectedComment() {
        return comments.getSelectionCount() == 1 ? comments.getSelection()[0].getData() : null;
    }

    private void showComment(Object comment) {
        if (comment instanceof CommentRow) {
            provider.renderComment((CommentRow) comment, details);
        } else if (comment instanceof CommitComment) {
            details.setContent(describe((CommitComment) comment, false));
        }
    }

    private StyledTextBuilder describe(CommitComment comment, boolean plain) {
        StyledTextBuilder builder = new StyledTextBuilder();
        comment.writeSummary(builder, new DateFormatter(context.getDateSettings()));
        // The plain form separates summary and body by one line break, while the details view uses
        // two, leaving a blank line.
        builder.newLines(plain ? 1 : 2);
        if (plain) {
            comment.writePlainBody(builder);
        } else {
            comment.writeBody(builder);
        }
        return builder;
    }

    private void buildCommitCommentMenu(CommitComment comment, PopupMenuBuilder menu) {
        AbstractAction edit = new AbstractAction(LabelUtils.getLabel("Edit Comment")) {
            @Override
            protected void perform() {
                provider.editComment(comment);
            }
        };
        // Edit is listed but disabled for comments that cannot be edited. Delete is always
        // offered.
        edit.setEnabled(comment.isEditable());
        menu.add(edit);
        menu.add(new AbstractAction(LabelUtils.getLabel("Delete Comment")) {
            @Override
            protected void perform() {
                // The one comment is wrapped in a list, and the deletion runs only through the
                // action passed to the confirmation.
                List selected = List.of(comment);
                CommentFormatter.confirmDelete(selected, context.getDateSettings(), new AbstractAction() {
                    @Override
                    protected void perform() {
                        provider.deleteComments(selected);
                    }
                }, session.getTaskListener());
            }
        });
    }

    private void openLink(Event e) {
        StyledText text = (StyledText) details.getControl();
        // getOffsetAtPoint returns -1 when the point is not over a character, and then no style
        // range is looked up.
        int offset = text.getOffsetAtPoint(new Point(e.x, e.y));
        StyleRange range = offset < 0 ? null : text.getStyleRangeAtOffset(offset);
        if (range == null || !(range.data instanceof String)) {
            return;
        }
        String url = (String) range.data;
        // The value is what follows the first '?': "selectCommit?abc" yields "abc". With no '?',
        // indexOf gives -1 and the whole string is kept.
        String value = url.substring(url.indexOf('?') + 1);
        if (url.contains("selectCommit?")) {
            // Selects the row whose commit id equals the value. The loop still runs over the
            // remaining rows afterwards.
            for (TableItem item : commits.getItems()) {
                if (((Commit) item.getData()).getId().equals(value)) {
                    commits.setSelection(item);
                    showSelection();
                }
            }
        } else if (url.contains("mailto?")) {
            // Hands the address to the platform's mail handler.
            Program.launch("mailto:" + value);
        }
    }

    private void loadFiles() {
        files.removeAll();
        lines.removeAll();
        // Captured so the job and its check work on a fixed commit even if current changes
        // meanwhile.
        Commit commit = current;
        if (commit == null) {
            return;
        }
        queue("Load Changed Files", c -> {
            List<String> paths = new ArrayList<>();
            Repository repository = c.getReviewQuery().getRepository();
            try (RevWalk walk = new RevWalk(repository); TreeWalk treeWalk = new TreeWalk(repository)) {
                RevCommit revCommit = walk.parseCommit(ObjectId.fromString(commit.getId()));
                // The first parent is the base of the diff. A root commit is compared with an
                // empty tree, so each of its files counts as added.
                if (revCommit.getParentCount() > 0) {
                    treeWalk.addTree(walk.parseCommit(revCommit.getParent(0)).getTree());
                } else {
                    treeWalk.addTree(new EmptyTreeIterator());
                }
                treeWalk.addTree(revCommit.getTree());
                treeWalk.setRecursive(true);
                for (DiffEntry diff : DiffEntry.scan(treeWalk)) {
                    // Deleted files are left out because they have no content at this commit.
                    if (diff.getChangeType() != DiffEntry.ChangeType.DELETE) {
                        paths.add(diff.getNewPath());
                    }
                }
            }
            return () -> {
                // A result for a commit that is no longer current is dropped. An empty list leaves
                // the chooser empty, and otherwise the first file is selected and its lines
                // loaded.
                if (commit.equals(current) && !paths.isEmpty()) {
                    files.setItems(paths.toArray(new String[0]));
                    files.select(0);
                    loadLines();
                }
            };
        });
    }

    private void loadLines() {
        // Commit and path are captured on the UI thread. The job reads that path's blob from the
        // commit's tree.
        Commit commit = current;
        String path = files.getText();
        queue("Load File", c -> {
            List<String> read = new ArrayList<>();
            Repository repository = c.getReviewQuery().getRepository();
            try (RevWalk walk = new RevWalk(repository);
                 TreeWalk treeWalk = TreeWalk.forPath(repository, path, walk.parseCommit(ObjectId.fromString(commit.getId())).getTree())) {
                RawText text = new RawText(repository.open(treeWalk.getObjectId(0)).getBytes());
                // RawText splits the blob into lines, and size() is their count.
                for (int i = 0; i < text.size(); i++) {
                    read.add(text.getString(i));
                }
            }
            return () -> {
                // Applied only while both the commit and the chosen file are unchanged, so a slow
                // load cannot overwrite a newer one.
                if (commit.equals(current) && path.equals(files.getText())) {
                    fileLines = read;
                    showLines();
                }
            };
        });
    }

    private void showLines() {
        if (current == null || files.getSelectionIndex() < 0) {
            return;
        }
        Set<Integer> commented = new HashSet<>();
        // The positions of the provider's comments on this file are the lines to mark. They are
        // one-based, like the i + 1 below.
        for (Object comment : provider.getComments(new DiffLinePosition(current, RepositoryPath.of(files.getText())))) {
            commented.add(((CommentRow) comment).getPosition());
        }
        // The selected row index is kept across the rebuild and restored only if it still exists:
        // row 40 is dropped when the file now has 30 lines.
        int selection = lines.getSelectionIndex();
        lines.removeAll();
        for (int i = 0; i < fileLines.size(); i++) {
            // The columns are a marker for commented lines, the one-based line number, and the
            // text.
            new TableItem(lines, SWT.NONE).setText(new String[]{commented.contains(i + 1) ? "\u25cf" : "", String.valueOf(i + 1), fileLines.get(i)});
        }
        for (TableColumn column : lines.getColumns()) {
            column.pack();
        }
        if (selection >= 0 && selection < fileLines.size()) {
            lines.setSelection(selection);
        }
    }

    /**
     * Queues work on an open connection; the returned step runs on the UI thread unless the panel
     * is gone.
     */
    private void queue(String label, RepositoryWork work) {
        session.getQueue().submit((s, o, h, l) -> {
            // The connection is closed in finally as soon as work returns, so the returned step
            // must not use it.
            Connection connection = s.open(location);
            try {
                Runnable next = work.run(connection);
                return x -> {
                    if (!control.isDisposed()) {
                        next.run();
                    }
                };
            } catch (IOException e) {
                // IOException is wrapped as RemoteException. Other exceptions thrown by work pass
                // through unchanged.
                throw new RemoteException(e);
            } finally {
                connection.close();
            }
        }, new ActionLabel(label));
    }

    /**
     * The background part of a load. It gets the open connection and returns the step that applies
     * its result.
     */
    private interface RepositoryWork {
        Runnable run(Connection connection) throws IOException, OperationException;
    }

    private static Table createTable(Composite parent, String... titles) {
        Table table = new Table(parent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        table.setHeaderVisible(true);
        for (String title : titles) {
            new TableColumn(table, SWT.NONE).setText(title);
        }
        return table;
    }

    private static void addMenu(Control control, Consumer<PopupMenuBuilder> fill) {
        Menu menu = new Menu(control);
        control.setMenu(menu);
        // The menu is refilled each time it opens. Old items are disposed first so entries do not
        // pile up, then fill adds items for the current selection.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            fill.accept(new PopupMenuBuilder(menu));
        });
    }
}
