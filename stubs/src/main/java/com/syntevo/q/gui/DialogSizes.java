// Stand-in for the outside GUI library's dialog size store (com.syntevo.q.gui.DialogSizes); own code.
package com.syntevo.q.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;

/** Remembers dialog sizes by key for the run of the program. */
public final class DialogSizes {
    public static final class Entry {
        private int width;
        private int height = -1;

        Entry(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void remember(Point size) {
            width = size.x;
            height = size.y;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public synchronized Entry get(String key, int defaultWidth) {
        return entries.computeIfAbsent(key, k -> new Entry(defaultWidth));
    }
}
