// Stand-in for the outside GUI library's hint label (com.syntevo.base.gui.HintLabel); own code.
package com.syntevo.base.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class HintLabel {
    private HintLabel() {
    }

    /** A wrapping label in the given colour, wrapped at width pixels. */
    public static Label create(String text, Color color, int width, Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        label.setForeground(color);
        GridData data = new GridData();
        data.widthHint = width;
        label.setLayoutData(data);
        return label;
    }
}
