package norterex;

import org.eclipse.swt.widgets.Display;

/** Opens a dialog on the UI thread and waits for it; callable from a worker. */
abstract class SelectionTask {
    protected abstract AbstractDialog createDialog();

    /** The dialog after OK, null when cancelled. */
    public AbstractDialog compute() {
        AbstractDialog[] result = new AbstractDialog[1];
        Display.getDefault().syncExec(() -> {
            AbstractDialog dialog = createDialog();
            result[0] = dialog.open(null) ? dialog : null;
        });
        return result[0];
    }
}
