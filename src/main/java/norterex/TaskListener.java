/*
 * Holds a window's shell and its optional status label, and routes task output to them. Status
 * text is set later on the UI thread. Errors open an error box with the monitor's current section
 * appended, and messages open an information box. showError may be called from any thread, because
 * it moves to the UI thread when the caller has no current display. showMessages works on the
 * shell directly, so it needs the UI thread.
 */
package norterex;

import com.syntevo.q.gui.UiThread;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import java.util.List;

/**
 * The UI side of a window's tasks: the parent shell of their dialogs, the status line and the
 * sink of their errors and messages.
 */
public final class TaskListener {

    private final Shell shell;
    private final Label status;
    /**
     * The monitor gets this listener; TaskQueue starts a new section on it for each job, and
     * showError appends that section's lines.
     */
    private final OperationMonitor monitor = new OperationMonitor(this);

    public TaskListener(Shell shell, Label status) {
        this.shell = shell;
        this.status = status;
    }

    public Shell getShell() {
        return shell;
    }

    public OperationMonitor getMonitor() {
        return monitor;
    }

    public void setStatus(String text) {
        // Without a status label, status updates do nothing.
        if (status != null) {
            // Deferred to the UI thread, with the disposed check made there, because the window
            // may close before the update runs.
            UiThread.invokeLater(() -> {
                if (!status.isDisposed()) {
                    status.setText(text);
                }
            });
        }
    }

    public void showError(String title, String message, String details) {
        // The section is read now: once the failed job has ended, the worker's next job starts a new one.
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        // Example: message "Push failed", details "rejected" and section ["a"] give "Push
        // failed\n\nrejected\n\na"; a null message starts from an empty string.
        if (details != null) {
            text.append("\n\n").append(details);
        }
        List<String> section = monitor.getSection();
        if (!section.isEmpty()) {
            text.append("\n\n").append(String.join("\n", section));
        }
        // Display.getCurrent is null off the UI thread, so the box is opened later through
        // UiThread; on the UI thread it opens at once.
        if (Display.getCurrent() == null) {
            UiThread.invokeLater(() -> openErrorBox(title, text.toString()));
        } else {
            openErrorBox(title, text.toString());
        }
    }

    private void openErrorBox(String title, String text) {
        // No box once the window is closed.
        if (shell.isDisposed()) {
            return;
        }
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(title);
        box.setMessage(text);
        box.open();
    }

    public void showMessages(List<String> messages) {
        if (shell.isDisposed()) {
            return;
        }
        MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        box.setText(shell.getText());
        box.setMessage(String.join("\n", messages));
        box.open();
    }
}
