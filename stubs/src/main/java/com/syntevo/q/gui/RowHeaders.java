// Stand-in for the outside GUI library's row-header writer (com.syntevo.q.gui.RowHeaders); own code.
package com.syntevo.q.gui;

public final class RowHeaders {
    private RowHeaders() {
    }

    public static void writeHeader(String label, StyledTextBuilder out) {
        out.appendBold(label + ": ");
    }
}
