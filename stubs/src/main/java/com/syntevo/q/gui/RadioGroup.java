// Stand-in for the outside GUI library's radio group (com.syntevo.q.gui.RadioGroup); own code.
package com.syntevo.q.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;

/** Radio buttons that exclude each other even when placed in different composites. */
public final class RadioGroup {
    private final List<Button> buttons = new ArrayList<>();

    public void add(Button button) {
        buttons.add(button);
        button.addListener(org.eclipse.swt.SWT.Selection, e -> {
            if (button.getSelection()) {
                select(button);
            }
        });
    }

    public void select(Button button) {
        for (Button b : buttons) {
            b.setSelection(b == button);
        }
    }
}
