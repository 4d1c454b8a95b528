// Stand-in for the outside GUI library's popup menu builder (com.syntevo.common.gui.PopupMenuBuilder); own code.
package com.syntevo.common.gui;

import norterex.AbstractAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** Fills an SWT menu with actions. */
public final class PopupMenuBuilder {
    private final Menu menu;

    public PopupMenuBuilder(Menu menu) {
        this.menu = menu;
    }

    public void add(AbstractAction action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(action.getLabel());
        item.setEnabled(action.isEnabled());
        item.addListener(SWT.Selection, e -> action.invoke());
    }

    public void addSeparator() {
        new MenuItem(menu, SWT.SEPARATOR);
    }
}
