// Stand-in for the outside GUI library's colour theme (com.syntevo.base.gui.Theme); own code.
package com.syntevo.base.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public final class Theme {
    private static final Theme INSTANCE = new Theme();

    public static Theme getInstance() {
        return INSTANCE;
    }

    public Color getHintStyle() {
        return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
    }
}
