package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * One change entry per line of one revision's text, in order.
 */
final class LineMatrix {

    private final Revision revision;
    private final List<LineChange> changes = new ArrayList<>();
    private boolean binary;

    LineMatrix(Revision revision) {
        this.revision = revision;
    }

    Revision getRevision() {
        return revision;
    }

    /** Whether every version of the file read for this history was binary. */
    boolean isBinary() {
        return binary;
    }

    void setBinary(boolean binary) {
        this.binary = binary;
    }

    LineChange add(int key, LineChange previous) {
        LineChange change = new LineChange(key, previous);
        changes.add(change);
        return change;
    }

    void append(LineChange change) {
        changes.add(change);
    }

    LineChange get(int index) {
        return changes.get(index);
    }

    int size() {
        return changes.size();
    }

    int indexOf(LineChange change) {
        return changes.indexOf(change);
    }

    /**
     * Maps a line of one inclusive range proportionally into another; into an empty range (a pure
     * insertion) it gives the line before the insertion point.
     */
    static int mapIndex(int fromStart, int fromEnd, int index, int toStart, int toEnd) {
        if (toEnd < toStart)
            return Math.max(0, toEnd);
        return toStart + (index - fromStart) * (toEnd - toStart + 1) / (fromEnd - fromStart + 1);
    }
}
