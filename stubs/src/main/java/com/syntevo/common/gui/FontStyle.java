// Stand-in for the outside GUI library's font style (com.syntevo.common.gui.FontStyle); own code.
package com.syntevo.common.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/** A font derived from a base font; fonts are cached and disposed with their display. */
public final class FontStyle {
    public static final FontStyle HEADER = new FontStyle(SWT.BOLD, 1.2f);

    private final int style;
    private final float scale;
    private final Map<Font, Font> fonts = new HashMap<>();

    private FontStyle(int style, float scale) {
        this.style = style;
        this.scale = scale;
    }

    public synchronized Font getFont(Font base) {
        Font font = fonts.get(base);
        if (font == null) {
            FontData[] data = base.getFontData();
            for (FontData d : data) {
                d.setStyle(d.getStyle() | style);
                d.setHeight(Math.round(d.getHeight() * scale));
            }
            Font created = new Font(base.getDevice(), data);
            fonts.put(base, created);
            org.eclipse.swt.widgets.Display.getCurrent().disposeExec(created::dispose);
            font = created;
        }
        return font;
    }
}
