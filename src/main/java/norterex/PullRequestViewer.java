/*
 * Shows, in a window of its own, the pull requests whose source or target short name equals a
 * branch's short name. show submits a background task to the action queue. The task opens a
 * connection, reads the review tree, loads a ReviewProvider, filters its index, closes the
 * connection and sorts the matches by date. It then returns a callback that calls showWindow. That
 * window puts a two-column table above a details panel, and selecting a row renders its record
 * through describe.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.common.gui.FontStyle;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import com.syntevo.sc.markdown.MarkdownRenderer;
import com.syntevo.sc.markdown.MarkdownStyle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A read-only window with the pull requests from or to one branch.
 */
public final class PullRequestViewer {

    private PullRequestViewer() {
    }

    public static void open(RepositoryState state, Branch branch, ActionExecutor actions, PullRequestContext context) {
        // Only the state's location is passed on; the rest of the state plays no part in the
        // lookup.
        show(state.getLocation(), branch, actions, context);
    }

    public static void show(RepoLocation repo, Branch branch, ActionExecutor actions, PullRequestContext context) {
        actions.getQueue().submit((session, options, handler, l) -> {
            // Filled on the background thread and captured by the returned callback, so the window
            // sees exactly the records collected here.
            List requests = new ArrayList();
            MarkdownStyle style;
            Connection connection = session.open(repo);
            try {
                ReviewTree tree = ReviewTree.read(repo, connection);
                ReviewProvider provider = new ReviewProvider(context);
                provider.load(tree, tree, connection);
                PullRequestIndex index = provider.getReviewSet();
                // Read while the provider is loaded; the same style later renders every
                // description and comment in the window.
                style = provider.getMarkdownStyle();
                // A null index leaves the list empty, which makes the window show its placeholder
                // row.
                if (index != null) {
                    for (Object item : index.values()) {
                        PullRequestRecord request = (PullRequestRecord) item;
                        // Only short names are compared: a request from "feature" to "main" is
                        // listed for a branch named either "feature" or "main".
                        if (request.getSourceRepo().getShortName().equals(branch.getShortName()) || request.getTargetRepo().getShortName().equals(branch.getShortName())) {
                            requests.add(request);
                        }
                    }
                }
            } finally {
                // Runs whether or not reading or loading fails; a failure still leaves the task
                // through the exception after the close.
                connection.close();
            }
            // Sorting happens after the connection is closed, so the table rows appear in
            // comparator order.
            Collections.sort(requests, PullRequestDateComparator.INSTANCE);
            // The task's result is a callback; no widget is created until it runs.
            return x -> showWindow(requests, branch, context, style);
        }, new ActionLabel("Load Pull Requests"));
    }

    private static void showWindow(List requests, Branch branch, PullRequestContext context, MarkdownStyle style) {
        Shell shell = new Shell(context.getWindow(), SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Pull Requests of " + branch.getShortName());
        shell.setLayout(new FillLayout());
        SashForm sash = new SashForm(shell, SWT.VERTICAL);
        Table table = new Table(sash, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        table.setHeaderVisible(true);
        new TableColumn(table, SWT.NONE).setText("Title");
        new TableColumn(table, SWT.NONE).setText("Branches");
        DetailsPanel details = new DetailsPanel(sash);
        // The placeholder row has no data, so the selection listener ignores it.
        if (requests.isEmpty()) {
            new TableItem(table, SWT.NONE).setText("No pull requests for '" + branch.getShortName() + "'");
        }
        for (Object item : requests) {
            PullRequestRecord request = (PullRequestRecord) item;
            TableItem row = new TableItem(table, SWT.NONE);
            row.setText(new String[]{request.getFirstItemDetails().getTitle(), request.getSourceRepo().getShortName() + " \u2192 " + request.getTargetRepo().getShortName()});
            // The selection listener reads the record back from the row's data.
            row.setData(request);
        }
        // Packing after all rows are added sizes each column to its widest text.
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        table.addListener(SWT.Selection, e -> {
            if (e.item.getData() != null) {
                details.setContent(describe((PullRequestRecord) e.item.getData(), context, style));
            }
        });
        // The table gets one third of the height and the details panel two thirds.
        sash.setWeights(1, 2);
        shell.setSize(640, 480);
        shell.open();
    }

    /**
     * Builds the details text in this order: a source/target line, a grey author and date line,
     * the first item's description as Markdown, then each comment as a header followed by a
     * Markdown body. Blank lines separate the parts.
     */
    private static StyledTextBuilder describe(PullRequestRecord request, PullRequestContext context, MarkdownStyle style) {
        StyledTextBuilder builder = new StyledTextBuilder();
        builder.append("Pull request from ");
        builder.appendBold(request.getSourceRepo().getDisplayName());
        builder.append(" to ");
        builder.appendBold(request.getTargetRepo().getDisplayName());
        builder.newLines(1);
        builder.appendColored("by " + ItemContext.getDisplayName(request.getContext()) + " on " + new DateFormatter(context.getDateSettings()).format(request.getContext().getDate()), SWT.COLOR_DARK_GRAY);
        builder.newLines(2);
        MarkdownRenderer.render(request.getFirstItem().getDescription().getText(), builder, style);
        for (Object item : request.getComments()) {
            PullRequestComment comment = (PullRequestComment) item;
            builder.newLines(2);
            // The header style applies only to writeHeader; resetting it to null keeps the comment
            // body free of header formatting.
            builder.setStyle(new TextStyle(FontStyle.HEADER));
            CommentRenderer.writeHeader(comment, builder, context.getRenderContext());
            builder.setStyle(null);
            builder.newLines(1);
            MarkdownRenderer.render(comment.getText(), builder, style);
        }
        return builder;
    }
}
