// Stand-in for the outside GUI library's colour constants (com.syntevo.q.gui.Colors); own code.
package com.syntevo.q.gui;

public final class Colors {
    /** Light grey text (SWT.COLOR_GRAY). */
    public static final TextStyle MUTED = TextStyle.PLAIN.withColor(15);

    private Colors() {
    }
}
