// Stand-in for the outside GUI library's styled-text sink (com.syntevo.q.gui.StyledTextBuilder); own code.
package com.syntevo.q.gui;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.common.gui.TextColor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;

/** A list of styled runs; {@link #toString()} is the plain text, {@link #applyTo} shows it in SWT. */
public final class StyledTextBuilder {
    private static final class Run {
        final String text;
        final TextStyle style;
        final String url;
        final int gap;

        Run(String text, TextStyle style, String url, int gap) {
            this.text = text;
            this.style = style;
            this.url = url;
            this.gap = gap;
        }
    }

    private final List<Run> runs = new ArrayList<>();
    private TextStyle style = TextStyle.PLAIN;
    private int background;

    private void add(String text, TextStyle s) {
        if (text != null && !text.isEmpty()) {
            runs.add(new Run(text, s, null, 0));
        }
    }

    public void append(String text) {
        add(text, style);
    }

    public void write(String text) {
        append(text);
    }

    public void appendColored(String text, int colorIndex) {
        add(text, style.withColor(colorIndex));
    }

    public void append(String text, int colorIndex) {
        appendColored(text, colorIndex);
    }

    public void write(String text, int colorIndex) {
        appendColored(text, colorIndex);
    }

    public void appendBold(String text) {
        add(text, style.withBold(true));
    }

    public void appendStrong(String text) {
        appendBold(text);
    }

    public void appendEmphasized(String text) {
        add(text, style.withItalic(true));
    }

    public void appendMarked(String text) {
        add(text, style.withUnderline(true));
    }

    public void appendLink(String text, String url) {
        if (text != null && !text.isEmpty()) {
            runs.add(new Run(text, style.withUnderline(true).withColor(SWT.COLOR_LINK_FOREGROUND), url, 0));
        }
    }

    public void newLines(int n) {
        add("\n".repeat(Math.max(n, 0)), style);
    }

    public void addLineBreaks(int n) {
        newLines(n);
    }

    public void addGap(int px) {
        runs.add(new Run(" ", style, null, px));
    }

    public void setBold(boolean bold) {
        style = style.withBold(bold);
    }

    public void setEmphasis(boolean italic) {
        style = style.withItalic(italic);
    }

    public void setColorIndex(int colorIndex) {
        style = style.withColor(colorIndex);
    }

    public void setFlags(int colorIndex) {
        setColorIndex(colorIndex);
    }

    public void setColor(TextColor color) {
        setColorIndex(color == null ? 0 : color.getIndex());
    }

    public void setStyle(TextStyle s) {
        style = s == null ? TextStyle.PLAIN : s;
    }

    public TextStyle getStyle() {
        return style;
    }

    public void setBackground(int colorIndex) {
        background = colorIndex;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            sb.append(r.text);
        }
        return sb.toString();
    }

    public void applyTo(StyledText widget) {
        widget.setText(toString());
        List<StyleRange> ranges = new ArrayList<>();
        int start = 0;
        for (Run r : runs) {
            TextStyle s = r.style;
            StyleRange range = new StyleRange(start, r.text.length(),
                    s.color == 0 ? null : widget.getDisplay().getSystemColor(s.color), null,
                    (s.bold ? SWT.BOLD : 0) | (s.italic ? SWT.ITALIC : 0));
            range.underline = s.underline;
            if (s.font != null) {
                range.font = s.font.getFont(widget.getFont());
            }
            if (r.url != null) {
                range.underlineStyle = SWT.UNDERLINE_LINK;
                range.data = r.url;
            }
            if (r.gap > 0) {
                range.metrics = new GlyphMetrics(0, 0, r.gap);
            }
            ranges.add(range);
            start += r.text.length();
        }
        widget.setStyleRanges(ranges.toArray(new StyleRange[0]));
        if (background != 0) {
            widget.setBackground(widget.getDisplay().getSystemColor(background));
        }
    }
}
