/*
 * A node in a doubly linked chain of line versions. Each node is keyed by an int and carries the
 * revision that produced it and a modified flag. The previous link can be given at construction,
 * and both links can be set later through setPrevious and setNext.
 */
package norterex;

/**
 * One version of one line, linked to the newer and older versions of it.
 */
final class LineChange {

    private final int key;
    private LineChange previous;
    private LineChange next;
    private Revision revision;
    private boolean modified;
    private boolean prepared;

    LineChange(int key, LineChange previous) {
        this.key = key;
        this.previous = previous;
    }

    void prepare() {
        // prepare may run only once per node. A second call fails the assertion.
        Checks.assertTrue(!prepared);
        prepared = true;
    }

    Revision getRevision() {
        return revision;
    }

    void setRevision(Revision revision) {
        this.revision = revision;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    void setPrevious(LineChange previous) {
        this.previous = previous;
    }

    void setNext(LineChange next) {
        this.next = next;
    }
}
