// Stand-in for the outside GUI library's icon layer (com.syntevo.common.gui.IconLayer); own code.
package com.syntevo.common.gui;

import com.syntevo.q.gui.Icon;

/** One layer of a {@link LayeredIcon}. */
public final class IconLayer {
    Icon icon;
    boolean visible = true;

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
