// Stand-in for the outside GUI library's text style (com.syntevo.q.gui.TextStyle); own code.
package com.syntevo.q.gui;

import com.syntevo.common.gui.FontStyle;
import org.eclipse.swt.SWT;

/** Immutable style of a text run: colour index (an SWT system colour, 0 = default), bold, italic, underline, font. */
public final class TextStyle {
    static final TextStyle PLAIN = new TextStyle(0, false, false, false, null);
    public static final TextStyle SECONDARY = new TextStyle(SWT.COLOR_DARK_GRAY, false, false, false, null);
    public static final TextStyle EMPHASIS = new TextStyle(0, false, true, false, null);

    final int color;
    final boolean bold;
    final boolean italic;
    final boolean underline;
    final FontStyle font;

    public TextStyle(FontStyle font) {
        this(0, false, false, false, font);
    }

    TextStyle(int color, boolean bold, boolean italic, boolean underline, FontStyle font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.font = font;
    }

    TextStyle withColor(int c) {
        return new TextStyle(c, bold, italic, underline, font);
    }

    TextStyle withBold(boolean b) {
        return new TextStyle(color, b, italic, underline, font);
    }

    TextStyle withItalic(boolean i) {
        return new TextStyle(color, bold, i, underline, font);
    }

    TextStyle withUnderline(boolean u) {
        return new TextStyle(color, bold, italic, u, font);
    }
}
