// Stand-in for the outside GUI library's foreground colour (com.syntevo.common.gui.TextColor); own code.
package com.syntevo.common.gui;

/** A foreground colour by SWT system colour index. */
public final class TextColor {
    private final int index;

    public TextColor(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
