package norterex;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The program's windows. */
final class Windows {
    private Windows() {
    }

    /** The active shell, else the first one; callable from any thread. */
    static Shell current() {
        Display display = Display.getDefault();
        Shell[] result = new Shell[1];
        display.syncExec(() -> {
            Shell[] shells = display.getShells();
            result[0] = display.getActiveShell() != null ? display.getActiveShell() : shells.length > 0 ? shells[0] : null;
        });
        return result[0];
    }
}
