// Stand-in for the outside GUI library's UI-thread helper (com.syntevo.q.gui.UiThread); own code.
package com.syntevo.q.gui;

import org.eclipse.swt.widgets.Display;

public final class UiThread {
    private UiThread() {
    }

    public static void invokeLater(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
