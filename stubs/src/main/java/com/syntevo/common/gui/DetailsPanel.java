// Stand-in for the outside GUI library's details panel (com.syntevo.common.gui.DetailsPanel); own code.
package com.syntevo.common.gui;

import com.syntevo.q.gui.StyledTextBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A read-only wrapping styled text showing details. */
public final class DetailsPanel {
    private final StyledText text;

    public DetailsPanel(Composite parent) {
        text = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
    }

    public void setContent(StyledTextBuilder content) {
        content.applyTo(text);
    }

    public Control getControl() {
        return text;
    }
}
