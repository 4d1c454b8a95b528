// Stand-in for the outside GUI library's composite factory (com.syntevo.base.gui.GuiFactory); own code.
package com.syntevo.base.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public final class GuiFactory {
    private GuiFactory() {
    }

    /** A plain composite filling its GridLayout parent. */
    public static Composite createComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return composite;
    }
}
