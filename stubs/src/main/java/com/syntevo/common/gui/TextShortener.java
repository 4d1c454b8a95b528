// Stand-in for the outside GUI library's text shortener (com.syntevo.common.gui.TextShortener); own code.
package com.syntevo.common.gui;

import org.eclipse.swt.graphics.GC;

/** Cuts a text to a pixel width, ending it with an ellipsis. */
public final class TextShortener {
    public static final TextShortener INSTANCE = new TextShortener();

    private TextShortener() {
    }

    public String shorten(String text, int width, GC gc) {
        if (width <= 0) {
            return "";
        }
        if (gc.textExtent(text).x <= width) {
            return text;
        }
        int low = 0;
        int high = text.length();
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (gc.textExtent(text.substring(0, mid) + "\u2026").x <= width) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return text.substring(0, low) + "\u2026";
    }
}
