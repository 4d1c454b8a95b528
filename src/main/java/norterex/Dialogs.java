/*
 * Shows SWT message boxes synchronously on the default display's UI thread and returns the pressed
 * button. Confirm and choose fall back to the listener's shell when no parent is given, title
 * every box with the product name, and put the title above the message separated by a blank line.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** Modal message boxes; callable from any thread. */
final class Dialogs {
    private Dialogs() {
    }

    private static int show(Shell parent, int style, String title, String text, Map<Integer, String> labels) {
        // A one-element array lets the UI-thread lambda hand back the button code, because a
        // captured local cannot be assigned.
        int[] result = new int[1];
        // syncExec blocks the calling thread until the box is closed, so the result is set before
        // it is read.
        Display.getDefault().syncExec(() -> {
            MessageBox box = new MessageBox(parent, style | SWT.APPLICATION_MODAL);
            box.setText(title);
            box.setMessage(text);
            box.setButtonLabels(labels);
            result[0] = box.open();
        });
        return result[0];
    }

    static boolean confirm(Shell parent, String title, String message, String okLabel, boolean warning, TaskListener listener) {
        int style = SWT.OK | SWT.CANCEL | (warning ? SWT.ICON_WARNING : SWT.ICON_QUESTION);
        // Only OK counts as a confirmation; closing the box or pressing Cancel both return false.
        return show(parent != null ? parent : listener.getShell(), style, Brand.getProductName(), title + "\n\n" + message,
                Map.of(SWT.OK, okLabel)) == SWT.OK;
    }

    /** 8 for the first choice, 9 for the second, -1 when cancelled. */
    static int choose(Shell parent, String title, String message, String first, String second, boolean cancelable,
                      boolean warning, TaskListener listener) {
        int style = SWT.YES | SWT.NO | (cancelable ? SWT.CANCEL : 0) | (warning ? SWT.ICON_WARNING : SWT.ICON_QUESTION);
        int answer = show(parent != null ? parent : listener.getShell(), style, Brand.getProductName(), title + "\n\n" + message,
                Map.of(SWT.YES, first, SWT.NO, second));
        // Maps SWT codes to fixed values: YES becomes 8, NO becomes 9, and Cancel or closing
        // becomes -1.
        return answer == SWT.YES ? 8 : answer == SWT.NO ? 9 : -1;
    }

    static void showInfo(String title, String summary, String message, boolean warning, TaskListener listener) {
        show(listener.getShell(), SWT.OK | (warning ? SWT.ICON_WARNING : SWT.ICON_INFORMATION),
                Brand.getProductName() + " - " + title, summary + "\n\n" + message, Map.of());
    }
}
