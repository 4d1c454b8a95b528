// Stand-in for the outside GUI library's colour constants (com.syntevo.q.gui.Colors); own code.
package com.syntevo.q.gui;

import org.eclipse.swt.SWT;

public final class Colors {
    /** Light grey text. */
    public static final TextStyle MUTED = TextStyle.PLAIN.withColor(SWT.COLOR_GRAY);

    private Colors() {
    }
}
